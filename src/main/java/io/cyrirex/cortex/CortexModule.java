/*
 * Builds the plugin's object graph for the ActiveJ injector, with one @Provides method per
 * component type that calls that component's constructor with the arguments the injector resolves
 * by parameter type. The graph is layered. The DatabaseManager sits under the repositories, which
 * feed services, which feed GUIs, listeners and commands. ActiveJ treats bindings as singletons
 * unless they are marked transient, and none are here, so every consumer of a type receives the
 * same instance and shares its state. Construction order comes only from these parameter lists, so
 * a parameter that leads back to its own consumer forms a cycle that plain constructor injection
 * cannot build. The Plugin and CortexCore parameters are not produced by any method in this
 * module.
 */
package io.cyrirex.cortex;

import io.activej.inject.annotation.Provides;
import io.activej.inject.module.AbstractModule;
import io.cyrirex.cortex.alerts.AlertService;
import io.cyrirex.cortex.config.ConfigManager;
import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.discord.DiscordWebhookManager;
import io.cyrirex.cortex.economy.EconomyRepository;
import io.cyrirex.cortex.economy.EconomyService;
import io.cyrirex.cortex.forensics.ChatHistoryCache;
import io.cyrirex.cortex.forensics.ForensicListener;
import io.cyrirex.cortex.forensics.ForensicTracker;
import io.cyrirex.cortex.gui.EconomyGui;
import io.cyrirex.cortex.gui.PlayerDataGui;
import io.cyrirex.cortex.gui.PunishGuiManager;
import io.cyrirex.cortex.hooks.CortexPlaceholderExpansion;
import io.cyrirex.cortex.player.PlayerListener;
import io.cyrirex.cortex.player.PlayerMetricsManager;
import io.cyrirex.cortex.player.PlayerRepository;
import io.cyrirex.cortex.punishment.PunishmentManager;
import io.cyrirex.cortex.reports.ReportRepository;
import io.cyrirex.cortex.reports.ReportService;
import io.cyrirex.cortex.security.BiometricLockService;
import io.cyrirex.cortex.security.CryptoService;

import org.bukkit.plugin.Plugin;

/**
 * Registering this module with an injector makes every type below requestable, either by type or
 * as a dependency of another provider.
 */
public class CortexModule extends AbstractModule {

    /**
     * The root of persistence: the repositories, the forensic tracker, alerts, analytics,
     * biometric locks and several commands all receive this single DatabaseManager.
     */
    @Provides
    DatabaseManager databaseManager(Plugin plugin) {
        return new DatabaseManager(plugin);
    }

    /**
     * Needs no dependencies. The same CryptoService goes to PlayerRepository and DiagnoseCommand,
     * so any key or cipher state it holds is shared between them.
     */
    @Provides
    CryptoService cryptoService() {
        return new CryptoService();
    }

    /**
     * The repository is handed the DatabaseManager and then shared by EconomyService,
     * PlayerListener and DiagnoseCommand.
     */
    @Provides
    EconomyRepository economyRepository(DatabaseManager db) {
        return new EconomyRepository(db);
    }

    /**
     * Takes both the DatabaseManager and the repository built above, so the injector builds the
     * repository first.
     */
    @Provides
    EconomyService economyService(DatabaseManager db, EconomyRepository repo) {
        return new EconomyService(db, repo);
    }

    /**
     * PlayerRepository combines database access with CryptoService. Player-data GUIs, forensic and
     * combat listeners and the leaderboard all go through this one instance.
     */
    @Provides
    PlayerRepository playerRepository(DatabaseManager db, CryptoService crypto) {
        return new PlayerRepository(db, crypto);
    }

    /**
     * One BackendApiClient is shared by PunishmentManager, ReportService and PlayerListener.
     */
    @Provides
    BackendApiClient backendApiClient(Plugin plugin) {
        return new BackendApiClient(plugin);
    }

    /**
     * PunishmentManager joins the database with the backend client. Punishment GUIs,
     * auto-moderation, punishment listeners and the history GUI all reuse it.
     */
    @Provides
    PunishmentManager punishmentManager(DatabaseManager db, BackendApiClient backendApiClient) {
        return new PunishmentManager(db, backendApiClient);
    }

    /**
     * Passes only the plugin's logger, not the plugin itself, so EconomyGui gets no other access
     * to the plugin through this binding.
     */
    @Provides
    EconomyGui economyGui(EconomyService es, Plugin plugin) {
        return new EconomyGui(es, plugin.getLogger());
    }

    @Provides
    DiscordWebhookManager discordWebhookManager(Plugin plugin) {
        return new DiscordWebhookManager(plugin);
    }

    /**
     * The punishment GUI is given the webhook manager along with PunishmentManager, so GUI-driven
     * punishments have both a store and a Discord channel.
     */
    @Provides
    PunishGuiManager punishGuiManager(Plugin plugin, PunishmentManager pm, DiscordWebhookManager dwm) {
        return new PunishGuiManager(plugin, pm, dwm);
    }

    /**
     * The widest node in the graph. Building it forces the injector to construct the economy,
     * punishment, report, forensic and alert services and four sub-GUIs first. A new parameter
     * here must not depend, even indirectly, on PlayerDataGui, or the graph gains a cycle.
     */
    @Provides
    PlayerDataGui playerDataGui(Plugin plugin, EconomyService economyService, PunishmentManager punishmentManager,
            PunishGuiManager punishGuiManager, PlayerMetricsManager playerMetricsManager,
            PlayerRepository playerRepository, ReportService reportService,
            ForensicTracker forensicTracker, AlertService alertService,
            io.cyrirex.cortex.gui.ActiveReportsGui activeReportsGui,
            io.cyrirex.cortex.gui.TransactionHistoryGui transactionHistoryGui,
            io.cyrirex.cortex.gui.PlayerHistoryGui playerHistoryGui,
            io.cyrirex.cortex.gui.DeepInventoryGui deepInventoryGui) {
        return new PlayerDataGui(plugin, economyService, punishmentManager, punishGuiManager,
                playerMetricsManager, playerRepository, reportService, forensicTracker,
                alertService, activeReportsGui, transactionHistoryGui, playerHistoryGui, deepInventoryGui);
    }

    /**
     * Provided separately so that PlayerDataGui can receive it as a ready instance. It reads
     * player, report and punishment data through the shared services.
     */
    @Provides
    io.cyrirex.cortex.gui.PlayerHistoryGui playerHistoryGui(Plugin plugin, PlayerRepository playerRepository,
            ReportService reportService, PunishmentManager punishmentManager) {
        return new io.cyrirex.cortex.gui.PlayerHistoryGui(plugin, playerRepository, reportService, punishmentManager);
    }

    @Provides
    io.cyrirex.cortex.gui.DeepInventoryGui deepInventoryGui(Plugin plugin) {
        return new io.cyrirex.cortex.gui.DeepInventoryGui(plugin);
    }

    @Provides
    ReportRepository reportRepository(DatabaseManager db) {
        return new ReportRepository(db);
    }

    @Provides
    ConfigManager configManager(Plugin plugin) {
        return new ConfigManager(plugin);
    }

    /**
     * Has no dependencies. The one cache instance goes to both ForensicListener and ReportService,
     * so chat recorded by one is readable by the other.
     */
    @Provides
    ChatHistoryCache chatHistoryCache() {
        return new ChatHistoryCache();
    }

    /**
     * The lock service uses the DatabaseManager and the plugin. VerifyCommand below receives this
     * same instance, so locks set here are the ones it checks.
     */
    @Provides
    BiometricLockService biometricLockService(DatabaseManager dbm, Plugin plugin) {
        return new BiometricLockService(dbm, plugin);
    }

    @Provides
    io.cyrirex.cortex.commands.VerifyCommand verifyCommand(BiometricLockService biometricLockService) {
        return new io.cyrirex.cortex.commands.VerifyCommand(biometricLockService);
    }

    @Provides
    io.cyrirex.cortex.commands.AuthCommand authCommand(Plugin plugin) {
        return new io.cyrirex.cortex.commands.AuthCommand(plugin);
    }

    /**
     * NetworkSyncListener depends on BattlePassService, so creating it pulls in the whole battle
     * pass chain (config, repository, Discord linking and economy).
     */
    @Provides
    io.cyrirex.cortex.listeners.NetworkSyncListener networkSyncListener(io.cyrirex.cortex.battlepass.BattlePassService battlePassService) {
        return new io.cyrirex.cortex.listeners.NetworkSyncListener(battlePassService);
    }

    /**
     * ReportService is built from the report repository, the shared chat cache, config and the
     * backend client. Several GUIs, the scoreboards and ReportReasonGui depend on it.
     */
    @Provides
    ReportService reportService(ReportRepository rr, Plugin plugin,
            ChatHistoryCache chatCache, ConfigManager configManager,
            BackendApiClient backendApiClient) {
        return new ReportService(rr, plugin, chatCache, configManager, backendApiClient);
    }

    // --- Battle Pass ---

    @Provides
    io.cyrirex.cortex.battlepass.BattlePassConfig battlePassConfig(Plugin plugin) {
        // The battle pass config is shared by BattlePassService and PassCommand, so both read the
        // same loaded settings.
        return new io.cyrirex.cortex.battlepass.BattlePassConfig(plugin);
    }

    @Provides
    io.cyrirex.cortex.battlepass.BattlePassRepository battlePassRepository(DatabaseManager db) {
        return new io.cyrirex.cortex.battlepass.BattlePassRepository(db);
    }

    @Provides
    io.cyrirex.cortex.battlepass.DiscordLinkingService discordLinkingService(DatabaseManager db) {
        return new io.cyrirex.cortex.battlepass.DiscordLinkingService(db);
    }

    /**
     * Links the battle pass to EconomyService and DiscordLinkingService. DiscordCommand receives
     * the same DiscordLinkingService instance, so links it creates are visible to the pass
     * service.
     */
    @Provides
    io.cyrirex.cortex.battlepass.BattlePassService battlePassService(
            io.cyrirex.cortex.battlepass.BattlePassConfig config,
            io.cyrirex.cortex.battlepass.BattlePassRepository repository,
            io.cyrirex.cortex.battlepass.DiscordLinkingService discordLinkingService,
            EconomyService economyService,
            Plugin plugin) {
        return new io.cyrirex.cortex.battlepass.BattlePassService(config, repository, discordLinkingService, economyService, plugin);
    }

    @Provides
    io.cyrirex.cortex.battlepass.commands.DiscordCommand discordCommand(io.cyrirex.cortex.battlepass.DiscordLinkingService discordLinkingService) {
        return new io.cyrirex.cortex.battlepass.commands.DiscordCommand(discordLinkingService);
    }

    /**
     * PassCommand gets the service and the config directly rather than reading the config through
     * the service.
     */
    @Provides
    io.cyrirex.cortex.battlepass.commands.PassCommand passCommand(io.cyrirex.cortex.battlepass.BattlePassService battlePassService, io.cyrirex.cortex.battlepass.BattlePassConfig config) {
        return new io.cyrirex.cortex.battlepass.commands.PassCommand(battlePassService, config);
    }

    /**
     * ActiveReportsGui requires ReportManageGui, so the manage GUI is always built before the list
     * GUI that opens it.
     */
    @Provides
    io.cyrirex.cortex.gui.ActiveReportsGui activeReportsGui(Plugin plugin, ReportService rs,
            io.cyrirex.cortex.gui.ReportManageGui rmg) {
        return new io.cyrirex.cortex.gui.ActiveReportsGui(plugin, rs, rmg);
    }

    @Provides
    io.cyrirex.cortex.gui.ReportManageGui reportManageGui(Plugin plugin, ReportService rs) {
        return new io.cyrirex.cortex.gui.ReportManageGui(plugin, rs);
    }

    @Provides
    io.cyrirex.cortex.gui.TransactionHistoryGui transactionHistoryGui(Plugin plugin, EconomyService es, DatabaseManager db) {
        return new io.cyrirex.cortex.gui.TransactionHistoryGui(plugin, es, db);
    }

    @Provides
    io.cyrirex.cortex.commands.TransactionsCommand transactionsCommand(io.cyrirex.cortex.gui.TransactionHistoryGui thg) {
        return new io.cyrirex.cortex.commands.TransactionsCommand(thg);
    }

    /**
     * The listener gathers the three report GUIs, the service and ChatInputListener.
     * ChatInputListener needs CortexCore, so this binding cannot be built from Plugin alone.
     */
    @Provides
    io.cyrirex.cortex.gui.ReportGuiListener reportGuiListener(
            io.cyrirex.cortex.gui.ActiveReportsGui arg,
            io.cyrirex.cortex.gui.ReportManageGui rmg,
            ReportService rs,
            io.cyrirex.cortex.gui.ReportReasonGui rrg,
            io.cyrirex.cortex.listeners.ChatInputListener cil) {
        return new io.cyrirex.cortex.gui.ReportGuiListener(arg, rmg, rs, rrg, cil);
    }

    /**
     * AllPlayersGui depends on PlayerDataGui, so it sits above the full PlayerDataGui dependency
     * tree.
     */
    @Provides
    io.cyrirex.cortex.gui.AllPlayersGui allPlayersGui(Plugin plugin, PlayerRepository pr, PlayerDataGui pdg) {
        return new io.cyrirex.cortex.gui.AllPlayersGui(plugin, pr, pdg);
    }

    /**
     * The StaffHubGui constructor receives six arguments. EconomyService is requested but not
     * forwarded, though the injector still constructs it.
     */
    @Provides
    io.cyrirex.cortex.gui.StaffHubGui staffHubGui(Plugin plugin, io.cyrirex.cortex.staff.StaffModeManager sm,
            EconomyService es, EconomyGui eg,
            ReportService rs, io.cyrirex.cortex.gui.ActiveReportsGui arg,
            io.cyrirex.cortex.gui.AllPlayersGui apg) {
        return new io.cyrirex.cortex.gui.StaffHubGui(plugin, sm, eg, rs, arg, apg);
    }

    /**
     * StaffGuiListener reaches PlayerDataGui both directly and through StaffHubGui and
     * AllPlayersGui. With singleton bindings all of these paths resolve to the one PlayerDataGui
     * instance.
     */
    @Provides
    io.cyrirex.cortex.gui.StaffGuiListener staffGuiListener(io.cyrirex.cortex.gui.StaffHubGui shg,
            PlayerDataGui pdg, io.cyrirex.cortex.gui.OnlinePlayersGui opg,
            io.cyrirex.cortex.gui.AllPlayersGui apg, PlayerRepository pr,
            io.cyrirex.cortex.listeners.ChatInputListener cil,
            PunishmentManager pm, io.cyrirex.cortex.gui.ActiveReportsGui arg,
            PunishGuiManager pgm) {
        return new io.cyrirex.cortex.gui.StaffGuiListener(shg, pdg, opg, apg, pr, cil, pm, arg, pgm);
    }

    @Provides
    io.cyrirex.cortex.gui.OnlinePlayersGui onlinePlayersGui(Plugin plugin, PlayerDataGui pdg) {
        return new io.cyrirex.cortex.gui.OnlinePlayersGui(plugin, pdg);
    }

    /**
     * Staff mode state lives in this single manager. The hub, scoreboards, interaction and tool
     * listeners, chat input and StaffModeCommand all read the same instance.
     */
    @Provides
    io.cyrirex.cortex.staff.StaffModeManager staffModeManager(Plugin plugin) {
        return new io.cyrirex.cortex.staff.StaffModeManager(plugin);
    }

    /**
     * Two scoreboard types are bound, each combining StaffModeManager with ReportService.
     * StaffScoreboard additionally reads ForensicTracker.
     */
    @Provides
    io.cyrirex.cortex.staff.StaffScoreboardManager staffScoreboardManager(io.cyrirex.cortex.staff.StaffModeManager sm, ReportService rs) {
        return new io.cyrirex.cortex.staff.StaffScoreboardManager(sm, rs);
    }

    @Provides
    io.cyrirex.cortex.listeners.StaffInteractionListener staffInteractionListener(io.cyrirex.cortex.staff.StaffModeManager sm, PlayerDataGui pdg) {
        return new io.cyrirex.cortex.listeners.StaffInteractionListener(sm, pdg);
    }

    @Provides
    io.cyrirex.cortex.listeners.ToolListener toolListener(io.cyrirex.cortex.staff.StaffModeManager sm) {
        return new io.cyrirex.cortex.listeners.ToolListener(sm);
    }

    @Provides
    io.cyrirex.cortex.listeners.PunishmentCommandListener punishmentCommandListener() {
        return new io.cyrirex.cortex.listeners.PunishmentCommandListener();
    }

    @Provides
    PlayerMetricsManager playerMetricsManager(Plugin plugin) {
        return new PlayerMetricsManager(plugin);
    }

    /**
     * The tracker is built from the database alone. It is then shared by ForensicListener,
     * AlertService, PlayerDataGui and StaffScoreboard.
     */
    @Provides
    ForensicTracker forensicTracker(DatabaseManager db) {
        return new ForensicTracker(db);
    }

    /**
     * The forensic listener writes through the tracker, metrics, player repository and chat cache
     * that other components read, which is how captured data reaches GUIs and reports.
     */
    @Provides
    ForensicListener forensicListener(ForensicTracker ft, PlayerMetricsManager pmm,
            PlayerRepository playerRepo, ChatHistoryCache chatCache, Plugin plugin) {
        return new ForensicListener(ft, pmm, playerRepo, chatCache, plugin);
    }

    @Provides
    io.cyrirex.cortex.listeners.AutoModListener autoModListener(PunishmentManager pm) {
        return new io.cyrirex.cortex.listeners.AutoModListener(pm);
    }

    @Provides
    io.cyrirex.cortex.moderation.ModerationBridge moderationBridge(Plugin plugin) {
        return new io.cyrirex.cortex.moderation.ModerationBridge(plugin);
    }

    @Provides
    io.cyrirex.cortex.listeners.PunishmentListener punishmentListener(PunishmentManager pm, io.cyrirex.cortex.moderation.ModerationBridge moderationBridge) {
        return new io.cyrirex.cortex.listeners.PunishmentListener(pm, moderationBridge);
    }

    /**
     * AlertService combines the database, Discord webhooks and forensic data. The lag, anomaly and
     * enhanced analytics listeners and PlayerListener all send through this one instance.
     */
    @Provides
    AlertService alertService(Plugin plugin, DatabaseManager db, DiscordWebhookManager dwm, ForensicTracker ft) {
        return new AlertService(plugin, db, dwm, ft);
    }

    @Provides
    io.cyrirex.cortex.alerts.EconomicAnalyticsService economicAnalyticsService(DatabaseManager db) {
        return new io.cyrirex.cortex.alerts.EconomicAnalyticsService(db);
    }

    @Provides
    io.cyrirex.cortex.listeners.LagDetectionListener lagDetectionListener(Plugin plugin, AlertService alertService) {
        return new io.cyrirex.cortex.listeners.LagDetectionListener(plugin, alertService);
    }

    @Provides
    io.cyrirex.cortex.alerts.AdvancedAnomalyListener advancedAnomalyListener(Plugin plugin, AlertService alertService) {
        return new io.cyrirex.cortex.alerts.AdvancedAnomalyListener(plugin, alertService);
    }

    @Provides
    io.cyrirex.cortex.alerts.EnhancedEconomicAnalytics enhancedEconomicAnalytics(DatabaseManager databaseManager, AlertService alertService) {
        return new io.cyrirex.cortex.alerts.EnhancedEconomicAnalytics(databaseManager, alertService);
    }

    /**
     * PlayerListener takes seven collaborators, so it can only be built after the player, economy,
     * metrics, alert, backend and config bindings resolve.
     */
    @Provides
    PlayerListener playerListener(PlayerRepository pr, EconomyRepository er, DatabaseManager db,
            PlayerMetricsManager pmm, AlertService as,
            BackendApiClient bac, ConfigManager cm) {
        return new PlayerListener(pr, er, db, pmm, as, bac, cm);
    }

    @Provides
    io.cyrirex.cortex.commands.CoinCommand coinCommand(EconomyService es) {
        return new io.cyrirex.cortex.commands.CoinCommand(es);
    }

    @Provides
    io.cyrirex.cortex.commands.StaffModeCommand staffModeCommand(io.cyrirex.cortex.staff.StaffModeManager sm,
            io.cyrirex.cortex.gui.StaffHubGui shg, PlayerDataGui pdg, EconomyService es) {
        return new io.cyrirex.cortex.commands.StaffModeCommand(sm, shg, pdg, es);
    }

    @Provides
    io.cyrirex.cortex.commands.DiagnoseCommand diagnoseCommand(CryptoService cs, DatabaseManager db, EconomyRepository er) {
        return new io.cyrirex.cortex.commands.DiagnoseCommand(cs, db, er);
    }

    @Provides
    io.cyrirex.cortex.commands.ReportCommand reportCommand(io.cyrirex.cortex.gui.ReportReasonGui rrg) {
        return new io.cyrirex.cortex.commands.ReportCommand(rrg);
    }

    @Provides
    io.cyrirex.cortex.commands.DbFixCommand dbFixCommand(DatabaseManager db) {
        return new io.cyrirex.cortex.commands.DbFixCommand(db);
    }

    /**
     * Asks for CortexCore rather than Plugin, so this binding needs the concrete plugin class
     * itself to be bound. ReportCommand and ReportGuiListener share the resulting GUI.
     */
    @Provides
    io.cyrirex.cortex.gui.ReportReasonGui reportReasonGui(ReportService rs, CortexCore plugin) {
        return new io.cyrirex.cortex.gui.ReportReasonGui(rs, plugin);
    }

    @Provides
    CortexPlaceholderExpansion placeholderExpansion(EconomyService es) {
        return new CortexPlaceholderExpansion(es);
    }

    /**
     * Unlike StaffScoreboardManager, this scoreboard also reads ForensicTracker.
     */
    @Provides
    io.cyrirex.cortex.staff.StaffScoreboard staffScoreboard(
            io.cyrirex.cortex.staff.StaffModeManager sm,
            ReportService rs,
            ForensicTracker ft) {
        return new io.cyrirex.cortex.staff.StaffScoreboard(sm, rs, ft);
    }
    /**
     * Also typed on CortexCore. StaffGuiListener and ReportGuiListener receive the same
     * ChatInputListener, so a pending chat prompt started by either one is held in a single place.
     */
    @Provides
    io.cyrirex.cortex.listeners.ChatInputListener chatInputListener(CortexCore plugin, io.cyrirex.cortex.staff.StaffModeManager sm) {
        return new io.cyrirex.cortex.listeners.ChatInputListener(plugin, sm);
    }
    // ── Cosmetics / Vault ──

    @Provides
    io.cyrirex.cortex.showcase.ShowcaseRepository showcaseRepository(Plugin plugin) {
        // The showcase repository is built from the plugin only, not from DatabaseManager, unlike
        // the other repositories in this module.
        return new io.cyrirex.cortex.showcase.ShowcaseRepository(plugin);
    }

    /**
     * ShowcaseService and VaultService share one ShowcaseRepository, so they read and write the
     * same stored cosmetic data.
     */
    @Provides
    io.cyrirex.cortex.showcase.ShowcaseService showcaseService(io.cyrirex.cortex.showcase.ShowcaseRepository repo, Plugin plugin) {
        return new io.cyrirex.cortex.showcase.ShowcaseService(repo, plugin);
    }

    @Provides
    io.cyrirex.cortex.showcase.VaultService vaultService(io.cyrirex.cortex.showcase.ShowcaseRepository repo, Plugin plugin) {
        return new io.cyrirex.cortex.showcase.VaultService(repo, plugin);
    }

    @Provides
    io.cyrirex.cortex.showcase.CollectionGui collectionGui(Plugin plugin, io.cyrirex.cortex.showcase.ShowcaseService ss) {
        return new io.cyrirex.cortex.showcase.CollectionGui(plugin, ss);
    }

    @Provides
    io.cyrirex.cortex.showcase.CosmeticShopGui cosmeticShopGui(Plugin plugin, io.cyrirex.cortex.showcase.ShowcaseService ss,
                                                             io.cyrirex.cortex.showcase.ShowcaseRepository sr) {
        return new io.cyrirex.cortex.showcase.CosmeticShopGui(plugin, ss, sr);
    }

    /**
     * ShowcaseGui needs CollectionGui, and PlayerBrowserGui needs ShowcaseGui. The injector
     * therefore builds collection, then showcase, then browser before it builds the hub.
     */
    @Provides
    io.cyrirex.cortex.showcase.ShowcaseGui showcaseGui(Plugin plugin, io.cyrirex.cortex.showcase.ShowcaseService ss,
                                                   io.cyrirex.cortex.showcase.VaultService vs, io.cyrirex.cortex.showcase.CollectionGui cg) {
        return new io.cyrirex.cortex.showcase.ShowcaseGui(plugin, ss, vs, cg);
    }

    @Provides
    io.cyrirex.cortex.showcase.PlayerBrowserGui playerBrowserGui(Plugin plugin, io.cyrirex.cortex.showcase.ShowcaseService ss,
                                                              io.cyrirex.cortex.showcase.ShowcaseGui sg) {
        return new io.cyrirex.cortex.showcase.PlayerBrowserGui(plugin, ss, sg);
    }

    /**
     * The hub collects the four cosmetic GUIs that were already built, so CosmeticsCommand, which
     * needs only the hub, indirectly pulls in the whole cosmetics graph.
     */
    @Provides
    io.cyrirex.cortex.showcase.CosmeticsHubGui cosmeticsHubGui(Plugin plugin, io.cyrirex.cortex.showcase.ShowcaseService ss,
                                                           io.cyrirex.cortex.showcase.CollectionGui collG,
                                                           io.cyrirex.cortex.showcase.CosmeticShopGui shopG,
                                                           io.cyrirex.cortex.showcase.PlayerBrowserGui playerBrowserG,
                                                           io.cyrirex.cortex.showcase.ShowcaseGui showcaseG) {
        return new io.cyrirex.cortex.showcase.CosmeticsHubGui(plugin, ss, collG, shopG, playerBrowserG, showcaseG);
    }

    @Provides
    io.cyrirex.cortex.showcase.ShowcaseCommand showcaseCommand(io.cyrirex.cortex.showcase.ShowcaseGui sg, io.cyrirex.cortex.showcase.ShowcaseService ss) {
        return new io.cyrirex.cortex.showcase.ShowcaseCommand(sg, ss);
    }

    @Provides
    io.cyrirex.cortex.showcase.CosmeticsCommand cosmeticsCommand(io.cyrirex.cortex.showcase.CosmeticsHubGui chg) {
        return new io.cyrirex.cortex.showcase.CosmeticsCommand(chg);
    }

    @Provides
    io.cyrirex.cortex.showcase.ShowcaseListener showcaseListener(io.cyrirex.cortex.showcase.ShowcaseGui sg, Plugin plugin, PlayerMetricsManager pmm) {
        return new io.cyrirex.cortex.showcase.ShowcaseListener(sg, plugin, pmm);
    }

    /**
     * Combat records are stored through the shared DatabaseManager. The listener and the
     * leaderboard GUI below use this same repository instance.
     */
    @Provides
    io.cyrirex.cortex.combat.CombatRepository combatRepository(DatabaseManager db) {
        return new io.cyrirex.cortex.combat.CombatRepository(db);
    }

    /**
     * The combat listener pairs combat storage with PlayerRepository, which LeaderboardGui also
     * receives.
     */
    @Provides
    io.cyrirex.cortex.combat.CombatListener combatListener(io.cyrirex.cortex.combat.CombatRepository cr, PlayerRepository pr) {
        return new io.cyrirex.cortex.combat.CombatListener(cr, pr);
    }

    @Provides
    io.cyrirex.cortex.gui.LeaderboardGui leaderboardGui(Plugin plugin, io.cyrirex.cortex.combat.CombatRepository cr, PlayerRepository pr) {
        return new io.cyrirex.cortex.gui.LeaderboardGui(plugin, cr, pr);
    }

    /**
     * The command holds only the leaderboard GUI and reaches combat and player data through it.
     */
    @Provides
    io.cyrirex.cortex.commands.LeaderboardCommand leaderboardCommand(io.cyrirex.cortex.gui.LeaderboardGui lg) {
        return new io.cyrirex.cortex.commands.LeaderboardCommand(lg);
    }
}
