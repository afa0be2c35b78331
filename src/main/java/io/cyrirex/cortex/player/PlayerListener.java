/*
 * Records player sessions. At pre-login it creates or updates the stored profile and makes sure an
 * economy account exists. On join and quit it posts a sync event through the backend client and
 * writes a behavior row in the background. Join also starts an anomaly check through the alert
 * service. Pre-login work runs on the server's async login thread, and join and quit run on the
 * main thread. Those two hand their database insert to a background task, so the main thread never
 * waits on it.
 */
package io.cyrirex.cortex.player;

import io.cyrirex.cortex.BackendApiClient;
import io.cyrirex.cortex.alerts.AlertService;
import io.cyrirex.cortex.config.ConfigManager;
import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.economy.EconomyRepository;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final PlayerRepository playerRepository;
    private final EconomyRepository economyRepository;
    private final DatabaseManager databaseManager;
    private final PlayerMetricsManager playerMetricsManager;
    private final AlertService alertService;
    private final BackendApiClient backendApiClient;
    private final ConfigManager configManager;

    public PlayerListener(PlayerRepository playerRepository,
                          EconomyRepository economyRepository,
                          DatabaseManager databaseManager,
                          PlayerMetricsManager playerMetricsManager,
                          AlertService alertService,
                          BackendApiClient backendApiClient,
                          ConfigManager configManager) {
        this.playerRepository = playerRepository;
        this.economyRepository = economyRepository;
        this.databaseManager = databaseManager;
        this.playerMetricsManager = playerMetricsManager;
        this.alertService = alertService;
        this.backendApiClient = backendApiClient;
        this.configManager = configManager;
    }

    /**
     * MONITOR priority runs this after the other handlers have settled the login result. The
     * ALLOWED check therefore sees the final outcome, and a refused login never creates a profile
     * or an account.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            UUID uuid = event.getUniqueId();
            String name = event.getName();
            String ip = event.getAddress().getHostAddress();

            try {
                // This handler runs on the async pre-login thread, so these database calls do not
                // stall the main server thread. Any failure is only printed, and the player's
                // login goes ahead anyway.
                playerRepository.createOrUpdateProfile(uuid, name, ip);

                // Initialize economy if new
                try (Connection conn = databaseManager.getConnection()) {
                    // The economy account is created on its own connection, which
                    // try-with-resources closes. The profile call above does not share that
                    // connection, so the two writes are not one transaction.
                    economyRepository.createAccountIfNotExists(conn, uuid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        // resolveIp returns an empty string rather than null when the address is unavailable, so
        // the sync call always receives a string.
        String ip = resolveIp(event.getPlayer());
        String serverName = configManager.getServerName();

        // Sync to SBC
        backendApiClient.postPlayerSync(uuid, name, "JOIN", ip, serverName);

        // Behavior Log (Async)
        logBehavior(uuid, "LOGIN", 0.0);

        // Check anomalies
        alertService.checkForAnomaliesAsync(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        String ip = resolveIp(event.getPlayer());
        String serverName = configManager.getServerName();

        // Sync to SBC
        backendApiClient.postPlayerSync(uuid, name, "QUIT", ip, serverName);

        // PLAY_ONE_MINUTE counts ticks at 20 per second, so 72000 ticks gives 3600.0 seconds. The
        // statistic is the player's running total, not the length of this session.
        double playtime = event.getPlayer().getStatistic(Statistic.PLAY_ONE_MINUTE) / 20.0; // Ticks to seconds

        logBehavior(uuid, "LOGOUT", playtime);
    }

    /**
     * Returns an empty string when the player has no socket address, or when that address has no
     * resolved host address. Either way the caller never has to handle null.
     */
    private static String resolveIp(Player player) {
        InetSocketAddress socketAddress = player.getAddress();
        if (socketAddress == null) {
            return "";
        }

        InetAddress address = socketAddress.getAddress();
        return address != null ? address.getHostAddress() : "";
    }

    /**
     * Inserts one behavior row on the default async executor, so join and quit do not wait on the
     * database. The returned future is discarded, so an insert error is only printed and never
     * reaches the caller.
     */
    private void logBehavior(UUID uuid, String type, double value) {
        CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_behavior_history (player_uuid, behavior_type, `value`) VALUES (?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, uuid.toString());
                    stmt.setString(2, type);
                    stmt.setDouble(3, value);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
