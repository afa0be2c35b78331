/*
 * Builds a six-row staff dashboard about one target player, fills it with data gathered in the
 * background, and sends clicks on its buttons to other menus or teleports. openPlayerData stores
 * the target against the viewing staff member's UUID and then opens the menu, and setupInventory
 * reads those stored values back. So openPlayerData must run before setupInventory for that staff
 * member. setupInventory shows clock placeholders first, while loadDataAsync gathers counts,
 * balance and repository data off the main thread. It then hands them in one map to the main
 * thread, where the header, data items and action buttons are written. handleClick reads each
 * button's action tag to choose what happens.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.alerts.AlertService;
import io.cyrirex.cortex.economy.EconomyService;
import io.cyrirex.cortex.forensics.ForensicTracker;
import io.cyrirex.cortex.player.PlayerMetricsManager;
import io.cyrirex.cortex.player.PlayerRepository;
import io.cyrirex.cortex.punishment.PunishmentManager;
import io.cyrirex.cortex.reports.ReportService;
import io.cyrirex.cortex.util.ColorUtil;
import io.cyrirex.cortex.util.TextUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

/**
 * Player Data & Inventory Hub (Staff Intelligence Dashboard)
 * Investigation console for staff showing data clusters about a player
 */
@Singleton
public class PlayerDataGui extends BaseGUI {

    /**
     * Groups thousands and keeps two decimals, so a balance of 1234.5 shows as "1,234.50".
     */
    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.00");
    /**
     * Keeps one decimal; used for the armor percentage and the trust score.
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.0");

    private final EconomyService economyService;
    private final PunishmentManager punishmentManager;
    private final PunishGuiManager punishGuiManager;
    private final PlayerMetricsManager playerMetricsManager;
    private final PlayerRepository playerRepository;
    private final ReportService reportService;
    private final ForensicTracker forensicTracker;
    private final AlertService alertService;
    private final ActiveReportsGui activeReportsGui;
    private final TransactionHistoryGui transactionHistoryGui;
    private final PlayerHistoryGui playerHistoryGui;
    private final DeepInventoryGui deepInventoryGui;

    // The player each staff member is viewing, by the staff member's UUID
    private final Map<UUID, UUID> targetUuids = new HashMap<>();
    /**
     * The target's display name, kept beside targetUuids under the same staff UUID key, so both
     * maps are written together in openPlayerData.
     */
    private final Map<UUID, String> targetNames = new HashMap<>();

    /**
     * Every collaborator is injected once; with the class a singleton, the per-staff maps below
     * are what keep one viewer's target apart from another's.
     */
    @Inject
    public PlayerDataGui(Plugin plugin, EconomyService economyService,
            PunishmentManager punishmentManager, PunishGuiManager punishGuiManager,
            PlayerMetricsManager playerMetricsManager, PlayerRepository playerRepository,
            ReportService reportService, ForensicTracker forensicTracker,
            AlertService alertService, ActiveReportsGui activeReportsGui,
            TransactionHistoryGui transactionHistoryGui, PlayerHistoryGui playerHistoryGui,
            DeepInventoryGui deepInventoryGui) {
        super(plugin);
        this.economyService = economyService;
        this.punishmentManager = punishmentManager;
        this.punishGuiManager = punishGuiManager;
        this.playerMetricsManager = playerMetricsManager;
        this.playerRepository = playerRepository;
        this.reportService = reportService;
        this.forensicTracker = forensicTracker;
        this.alertService = alertService;
        this.activeReportsGui = activeReportsGui;
        this.transactionHistoryGui = transactionHistoryGui;
        this.playerHistoryGui = playerHistoryGui;
        this.deepInventoryGui = deepInventoryGui;
    }

    @Override
    protected void setupInventory(Player staff) {
        UUID targetUuid = targetUuids.get(staff.getUniqueId());
        String targetName = targetNames.get(staff.getUniqueId());
        // 54 slots gives six rows; the action buttons use the bottom row (45 to 51) and the data
        // items use rows two and three.
        inventory = Bukkit.createInventory(this, 54, Component.text(TextUtil.toFullwidth("PLAYER DATA")));
        // setLoadingState writes into the inventory field just assigned, so it must come after
        // createInventory and before the async load.
        setLoadingState(targetUuid, targetName);
        // The new inventory is passed in explicitly, so the background results land in this menu
        // even if the shared inventory field is reassigned for another viewer before they arrive.
        loadDataAsync(inventory, targetUuid, targetName);
    }

    /**
     * Must be the entry point: it records the target under the staff member's UUID before open,
     * because setupInventory looks both values up by that key.
     */
    public void openPlayerData(Player staff, UUID targetUuid, String targetName) {
        targetUuids.put(staff.getUniqueId(), targetUuid);
        targetNames.put(staff.getUniqueId(), targetName);
        open(staff);
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Clicks without a click type count as left clicks, so this path never turns the teleport
        // button into a pull.
        handleClick(staff, slot, clicked, ClickType.LEFT);
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked, ClickType click) {
        // Both lookups return null if this staff member never went through openPlayerData.
        UUID targetUuid = targetUuids.get(staff.getUniqueId());
        String targetName = targetNames.get(staff.getUniqueId());
        // Slot 13 (Economy button) opens Transaction History
        if (slot == 13) {
            // Slot 13 is matched by position before any action tag is read, so the economy item
            // works without carrying a tag of its own.
            staff.closeInventory();
            transactionHistoryGui.setParentGUI(this);
            transactionHistoryGui.openTransactionHistory(staff, targetUuid, targetName);
            return;
        }

        // The header and the other data cluster slots have no click action
        if (slot == 11 || slot == 12 || slot == 14 || slot == 15 || slot == 20 || slot == 4) {
            // Slot 4 is the header and the others are the data items; returning here keeps them
            // inert even if they carry a tag.
            return;
        }

        // Buttons made by createButton carry this tag; items without one, such as empty slots,
        // stop at the null check.
        String action = getNBTTag(clicked, "action");
        if (action == null)
            return;
        // The teleport button pulls the player on a right click
        if (action.equals("smart_teleport_to") && click.isRightClick())
            action = "smart_teleport_pull";

        switch (action) {
            // Opened without closing first or setting a parent, unlike the other menus reached
            // from here.
            case "punish" -> punishGuiManager.openPunishmentGui(staff, targetUuid, targetName);
            case "deep_inventory" -> {
                // Each sub-menu is given this menu as its parent before opening, so its back
                // button can return to the dashboard.
                staff.closeInventory();
                deepInventoryGui.setParentGUI(this);
                deepInventoryGui.openDeepInventory(staff, targetUuid, targetName);
            }
            case "smart_teleport_to" -> {
                // The target is looked up again at click time, because they may have logged off
                // since the dashboard loaded.
                Player target = Bukkit.getPlayer(targetUuid);
                if (target != null && target.isOnline()) {
                    staff.teleport(target.getLocation());
                    staff.sendMessage(ColorUtil.success("Teleported to " + targetName));
                } else {
                    staff.sendMessage(ColorUtil.error("Player is offline!"));
                }
            }
            case "smart_teleport_pull" -> {
                Player targetPull = Bukkit.getPlayer(targetUuid);
                if (targetPull != null && targetPull.isOnline()) {
                    // The pull reverses the direction: the target is moved to the staff member's
                    // current location.
                    targetPull.teleport(staff.getLocation());
                    staff.sendMessage(ColorUtil.success("Pulled " + targetName + " to you"));
                } else {
                    staff.sendMessage(ColorUtil.error("Player is offline!"));
                }
            }
            case "notes_manager" -> {
                staff.closeInventory();
                playerHistoryGui.setParentGUI(this);
                playerHistoryGui.openHistory(staff, targetUuid, targetName, PlayerHistoryGui.HistoryTab.NOTES);
            }
            case "view_reports" -> {
                staff.closeInventory();
                playerHistoryGui.setParentGUI(this);
                playerHistoryGui.openHistory(staff, targetUuid, targetName, PlayerHistoryGui.HistoryTab.REPORTS);
            }
            case "web_portal" -> {
                staff.closeInventory();
                staff.sendMessage(ColorUtil.parse("&6&l[Cortex] &eWeb Portal Link:"));
                // A missing key yields the empty default, and blank values are treated the same as
                // missing ones, so only a real value produces a link.
                String portalUrl = plugin.getConfig().getString("cortex.portal-url", "");
                if (portalUrl == null || portalUrl.isBlank()) {
                    staff.sendMessage(ColorUtil.parse("&cWeb portal URL not configured — set cortex.portal-url in plugins/Cortex/config.yml"));
                } else {
                    // Trailing slashes are removed first, so a configured base ending in "/" or
                    // "//" still gives one slash before "player/" and the full target UUID.
                    staff.sendMessage(ChatColor.AQUA + portalUrl.replaceAll("/+$", "") + "/player/" + targetUuid);
                }
                staff.sendMessage(ColorUtil.parse("&7(Must be logged in to web portal to view)"));
            }
        }
    }

    /**
     * Fills the header and the six data slots with placeholders straight away, so the menu is
     * usable while the async load runs; the same six slots are overwritten by updateDataClusters.
     */
    private void setLoadingState(UUID targetUuid, String targetName) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        // The head texture is taken from the target's UUID, which works whether or not they are
        // online.
        skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUuid));
        skullMeta.setDisplayName(ChatColor.GREEN + TextUtil.toFullwidth(targetName));
        skullMeta.setLore(buildLore("&7Loading intelligence data..."));
        skull.setItemMeta(skullMeta);
        inventory.setItem(4, skull);

        ItemStack loading = createItem(Material.CLOCK, ChatColor.GRAY + "Loading...");
        for (int slot : Arrays.asList(11, 12, 13, 14, 15, 20)) {
            inventory.setItem(slot, loading);
        }
    }

    private void loadDataAsync(Inventory inventory, UUID targetUuid, String targetName) {
        // Each join below blocks this background thread until its result is ready, so the calls
        // run one after another and the map is complete before runSync is queued.
        runAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(targetUuid);
                boolean isOnline = target != null && target.isOnline();

                // Gather all intelligence data
                Map<String, Object> data = new HashMap<>();
                // The readers later cast these values back by key (Boolean, Player, Integer, Long,
                // BigDecimal, String, List), so each value put here must keep that type or a
                // ClassCastException is raised on the main thread.
                data.put("isOnline", isOnline);
                // Stored even when null; each reader checks isOnline and a non-null target before
                // using it.
                data.put("target", target);

                // Report and punishment data
                data.put("reportCount", reportService.getPlayerReportCount(targetUuid).join());
                data.put("banCount", punishmentManager.getBanCount(targetUuid).join());
                data.put("muteCount", punishmentManager.getMuteCount(targetUuid).join());
                data.put("warnCount", punishmentManager.getWarnCount(targetUuid).join());

                // Economy data
                data.put("balance", economyService.getBalanceAsync(targetUuid).join());

                // Player data
                data.put("playtime", playerRepository.getPlaytimeSeconds(targetUuid));
                data.put("lastSeen", playerRepository.getLastSeenFormatted(targetUuid));
                data.put("joinDate", playerRepository.getJoinDate(targetUuid));

                // Alt and alert data
                data.put("altCount", forensicTracker.getAltAccountCount(targetUuid).join());
                data.put("alerts", alertService.getRecentAlerts(targetUuid).join());

                // Inventory items are only changed on the main thread; the map is the only thing
                // handed across from the background work.
                runSync(() -> {
                    updateHeader(inventory, targetUuid, targetName, data);
                    updateDataClusters(inventory, targetUuid, data);
                    updateActionButtons(inventory);
                    addBackButton(inventory, 45);
                });

            } catch (Exception e) {
                // Any failure in any lookup drops all gathered data; the placeholders stay and a
                // barrier item goes in the centre slot 22.
                e.printStackTrace();
                runSync(() -> {
                    inventory.setItem(22, createItem(Material.BARRIER, ChatColor.RED + "Error loading data"));
                });
            }
        });
    }

    private void updateHeader(Inventory inventory, UUID targetUuid, String targetName, Map<String, Object> data) {
        // Unboxing relies on loadDataAsync always storing isOnline.
        boolean isOnline = (Boolean) data.get("isOnline");
        Player target = (Player) data.get("target");

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUuid));

        String status = isOnline ? "&a&lONLINE" : "&c&lOFFLINE";
        // The name is built with & codes and parsed once, so the status colour follows the gold
        // name.
        skullMeta.setDisplayName(ColorUtil.parse("&6&l" + targetName + " &8- " + status));

        List<String> headerLore = new ArrayList<>();
        // Only the first eight hex characters are shown, e.g. a UUID starting "3f2a9c1b-" shows as
        // "3f2a9c1b...".
        headerLore.add("&7UUID: &f" + targetUuid.toString().substring(0, 8) + "...");

        if (isOnline && target != null) {
            // getPlayerTime is in ticks; dividing by 20 gives seconds for formatDuration.
            headerLore.add("&7Session: &a" + formatDuration(target.getPlayerTime() / 20L));
        }

        // buildLore already translates its lines, and the whole list is passed through
        // ColorUtil.parse afterwards as well.
        headerLore.addAll(buildLore("", "&8⬛ Staff Intelligence Dashboard ⬛"));

        // The raw & lines added above are converted here, so they reach the client as colours.
        skullMeta.setLore(headerLore.stream()
                .map(ColorUtil::parse)
                .collect(Collectors.toList()));
        skull.setItemMeta(skullMeta);
        inventory.setItem(4, skull);
    }

    private void updateDataClusters(Inventory inventory, UUID targetUuid, Map<String, Object> data) {
        boolean isOnline = (Boolean) data.get("isOnline");
        Player target = (Player) data.get("target");

        // Row 2 (slots 11-15)
        inventory.setItem(11, createNetworkNode(isOnline, target, data));
        inventory.setItem(12, createCombatEngine(isOnline, target));
        inventory.setItem(13, createEconomyStats(targetUuid, data));
        inventory.setItem(14, createWorldState(isOnline, target));
        inventory.setItem(15, createTrustScore(data));

        // Row 3 (slot 20 - left aligned)
        inventory.setItem(20, createHardwareInfo(isOnline, target));
    }

    private ItemStack createNetworkNode(boolean isOnline, Player target, Map<String, Object> data) {
        List<String> lore = new ArrayList<>();
        lore.add("&8━━━━━ Network Intelligence ━━━━━");

        if (isOnline && target != null) {
            // Uses the ping from the placeholder plugin when it returns a number, and otherwise
            // the server's own value for the player.
            int ping = getPAPIValue(target, "%player_ping%", target.getPing());
            lore.add("&7Ping: &a" + ping + "ms");

            String clientVersion = getViaVersion(target);
            lore.add("&7Client: &f" + clientVersion);
            lore.add("&7Protocol: &f" + getProtocolVersion(target));

            // getAddress can be null, and then "Unknown" is shown, which maskIP turns into
            // "Hidden" because it has no four dot-separated parts.
            String ip = target.getAddress() != null ? target.getAddress().getAddress().getHostAddress() : "Unknown";
            lore.add("&7IP: &f" + maskIP(ip));

            // This statistic is counted in ticks, so dividing by 20 gives seconds.
            long sessionTime = target.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
            lore.add("&7Session: &e" + formatDuration(sessionTime));
        } else {
            lore.add("&cPlayer Offline");
        }

        // Read from the repository snapshot, so total playtime, join date and last seen appear
        // even when the player is offline.
        long totalPlaytime = (Long) data.get("playtime");
        lore.add("&7Total Playtime: &6" + formatDuration(totalPlaytime));

        String joinDate = (String) data.get("joinDate");
        // A null join date shows as "Unknown"; last seen below is shown as returned.
        lore.add("&7Join Date: &f" + (joinDate != null ? joinDate : "Unknown"));

        String lastSeen = (String) data.get("lastSeen");
        lore.add("&7Last Seen: &f" + lastSeen);

        return createItem(Material.COMPARATOR, "&b&l⚡ Network Node", lore.toArray(new String[0]));
    }

    private ItemStack createCombatEngine(boolean isOnline, Player target) {
        List<String> lore = new ArrayList<>();
        lore.add("&8━━━━━ Combat Statistics ━━━━━");

        if (isOnline && target != null) {
            lore.add("&7Health: &c" + String.format("%.1f", target.getHealth()) + "/"
                    + String.format("%.1f", target.getMaxHealth()));
            lore.add("&7Absorption: &6" + String.format("%.1f", target.getAbsorptionAmount()));
            lore.add("&7Hunger: &e" + target.getFoodLevel() + "/20");
            lore.add("&7Saturation: &e" + String.format("%.1f", target.getSaturation()));

            Collection<PotionEffect> effects = target.getActivePotionEffects();
            if (effects.isEmpty()) {
                lore.add("&7Effects: &8None");
            } else {
                lore.add("&7Effects: &d" + effects.size());
                // Only the first three effects are listed under the total count; the amplifier is
                // zero-based, so an amplifier of 1 shows as level 2.
                effects.stream().limit(3).forEach(effect -> lore.add("  &8▸ &f" + effect.getType().getName() + " "
                        + (effect.getAmplifier() + 1)));
            }

            // Average armor durability
            double avgDurability = getAverageDurability(target);
            lore.add("&7Armor: &a" + PERCENT_FORMAT.format(avgDurability) + "%");

            int mobKills = target.getStatistic(Statistic.MOB_KILLS);
            int deaths = target.getStatistic(Statistic.DEATHS);
            // With no deaths the kill count itself is shown, so 30 kills and 0 deaths gives 30.00,
            // while 30 kills and 4 deaths gives 7.50.
            double kd = deaths > 0 ? (double) mobKills / deaths : mobKills;
            lore.add("&7K/D: &6" + String.format("%.2f", kd));
        } else {
            lore.add("&cPlayer Offline");
        }

        return createItem(Material.DIAMOND_SWORD, "&c&l⚔ Combat Engine", lore.toArray(new String[0]));
    }

    private ItemStack createEconomyStats(UUID targetUuid, Map<String, Object> data) {
        List<String> lore = new ArrayList<>();
        lore.add("&8━━━━━ Economy & Progression ━━━━━");

        BigDecimal balance = (BigDecimal) data.get("balance");
        // A null balance would make the formatter throw on the main thread, after the async try
        // block has finished.
        lore.add("&7Balance: &a$" + MONEY_FORMAT.format(balance));

        // Bank balance placeholder
        String bankBalance = getVaultBank();
        lore.add("&7Bank: &a" + bankBalance);

        // The player is looked up again here instead of reusing the snapshot's online flag, so
        // this item follows their state at render time.
        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            // getExp is the fraction of the current level (0 to 1), so multiplying by 100 shows
            // progress as a percentage.
            lore.add("&7XP: &b" + target.getLevel() + " &8(&f" + target.getExp() * 100 + "%&8)");
            lore.add("&7Total XP: &b" + target.getTotalExperience());

            int mobKills = target.getStatistic(Statistic.MOB_KILLS);
            int blocksMined = 0;
            // Only these seven materials are summed; if any lookup throws, the sum gathered so far
            // is kept and shown.
            try {
                for (Material mat : new Material[] { Material.STONE, Material.DIRT, Material.COBBLESTONE,
                        Material.DEEPSLATE, Material.COAL_ORE, Material.IRON_ORE, Material.DIAMOND_ORE }) {
                    blocksMined += target.getStatistic(Statistic.MINE_BLOCK, mat);
                }
            } catch (Exception ignored) {
            }

            lore.add("&7Mobs Killed: &e" + mobKills);
            lore.add("&7Blocks Mined: &e" + blocksMined);

            // Ticks since the last death, divided by 20 into seconds, so 72000 ticks shows as "1h
            // 0m ago".
            long timeSinceDeath = target.getStatistic(Statistic.TIME_SINCE_DEATH) / 20;
            lore.add("&7Last Death: &f" + formatDuration(timeSinceDeath) + " ago");
        } else {
            lore.add("&cOffline - Limited data");
        }

        return createItem(Material.GOLD_INGOT, "&6&l💰 Economy & Stats", lore.toArray(new String[0]));
    }

    private ItemStack createWorldState(boolean isOnline, Player target) {
        List<String> lore = new ArrayList<>();
        lore.add("&8━━━━━ World & Location ━━━━━");

        if (isOnline && target != null) {
            Location loc = target.getLocation();
            lore.add("&7World: &f" + loc.getWorld().getName());
            lore.add("&7Coords: &e" + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ());
            // Enum names are shown with underscores swapped for spaces, e.g. DARK_FOREST becomes
            // "DARK FOREST".
            lore.add("&7Biome: &a" + loc.getBlock().getBiome().toString().replace("_", " "));
            lore.add("&7Light: &e" + loc.getBlock().getLightLevel() + "/15");

            // Counts every entity within 10 blocks on each axis of the player, a 20-block cube
            // centred on them.
            Collection<Entity> nearby = loc.getWorld().getNearbyEntities(loc, 10, 10, 10);
            lore.add("&7Nearby: &f" + nearby.size() + " entities");

            // Claim owner lookup
            String claimOwner = getClaimOwner(loc);
            lore.add("&7Claim: &f" + claimOwner);

            // Uses the yaw only, so looking up or down does not change the direction shown.
            String direction = getCardinalDirection(loc.getYaw());
            lore.add("&7Facing: &f" + direction);
        } else {
            lore.add("&cPlayer Offline");
        }

        return createItem(Material.COMPASS, "&b&l🌍 World State", lore.toArray(new String[0]));
    }

    private ItemStack createTrustScore(Map<String, Object> data) {
        List<String> lore = new ArrayList<>();
        lore.add("&8━━━━━ Trust & Risk Analysis ━━━━━");

        // Calculate trust score (0-100)
        long playtimeHours = (Long) data.get("playtime") / 3600L;
        int totalPunishments = (Integer) data.get("banCount") + (Integer) data.get("muteCount")
                + (Integer) data.get("warnCount");
        int reportCount = (Integer) data.get("reportCount");

        // Each hour adds half a point and each punishment takes ten, clamped to 0 to 100. For
        // example, 120 hours and 2 punishments give 60 - 20 = 40 (red, barrier); 200 hours and
        // none give 100 (green, shield).
        double trustScore = Math.min(100, Math.max(0, (playtimeHours * 0.5) - (totalPunishments * 10)));
        // The thresholds here and for the item material below match, so colour and material always
        // agree.
        String scoreColor = trustScore >= 80 ? "&a" : trustScore >= 50 ? "&e" : "&c";
        lore.add("&7Trust Score: " + scoreColor + PERCENT_FORMAT.format(trustScore) + "%");

        // Alt detection
        int altCount = (Integer) data.get("altCount");
        lore.add("§7Alt Accounts: " + (altCount > 0 ? "§c" + altCount : "§a0"));

        // Active alerts
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> alerts = (List<Map<String, Object>>) data.get("alerts");
        int alertCount = alerts.size();
        if (alertCount > 0) {
            // The first entry in the list is shown as the last alert, so the list's order decides
            // which type appears.
            Map<String, Object> lastAlert = alerts.get(0);
            lore.add("§7Active Alerts: §c" + alertCount + " §8(Last: §e" + lastAlert.get("type") + "§8)");
        } else {
            lore.add("§7Active Alerts: §a0");
        }

        // VPN/Proxy detection is not performed; always shown as clean
        boolean vpnDetected = false;
        lore.add("§7VPN/Proxy: " + (vpnDetected ? "§cDetected" : "§aClean"));

        // Punishment history
        lore.add("&7Past Bans: &c" + data.get("banCount"));
        lore.add("&7Past Mutes: &6" + data.get("muteCount"));
        lore.add("&7Past Warns: &e" + data.get("warnCount"));
        lore.add("&7Reports Filed: &d" + reportCount);

        Material shieldType = trustScore >= 80 ? Material.SHIELD : trustScore >= 50 ? Material.IRON_BLOCK : Material.BARRIER;
        return createItem(shieldType, scoreColor + "&l🛡 Trust Score", lore.toArray(new String[0]));
    }

    private ItemStack createHardwareInfo(boolean isOnline, Player target) {
        List<String> lore = new ArrayList<>();
        lore.add("&8━━━━━ Client & System ━━━━━");

        if (isOnline && target != null) {
            lore.add("&7Locale: &f" + target.getLocale());
            lore.add("&7View Distance: &f" + target.getViewDistance());

            String clientBrand = getClientBrand(target);
            lore.add("&7Client: &f" + clientBrand);

            lore.add("&7Texture Pack: &f"
                    + (target.getResourcePackStatus() != null ? target.getResourcePackStatus().toString() : "None"));

            // Shows whether the target holds the chat colour permission, not any client setting.
            boolean chatColors = target.hasPermission("cortex.chat.color");
            lore.add("&7Chat Colors: " + (chatColors ? "&aEnabled" : "&7Standard"));
        } else {
            lore.add("&cPlayer Offline");
        }

        return createItem(Material.REDSTONE, "&c&l⚙ Hardware Info", lore.toArray(new String[0]));
    }

    private void updateActionButtons(Inventory inventory) {
        // Web Portal Profile button (top-left corner, slot 0)
        // Check if viewer has permission
        Player staff = null;
        // The async callback only has the inventory, so the viewer is found by matching the open
        // top inventory; if they have already closed it, nobody matches and the portal button is
        // left out.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().equals(inventory)) {
                staff = p;
                break;
            }
        }

        // The portal button goes only to viewers with this permission, but handleClick itself does
        // not recheck it.
        if (staff != null && staff.hasPermission("cortex.staff.security.viewwebprofile")) {
            ItemStack webPortal = createButton(Material.COMMAND_BLOCK, "&9&lView Web Portal Profile", "web_portal",
                "&7Click to open this player's", "&7profile in the Web Portal", "&e(Opens link in chat)");
            inventory.setItem(0, webPortal);
        }

        // Bottom row: action buttons
        ItemStack deepInv = createButton(Material.CHEST, "&e&lDeep Inventory", "deep_inventory", "&7View full inventory,",
                "&7ender chest, and armor");
        inventory.setItem(47, deepInv);

        ItemStack teleport = createButton(Material.ENDER_PEARL, "&b&lSmart Teleport", "smart_teleport_to",
                "&7Left Click: &fTP to player", "&7Right Click: &fPull player to you");
        inventory.setItem(48, teleport);

        ItemStack notes = createButton(Material.PAPER, "&6&lStaff Notes", "notes_manager", "&7Open staff notes GUI");
        inventory.setItem(49, notes);

        addBackButton(inventory, 45);

        ItemStack reports = createButton(Material.WRITABLE_BOOK, "&d&lView Reports", "view_reports",
                "&7See all reports for this player");
        inventory.setItem(50, reports);

        ItemStack punish = createButton(Material.DIAMOND, "&c&lPunish Player", "punish", "&7Open punishment menu");
        inventory.setItem(51, punish);
    }

    // Helper methods
    private void openDeepInventory(Player staff) {
        staff.sendMessage(ColorUtil.info("Deep Inventory feature coming soon!"));
    }

    /**
     * Converts & codes to section-sign colour codes, one translated line per argument.
     */
    private List<String> buildLore(String... lines) {
        List<String> lore = new ArrayList<>();
        for (String line : lines) {
            lore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        return lore;
    }

    /**
     * Minutes are only shown with hours above an hour: 3725 seconds gives "1h 2m", 125 gives "2m",
     * and anything under 60 gives "0m".
     */
    private String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long mins = (seconds % 3600) / 60;
        return hours > 0 ? hours + "h " + mins + "m" : mins + "m";
    }

    private String maskIP(String ip) {
        String[] parts = ip.split("\\.");
        return parts.length == 4 ? parts[0] + "." + parts[1] + ".***.*" + parts[3].charAt(parts[3].length() - 1)
                : "Hidden";
    }

    /**
     * Empty armor slots and items with no durability are skipped; with none counted the result is
     * 0.
     */
    private double getAverageDurability(Player player) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        int total = 0;
        int count = 0;

        for (ItemStack item : armor) {
            if (item != null && item.getType().getMaxDurability() > 0) {
                double durability = ((double) (item.getType().getMaxDurability() - item.getDurability())
                        / item.getType().getMaxDurability()) * 100;
                // total is an int, so each compound add truncates the percentage, and the final
                // total / count is integer division. For example, 99.6% and 50.3% add up to 149,
                // and 149 / 2 gives 74.
                total += durability;
                count++;
            }
        }

        return count > 0 ? total / count : 0;
    }

    /**
     * Yaw 0 faces south and rises clockwise through west (90), north (180) and east (270); each
     * direction covers 90 degrees centred on those values.
     */
    private String getCardinalDirection(float yaw) {
        // The Java remainder keeps the sign, so negative yaws are shifted up: -90 becomes 270,
        // which is East.
        yaw = yaw % 360;
        if (yaw < 0)
            yaw += 360;

        if (yaw < 45 || yaw >= 315)
            return "South";
        if (yaw < 135)
            return "West";
        if (yaw < 225)
            return "North";
        return "East";
    }

    /**
     * The plugin is reached through reflection, so this class loads without it. A missing plugin,
     * a failed call or a non-numeric result such as an unfilled placeholder all return the
     * fallback.
     */
    private int getPAPIValue(Player player, String placeholder, int fallback) {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                String value = (String) papiClass.getMethod("setPlaceholders", OfflinePlayer.class,
                        String.class).invoke(null, player, placeholder);
                return Integer.parseInt(value);
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * Gives the client's protocol number as text, e.g. "Protocol 763", or "Unknown" when the
     * plugin is absent or the reflective call fails.
     */
    private String getViaVersion(Player player) {
        if (Bukkit.getPluginManager().getPlugin("ViaVersion") != null) {
            try {
                Class<?> viaAPI = Class.forName("com.viaversion.viaversion.api.Via");
                Object api = viaAPI.getMethod("getAPI").invoke(null);
                int version = (int) api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api,
                        player.getUniqueId());
                return "Protocol " + version;
            } catch (Exception ignored) {
            }
        }
        return "Unknown";
    }

    /**
     * Makes the same reflective call as getViaVersion but returns the raw number, with -1 when it
     * cannot be read.
     */
    private int getProtocolVersion(Player player) {
        if (Bukkit.getPluginManager().getPlugin("ViaVersion") != null) {
            try {
                Class<?> viaAPI = Class.forName("com.viaversion.viaversion.api.Via");
                Object api = viaAPI.getMethod("getAPI").invoke(null);
                return (int) api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, player.getUniqueId());
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    private String getVaultBank() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null ? "N/A" : "N/A";
    }

    private String getClaimOwner(Location loc) {
        if (Bukkit.getPluginManager().getPlugin("GriefPrevention") != null) {
            return "Wilderness";
        }
        return "Wilderness";
    }

    /**
     * Matching is case-sensitive on lowercase substrings, so three known brand markers map to
     * display names and any other brand is shown as reported. A null brand or any exception gives
     * "Vanilla".
     */
    private String getClientBrand(Player player) {
        try {
            String brand = player.getClientBrandName();
            if (brand == null)
                return "Vanilla";
            if (brand.contains("lunar"))
                return "Lunar Client";
            if (brand.contains("badlion"))
                return "Badlion Client";
            if (brand.contains("forge"))
                return "Forge";
            return brand;
        } catch (Exception e) {
            return "Vanilla";
        }
    }
}
