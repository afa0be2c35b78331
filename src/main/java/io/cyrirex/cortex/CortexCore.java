/*
 * Boots the plugin by building a dependency injector, pulling managers, commands and listeners
 * from it and wiring them into the server, then starting repeating tasks for staff scoreboards,
 * economic anomaly checks and backend heartbeats. onEnable runs in a fixed order: metrics tasks
 * and the automated database fixes come before any command is bound, the staff chat and moderation
 * bridges are started after their commands, and the server row is registered in the database
 * before the heartbeat task is scheduled. The fields hold the pieces that onDisable must shut
 * down, and each is null-checked there.
 */
package io.cyrirex.cortex;

import io.activej.inject.Injector;
import io.activej.inject.annotation.Inject;
import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.forensics.ForensicListener;
import io.cyrirex.cortex.player.PlayerMetricsManager;
import io.cyrirex.cortex.staff.StaffModeManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class CortexCore extends JavaPlugin {

    /**
     * Reassigned from the injector in onEnable; onDisable closes it only when that assignment
     * happened.
     */
    @Inject
    private DatabaseManager databaseManager;
    /**
     * Kept so onDisable can switch every player out of staff mode; also read by the
     * once-per-second scoreboard task.
     */
    private StaffModeManager staffModeManager;
    /**
     * Kept only so onDisable can stop the bridge started in onEnable.
     */
    private io.cyrirex.cortex.staffchat.StaffChatBridge staffChatBridge;
    private io.cyrirex.cortex.moderation.ModerationBridge moderationBridge;

    @Override
    public void onEnable() {
        // Every getInstance call below goes through this one injector, which is built with this
        // plugin instance.
        Injector injector = new CortexBootstrapper(this).getInjector();
        
        this.databaseManager = injector.getInstance(DatabaseManager.class);
        this.staffModeManager = injector.getInstance(StaffModeManager.class);
        PlayerMetricsManager metricsManager = injector.getInstance(PlayerMetricsManager.class);
        
        // Starts the metrics manager's own tasks; the same class is also registered as an event
        // listener further down.
        metricsManager.startTasks();

        getLogger().info("Cortex initialized successfully.");
        // Reports "Active" whenever the manager exposes a non-null data source; it does not test
        // that a connection can actually be opened.
        getLogger().info("Database Connection: " + (databaseManager.getDataSource() != null ? "Active" : "Failed"));

        // Auto-run DbFix on startup
        try {
            // Runs the dbfix command as the console, passing a null Command and no arguments,
            // before any command is bound. A failure is caught and logged so the rest of enable
            // still runs.
            io.cyrirex.cortex.commands.DbFixCommand dbFixCmd = injector.getInstance(io.cyrirex.cortex.commands.DbFixCommand.class);
            dbFixCmd.onCommand(Bukkit.getConsoleSender(), null, "dbfix", new String[]{});
        } catch (Exception e) {
            getLogger().severe("Failed to apply automated database fixes: " + e.getMessage());
        }

        io.cyrirex.cortex.economy.EconomyService economyService = injector.getInstance(io.cyrirex.cortex.economy.EconomyService.class);

        // A null tab completer leaves this method's completer setup untouched; only the executor
        // is set.
        bindCommand("coins", injector.getInstance(io.cyrirex.cortex.commands.CoinCommand.class), null);
        bindCommand("cortexhelp", new io.cyrirex.cortex.commands.HelpCommand(), null);
        bindCommand("staff", injector.getInstance(io.cyrirex.cortex.commands.StaffModeCommand.class), null);
        bindCommand("diagnose", injector.getInstance(io.cyrirex.cortex.commands.DiagnoseCommand.class), null);
        bindCommand("report", injector.getInstance(io.cyrirex.cortex.commands.ReportCommand.class), null);
        bindCommand("dbfix", injector.getInstance(io.cyrirex.cortex.commands.DbFixCommand.class), null);
        bindCommand("transactions", injector.getInstance(io.cyrirex.cortex.commands.TransactionsCommand.class), null);
        bindCommand("leaderboard", injector.getInstance(io.cyrirex.cortex.commands.LeaderboardCommand.class), null);
        io.cyrirex.cortex.battlepass.commands.DiscordCommand discordCmd = injector.getInstance(io.cyrirex.cortex.battlepass.commands.DiscordCommand.class);
        // The same object is passed as executor and tab completer, so it handles both running and
        // completing /discord.
        bindCommand("discord", discordCmd, discordCmd);
        io.cyrirex.cortex.battlepass.commands.PassCommand passCmd = injector.getInstance(io.cyrirex.cortex.battlepass.commands.PassCommand.class);
        bindCommand("pass", passCmd, passCmd);

        io.cyrirex.cortex.commands.VerifyCommand verifyCmd = injector.getInstance(io.cyrirex.cortex.commands.VerifyCommand.class);
        bindCommand("verify", verifyCmd, verifyCmd);

        io.cyrirex.cortex.commands.AuthCommand authCmd = injector.getInstance(io.cyrirex.cortex.commands.AuthCommand.class);
        bindCommand("auth", authCmd, authCmd);

        // Cross-server staff chat bridge.
        staffChatBridge = new io.cyrirex.cortex.staffchat.StaffChatBridge(
            this, getConfig().getString("server-name", "Survival-1"));
        // The command wraps the bridge, so the bridge is created first and started only after the
        // command is bound. If the "server-name" key is missing, the name given to the bridge is
        // "Survival-1".
        bindCommand("staffchat", new io.cyrirex.cortex.staffchat.StaffChatCommand(staffChatBridge), null);
        staffChatBridge.start();

        moderationBridge = injector.getInstance(io.cyrirex.cortex.moderation.ModerationBridge.class);
        // Fetched and started here and stored in a field so onDisable can stop it.
        moderationBridge.start();

        // Register Listeners
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.player.PlayerListener.class), this);
        // Each listener is registered with this plugin as its owner, so all of them are tied to
        // this plugin's lifecycle.
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.StaffInteractionListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.AutoModListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.PunishmentListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.gui.PunishGuiManager.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.gui.StaffGuiListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.gui.ReportGuiListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.PunishmentCommandListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(PlayerMetricsManager.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(ForensicListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.ToolListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.ChatInputListener.class), this);

        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.listeners.LagDetectionListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.alerts.AdvancedAnomalyListener.class), this);
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.combat.CombatListener.class), this);

        // Automated Economic Analysis
        io.cyrirex.cortex.alerts.EnhancedEconomicAnalytics economicAnalytics = injector.getInstance(io.cyrirex.cortex.alerts.EnhancedEconomicAnalytics.class);
        // At 20 ticks per second, 12000 ticks is 600 seconds. The check runs asynchronously, off
        // the main server thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            economicAnalytics.checkSystemMintAnomalies();
        }, 12000L, 12000L); // Every 10 minutes (600 seconds)

        // Start Scoreboard update task
        io.cyrirex.cortex.staff.StaffScoreboard staffScoreboard = injector.getInstance(io.cyrirex.cortex.staff.StaffScoreboard.class);
        // Runs synchronously every 20 ticks (about one second) and refreshes the scoreboard only
        // for players currently in staff mode.
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
                if (staffModeManager.isStaffMode(player.getUniqueId())) {
                    staffScoreboard.updateScoreboard(player);
                }
            }
        }, 20L, 20L);

        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.gui.EconomyGui.class), this);
        // The placeholder expansion is registered only when a plugin named PlaceholderAPI is
        // loaded.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            injector.getInstance(io.cyrirex.cortex.hooks.CortexPlaceholderExpansion.class).register();
        }

        // Register Plugin Messaging Channel
        getServer().getMessenger().registerIncomingPluginChannel(this, "cortex:battlepass_sync",
                injector.getInstance(io.cyrirex.cortex.listeners.NetworkSyncListener.class));

        // PlayerShowcase
        io.cyrirex.cortex.showcase.ShowcaseCommand showcaseCmd = injector.getInstance(io.cyrirex.cortex.showcase.ShowcaseCommand.class);
        // Unlike bindCommand, these calls use getCommand directly, with no check for a null
        // result.
        getCommand("showcase").setExecutor(showcaseCmd);
        getCommand("showcase").setTabCompleter(showcaseCmd);
        getCommand("cosmetics").setExecutor(injector.getInstance(io.cyrirex.cortex.showcase.CosmeticsCommand.class));
        getServer().getPluginManager().registerEvents(injector.getInstance(io.cyrirex.cortex.showcase.ShowcaseListener.class), this);
        getLogger().info("[SHOWCASE] PlayerShowcase system loaded.");

        // Register server in the database
        String serverId = getConfig().getString("server-id", "test-server");
        String serverName = getConfig().getString("server-name", "Test Server");
        String serverType = getConfig().getString("server-type", "survival");
        int onlinePlayers = getServer().getOnlinePlayers().size();
        DatabaseManager db = injector.getInstance(DatabaseManager.class);
        // Records the player count as of enable time; the heartbeat task then sends fresh counts.
        db.registerServer(serverId, serverName, serverType, onlinePlayers);

        // Periodic Heartbeat (every 30 seconds)
        BackendApiClient backendApiClient = injector.getInstance(BackendApiClient.class);
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                double[] values = Bukkit.getTPS();
                // Uses the first TPS entry, clamped to the range 0 to 20. For example, 20.3
                // becomes 20.0 and -1 becomes 0.0, and a null or empty array is reported as 20.0.
                double tps = values != null && values.length > 0 ? Math.min(20.0, Math.max(0.0, values[0])) : 20.0;
                int players = Bukkit.getOnlinePlayers().size();
                int maxPlayers = Bukkit.getMaxPlayers();

                Runtime rt = Runtime.getRuntime();
                // Heap in use is total minus free, converted to MiB by integer division by
                // 1048576. For example, 512 MiB total with 128 MiB free gives 384.
                long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
                // This is the JVM's maximum heap in whole MiB, with any remainder dropped.
                long maxMemory = rt.maxMemory() / (1024 * 1024);

                backendApiClient.postHeartbeat(serverId, serverName, serverType, tps, players, maxPlayers, used, maxMemory);
            } catch (Exception e) {
                // Anything that escapes should not kill the repeating task.
                // Log at fine so it does not flood production logs.
                getLogger().fine("[CORTEX] Heartbeat dispatch suppressed: " + e.getMessage());
            }
        }, 100L, 600L); // Start after 5s, repeat every 30s

        getLogger().info("Core systems active. Modules loaded.");
    }

    @Override
    public void onDisable() {
        // The null checks let disable run safely even when onEnable stopped before these fields
        // were set.
        if (staffChatBridge != null) staffChatBridge.stop();
        if (moderationBridge != null) moderationBridge.stop();
        if (staffModeManager != null) {
            // Every staff-mode player is switched out before shutdown, and the following log line
            // reports their inventories as restored.
            staffModeManager.disableAllStaffModes();
            getLogger().info("Restored all staff inventories.");
        }
        if (databaseManager != null) {
            // The database manager is closed last, after the bridges and staff modes have been
            // shut down.
            databaseManager.close();
        }
        getLogger().info("Cortex disabled.");
    }

    /**
     * Binds a plugin command only if it is registered with the server.
     *
     * Bukkit's getCommand() returns null when nothing is registered under that
     * name (missing from plugin.yml, or claimed by another plugin). In that case
     * a warning is logged and the command is skipped so the rest of the plugin
     * still loads.
     */
    private void bindCommand(String label, org.bukkit.command.CommandExecutor executor,
                             org.bukkit.command.TabCompleter tabCompleter) {
        PluginCommand command = getCommand(label);
        if (command == null) {
            getLogger().warning("Command /" + label + " is not registered with the server "
                + "(missing from plugin.yml, or claimed by another plugin) - skipping.");
            return;
        }
        command.setExecutor(executor);
        // When no completer is given, this method sets none, so commands bound with null keep
        // whatever completer they already had.
        if (tabCompleter != null) {
            command.setTabCompleter(tabCompleter);
        }
    }
}
