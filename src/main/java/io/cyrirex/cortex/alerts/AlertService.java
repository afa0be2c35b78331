/*
 * Turns each alert into three outputs: a row in sbc_alerts, a Discord embed, and a clickable chat
 * line for staff holding the alert permission. sendAlert does the database and webhook work on a
 * background thread, then moves to the main server thread for the chat broadcast. The service also
 * reads a player's recent alerts back, and it runs the two checks of an EconomicAnalyticsService.
 * That service must be supplied through setEconomicAnalytics after construction.
 */
package io.cyrirex.cortex.alerts;

import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.discord.DiscordWebhookManager;
import io.cyrirex.cortex.forensics.ForensicTracker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Alert Service.
 * Sends formatted alerts to staff and webhooks.
 */
@Singleton
public class AlertService {
    
    private final Plugin plugin;
    private final DatabaseManager databaseManager;
    private final DiscordWebhookManager discordWebhook;
    /**
     * Not final and not constructor-injected, so it stays null until setEconomicAnalytics is
     * called; while it is null, checkForAnomaliesAsync only logs a warning.
     */
    private EconomicAnalyticsService economicAnalytics;
    private final ForensicTracker forensicTracker;

    @Inject
    public AlertService(Plugin plugin, DatabaseManager databaseManager, DiscordWebhookManager discordWebhook, ForensicTracker forensicTracker) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.discordWebhook = discordWebhook;
        this.forensicTracker = forensicTracker;
    }

    public void setEconomicAnalytics(EconomicAnalyticsService economicAnalytics) {
        this.economicAnalytics = economicAnalytics;
    }

    /**
     * Send a security alert.
     */
    public CompletableFuture<Void> sendAlert(AlertLevel level, AlertType type, String title, String details, UUID playerUuid) {
        // No executor is passed, so this runs on the common ForkJoin pool, off the server thread.
        // logAlertToDatabase catches its own errors, so Discord and staff still get the alert when
        // the insert fails. The future completes once the broadcast is scheduled, not once staff
        // see it.
        return CompletableFuture.runAsync(() -> {
            // Log to database
            logAlertToDatabase(level, type, title, details, playerUuid);
            
            // Send to Discord
            String playerName = Bukkit.getOfflinePlayer(playerUuid).getName();
            // The offline-player lookup can give a null name, and the "Unknown" fallback is then
            // used for both Discord and chat.
            String discordDescription = String.format(
                "**Player**: %s\\n**Details**: %s",
                playerName != null ? playerName : "Unknown",
                details
            );
            
            discordWebhook.sendEmbed(
                type.getEmoji() + " " + title,
                discordDescription,
                level.getDiscordColor(),
                "Cortex Alert System"
            );
            
            // Broadcast to staff (sync)
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Chat and title calls go through Bukkit on the main thread, which is why this
                // step is scheduled with runTask instead of running on the async thread.
                broadcastToStaff(level, type, title, playerName != null ? playerName : "Unknown", playerUuid);
            });
        });
    }

    /**
     * Broadcast alert to online staff.
     */
    private void broadcastToStaff(AlertLevel level, AlertType type, String title, String playerName, UUID playerUuid) {
        // Built once and sent to every qualifying staff member; clicking the green part runs
        // /staff inspect with the player's UUID, not their name.
        Component alertMessage = Component.text()
            .append(Component.text("[ALERT] ", getLevelColor(level)))
            .append(Component.text(type.getEmoji() + " " + title + " ", NamedTextColor.YELLOW))
            .append(Component.text("[Click to View]", NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand("/staff inspect " + playerUuid)))
            .append(Component.text(" - " + playerName, NamedTextColor.GRAY))
            .build();
        
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("cortex.staff.alerts")) {
                staff.sendMessage(alertMessage);
                
                // CRITICAL alerts show a Title
                if (level == AlertLevel.CRITICAL) {
                    // Only CRITICAL alerts also show a title, with a half-second fade in, three
                    // seconds on screen and a half-second fade out.
                    staff.showTitle(Title.title(
                        Component.text(title, NamedTextColor.RED).decorate(TextDecoration.BOLD),
                        Component.text(playerName, NamedTextColor.YELLOW),
                        Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))
                    ));
                }
            }
        }
    }

    /**
     * Log alert to database.
     */
    private void logAlertToDatabase(AlertLevel level, AlertType type, String title, String details, UUID playerUuid) {
        // The connection and statement are closed by try-with-resources, and any failure is logged
        // as severe and not rethrown.
        try (Connection conn = databaseManager.getConnection()) {
            String sql = "INSERT INTO sbc_alerts (player_uuid, alert_level, alert_type, title, details) VALUES (?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                // Enum names are stored as text, so renaming an AlertLevel or AlertType constant
                // changes the strings getRecentAlerts returns for new rows.
                stmt.setString(2, level.name());
                stmt.setString(3, type.name());
                stmt.setString(4, title);
                stmt.setString(5, details);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[AlertService] Failed to log alert: " + e.getMessage());
        }
    }

    /**
     * Get recent alerts for a player.
     */
    public CompletableFuture<List<Map<String, Object>>> getRecentAlerts(UUID playerUuid) {
        // Returns the player's alerts from the last 24 hours, newest first, each as a map keyed
        // level, type, title and created_at.
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> alerts = new ArrayList<>();
            
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT alert_level, alert_type, title, created_at FROM sbc_alerts WHERE player_uuid = ? AND created_at > ? ORDER BY created_at DESC";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setTimestamp(2, Timestamp.from(Instant.now().minus(24, ChronoUnit.HOURS)));
                    
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        Map<String, Object> alert = new HashMap<>();
                        alert.put("level", rs.getString("alert_level"));
                        alert.put("type", rs.getString("alert_type"));
                        alert.put("title", rs.getString("title"));
                        alert.put("created_at", rs.getTimestamp("created_at"));
                        alerts.add(alert);
                    }
                }
            } catch (Exception e) {
                // Errors are printed, and the rows read so far are returned instead of failing the
                // future, which gives an empty list if the query never ran.
                e.printStackTrace();
            }
            
            return alerts;
        });
    }

    /**
     * Check for anomalies and send alerts (async, non-blocking).
     */
    public CompletableFuture<Void> checkForAnomaliesAsync(UUID playerUuid) {
        // The returned future completes once both checks are started. Their results arrive later
        // through thenAccept, and each true result sends its own alert.
        return CompletableFuture.runAsync(() -> {
            if (economicAnalytics == null) {
                plugin.getLogger().warning("[AlertService] EconomicAnalyticsService not initialized");
                return;
            }
            
            // Check circular transfers
            economicAnalytics.detectCircularTransfers(playerUuid).thenAccept(detected -> {
                if (detected) {
                    sendAlert(
                        AlertLevel.HIGH,
                        AlertType.ECONOMY,
                        "Circular Transfer Detected",
                        "Player may be laundering money via alt accounts",
                        playerUuid
                    );
                }
            });
            
            // Check transaction velocity
            economicAnalytics.checkTransactionVelocity(playerUuid).thenAccept(suspicious -> {
                // Both checks can fire for the same call, giving a HIGH circular alert and a
                // MEDIUM velocity alert.
                if (suspicious) {
                    sendAlert(
                        AlertLevel.MEDIUM,
                        AlertType.ECONOMY,
                        "High Transaction Velocity",
                        "Unusually high transaction rate detected",
                        playerUuid
                    );
                }
            });
        });
    }

    private NamedTextColor getLevelColor(AlertLevel level) {
        // The switch covers all four levels with no default, so adding an AlertLevel constant
        // without a case here stops compilation.
        return switch (level) {
            case LOW -> NamedTextColor.GRAY;
            case MEDIUM -> NamedTextColor.YELLOW;
            case HIGH -> NamedTextColor.RED;
            case CRITICAL -> NamedTextColor.DARK_PURPLE;
        };
    }
}
