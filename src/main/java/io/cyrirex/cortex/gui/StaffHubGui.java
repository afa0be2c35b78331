/*
 * Builds the staff hub, a 54-slot panel of buttons that each carry an action tag, and carries out
 * those actions when clicked. The static buttons are placed at once. The reports count at slot 4
 * arrives later from an asynchronous report lookup, and the server-health readout at slot 8 is a
 * snapshot taken when the panel is built. Clicks are dispatched by the item's action tag rather
 * than by slot. The actions toggle staff mode, open the player manager, reports or economy view,
 * teleport to a random non-staff player, or refresh the panel.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.reports.ReportService;
import io.cyrirex.cortex.staff.StaffModeManager;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

@Singleton
public class StaffHubGui extends BaseGUI {

    private final StaffModeManager staffModeManager;
    private final EconomyGui economyGui;
    private final ReportService reportService;
    private final ActiveReportsGui activeReportsGui;
    private final AllPlayersGui allPlayersGui;

    @Inject
    public StaffHubGui(Plugin plugin, StaffModeManager staffModeManager, EconomyGui economyGui,
            ReportService reportService, ActiveReportsGui activeReportsGui, AllPlayersGui allPlayersGui) {
        super(plugin);
        this.staffModeManager = staffModeManager;
        this.economyGui = economyGui;
        this.reportService = reportService;
        this.activeReportsGui = activeReportsGui;
        this.allPlayersGui = allPlayersGui;
    }

    /**
     * The third argument of createButton is the action tag that handleClick reads back; slots 3,
     * 5, 7 and the lower rows stay empty.
     */
    @Override
    protected void setupInventory(Player staff) {
        // [Cortex] Staff Control Panel: 54 slots (6 rows)
        this.inventory = Bukkit.createInventory(this, 54,
                Component.text("[Cortex] Staff Control Panel", NamedTextColor.DARK_GREEN));

        // 1. Toggle Staff Mode (slot 0)
        boolean isStaffMode = staffModeManager.isStaffMode(staff.getUniqueId());
        // The status shown in the lore is read once, when the panel is built.
        ItemStack staffModeButton = createButton(Material.EMERALD,
                ChatColor.GREEN + "Toggle Staff Mode",
                "staff_mode_toggle",
                ChatColor.GRAY + "Status: " + (isStaffMode ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                "",
                ChatColor.YELLOW + "Click to toggle");
        inventory.setItem(0, staffModeButton);

        // 2. Player Manager (slot 1)
        ItemStack playerManagerButton = createButton(Material.PLAYER_HEAD,
                ChatColor.BLUE + "Player Manager",
                "player_manager",
                ChatColor.GRAY + "Browse online & offline players",
                ChatColor.GRAY + "View detailed statistics",
                "",
                ChatColor.YELLOW + "Click to view");
        inventory.setItem(1, playerManagerButton);

        // 3. Random Teleport Button (slot 2)
        ItemStack teleportButton = createButton(Material.COMPASS,
                ChatColor.AQUA + "Random Teleport",
                "random_teleport",
                ChatColor.GRAY + "Teleport to a random player",
                "",
                ChatColor.YELLOW + "Click to teleport");
        inventory.setItem(2, teleportButton);

        // 4. Active Reports (slot 4), filled in once the reports have loaded
        loadReportsAsync(staff);

        // 5. Economy Manager (slot 6)
        ItemStack economyButton = createButton(Material.GOLD_INGOT,
                ChatColor.YELLOW + "Economy Manager",
                "economy_manager",
                ChatColor.GRAY + "Manage Cortex Coins",
                "",
                ChatColor.YELLOW + "Click to open");
        inventory.setItem(6, economyButton);

        // 6. Server Health Info (slot 8)
        loadServerHealth();
    }

    private void loadReportsAsync(Player staff) {
        // Keeps the inventory built now, so a late result lands in it even if the field is
        // reassigned by a later rebuild. Slot 4 stays empty until the future completes.
        Inventory inv = inventory;
        reportService.getActiveReports().thenAccept(reports -> {
            // The button is placed through runSync, not directly on whatever thread completes the
            // future.
            runSync(() -> {
                int count = reports.size();
                // Red when any report is open, green at zero.
                ChatColor countColor = count > 0 ? ChatColor.RED : ChatColor.GREEN;

                ItemStack reportsButton = createButton(Material.BOOK,
                        ChatColor.GOLD + "Active Reports",
                        "active_reports",
                        ChatColor.GRAY + "Open Reports: " + countColor + count,
                        "",
                        ChatColor.YELLOW + "Click to view");
                inv.setItem(4, reportsButton);
            });
        });
    }

    private void loadServerHealth() {
        // TPS, uptime and memory are sampled once per build; the "server_health" click refreshes
        // them.
        double tps = getServerTPS();
        long uptime = getServerUptime();
        // Bytes are converted to MiB with truncating integer division; for example, 2147483648
        // bytes becomes 2048.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        // Used memory is the heap currently allocated minus the free part of it, not the maximum
        // heap.
        long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;

        ItemStack healthButton = createButton(Material.REDSTONE,
                ChatColor.RED + "Server Health",
                "server_health",
                ChatColor.GRAY + "TPS: " + ChatColor.GREEN + String.format("%.2f", tps),
                ChatColor.GRAY + "RAM: " + ChatColor.AQUA + usedMemory + "MB / " + maxMemory + "MB",
                ChatColor.GRAY + "Uptime: " + ChatColor.WHITE + formatUptime(uptime),
                "",
                ChatColor.DARK_GRAY + "Click to refresh");
        inventory.setItem(8, healthButton);
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // The action tag alone decides what a click does; an item without a tag is ignored.
        String action = getNBTTag(clicked, "action");
        System.out.println("[GUI-DEBUG] StaffHubGui - Slot: " + slot + ", Action: " + action);

        if (action == null)
            return;

        switch (action) {
            case "staff_mode_toggle" -> {
                if (staffModeManager.isStaffMode(staff.getUniqueId())) {
                    staffModeManager.disableStaffMode(staff);
                } else {
                    staffModeManager.enableStaffMode(staff);
                }
                // The toggle direction comes from the current state, and refresh is then called
                // for the staff member.
                refresh(staff);
            }
            case "player_manager" -> {
                staff.closeInventory();
                // This hub is set as the parent GUI before the player manager opens on page 0.
                allPlayersGui.setParentGUI(this);
                allPlayersGui.openPlayerManager(staff, 0);
            }
            case "random_teleport" -> {
                // The teleport happens before the view is closed.
                teleportToRandomPlayer(staff);
                staff.closeInventory();
            }
            case "active_reports" -> {
                staff.closeInventory();
                activeReportsGui.setParentGUI(this);
                activeReportsGui.openGui(staff);
            }
            case "economy_manager" -> {
                staff.closeInventory();
                economyGui.openInventory(staff);
            }
            case "server_health" -> {
                refresh(staff);
            }
        }
    }

    private void teleportToRandomPlayer(Player staff) {
        // Candidates exclude the staff member and anyone in staff mode; if none remain, only a
        // message is sent.
        List<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.equals(staff))
                .filter(p -> !staffModeManager.isStaffMode(p.getUniqueId()))
                .toList();

        if (onlinePlayers.isEmpty()) {
            staff.sendMessage(ChatColor.RED + "[Cortex Staff] No players online to teleport to!");
        } else {
            // Each remaining player is equally likely to be picked, using a new Random on every
            // call.
            Player target = onlinePlayers.get(new Random().nextInt(onlinePlayers.size()));
            staff.teleport(target.getLocation());
            staff.sendMessage(ChatColor.GREEN + "[Cortex Staff] Teleported to " + target.getName());
        }
    }

    /**
     * Bukkit.getTPS exists only on Paper-based servers; elsewhere the call fails with a linkage
     * error and the nominal 20.0 ticks per second is shown instead. The first entry of the
     * returned array is used.
     */
    private double getServerTPS() {
        try {
            // Try to get TPS from Bukkit (Paper-like)
            return Bukkit.getTPS()[0];
        } catch (Exception | LinkageError e) {
            // Fallback if not supported
            return 20.0;
        }
    }

    private long getServerUptime() {
        // Milliseconds since the JVM started.
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    /**
     * Shows the two largest units, with the smaller one taken modulo. For example, 90061000 ms
     * gives "1d 1h", 3725000 ms gives "1h 2m", and 42000 ms gives "0m 42s".
     */
    private String formatUptime(long uptimeMs) {
        long seconds = uptimeMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else {
            return minutes + "m " + (seconds % 60) + "s";
        }
    }

    /**
     * Public entry point for showing the hub, which delegates to open.
     */
    public void openHub(Player staff) {
        open(staff);
    }
}
