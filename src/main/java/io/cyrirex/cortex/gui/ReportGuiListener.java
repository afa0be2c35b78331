/*
 * Routes inventory clicks for three report screens, telling them apart by view title: the
 * active-reports list, the management screen for one report, and the reason picker used when
 * filing a report. Report IDs are parsed back out of item display names or the title. The target's
 * UUID and name come from the lore of a marker item in slot 26 of the reason screen. Clicks on
 * matched screens are cancelled, custom reasons are collected through ChatInputListener, and
 * teleports look up the report asynchronously before moving the staff member on the main thread.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.listeners.ChatInputListener;
import io.cyrirex.cortex.reports.ReportService;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Central listener for Report System GUIs
 * Handles all InventoryClickEvents and routes them to appropriate GUI classes
 */
@Singleton
public class ReportGuiListener implements Listener {

    private final ActiveReportsGui activeReportsGui;
    private final ReportManageGui reportManageGui;
    private final ReportService reportService;
    private final ReportReasonGui reportReasonGui;
    private final ChatInputListener chatInputListener;

    @Inject
    public ReportGuiListener(ActiveReportsGui activeReportsGui, 
                            ReportManageGui reportManageGui,
                            ReportService reportService,
                            ReportReasonGui reportReasonGui,
                            ChatInputListener chatInputListener) {
        this.activeReportsGui = activeReportsGui;
        this.reportManageGui = reportManageGui;
        this.reportService = reportService;
        this.reportReasonGui = reportReasonGui;
        this.chatInputListener = chatInputListener;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        ItemStack clicked = event.getCurrentItem();

        // Empty slots return before any title check, so those clicks are not cancelled.
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Handle ActiveReportsGui - must match title exactly
        if (title.equals(ChatColor.DARK_RED + "[Cortex] Active Reports")) {
            event.setCancelled(true);
            
            // Check if clicked item is a report (has report ID in name)
            String displayName = clicked.getItemMeta().getDisplayName();
            // Only red "Report #" items open the management screen; other items are just blocked.
            if (displayName.startsWith(ChatColor.RED + "Report #")) {
                try {
                    // Extract report ID from display name: "Report #123"
                    String idStr = ChatColor.stripColor(displayName).replace("Report #", "");
                    long reportId = Long.parseLong(idStr);
                    // Closes the list before opening the management screen.
                    player.closeInventory();
                    reportManageGui.openGui(player, reportId);
                } catch (NumberFormatException e) {
                    // Failed to parse, log error
                    System.err.println("[CORTEX] Failed to parse report ID from display name: " + displayName);
                    e.printStackTrace();
                    player.sendMessage(ChatColor.RED + "Error parsing report ID");
                }
            }
            return;
        }

        // Handle ReportManageGui - Extract report ID from title
        if (title.startsWith(ChatColor.DARK_PURPLE + "Manage Report #")) {
            event.setCancelled(true);
            
            // Extract report ID from title: "Manage Report #123"
            String idStr = ChatColor.stripColor(title).replace("Manage Report #", "");
            
            // A title of "Manage Report #42" gives 42; text that does not parse stops the click
            // here.
            long reportId;
            try {
                reportId = Long.parseLong(idStr);
            } catch (NumberFormatException e) {
                System.err.println("[CORTEX] Failed to parse report ID from title: " + title);
                e.printStackTrace();
                player.sendMessage(ChatColor.RED + "Error parsing report ID");
                return;
            }
            
            // Clicks in the player's own inventory get -1, so they fall through to the default
            // case.
            int slot = event.getInventory().equals(event.getClickedInventory()) ? event.getSlot() : -1;
            
            // Fixed slots: 19, 21 and 23 set a status, and 25 teleports to the target.
            switch (slot) {
                case 19: // Mark Investigating
                    reportManageGui.handleAction(player, reportId, "INVESTIGATING");
                    break;
                case 21: // Resolve
                    reportManageGui.handleAction(player, reportId, "RESOLVED");
                    break;
                case 23: // Dismiss
                    reportManageGui.handleAction(player, reportId, "DISMISSED");
                    break;
                case 25: // Teleport to Target
                    teleportToTarget(player, reportId);
                    break;
                default:
                    // Other slots (like info items) - do nothing
                    break;
            }
            return;
        }

        // Handle ReportReasonGui - Extract target UUID and name from marker item
        if (title.startsWith(ChatColor.DARK_RED + "Report Player:")) {
            event.setCancelled(true);
            if (!event.getInventory().equals(event.getClickedInventory()) || event.getSlot() == 26) {
                return; // Only the reason buttons file a report, not the marker or the player's own items
            }
            
            // Extract target UUID and name from marker item in slot 26
            ItemStack marker = event.getInventory().getItem(26);
            if (marker == null || !marker.hasItemMeta() || !marker.getItemMeta().hasLore()) {
                player.sendMessage(ChatColor.RED + "Error: Invalid report GUI");
                return;
            }
            
            String targetUuidStr = marker.getItemMeta().getLore().get(0);
            String targetName = marker.getItemMeta().getLore().get(1);
            
            // Get clicked reason category
            String displayName = clicked.getItemMeta().getDisplayName();
            
            // Check if it's the "Other (Custom)" option - request chat input
            if (displayName.contains("Other (Custom")) {
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Type your custom reason in chat:");
                player.sendMessage(ChatColor.GRAY + "(or type 'cancel' to abort)");
                
                // Request input from chat
                chatInputListener.requestInput(player, (message) -> {
                    if (message.equalsIgnoreCase("cancel")) {
                        player.sendMessage(ChatColor.RED + "Report cancelled.");
                    } else {
                        reportReasonGui.handleReasonClick(player, targetUuidStr, targetName, message);
                    }
                });
                return;
            }
            
            // Normal reason category - extract reason from display name
            String reason = ChatColor.stripColor(displayName);
            player.closeInventory();
            reportReasonGui.handleReasonClick(player, targetUuidStr, targetName, reason);
            return;
        }
    }

    /**
     * Teleport staff to the reported target player
     */
    private void teleportToTarget(Player staff, long reportId) {
        // A report lacking "target_uuid" becomes the string "null", which fails UUID parsing and
        // gives the invalid-UUID message.
        reportService.getReportById(reportId).thenAccept(report -> {
            if (report == null) {
                staff.sendMessage(ChatColor.RED + "Report not found");
                return;
            }
            
            String targetUuidStr = String.valueOf(report.get("target_uuid"));
            UUID targetUuid;
            try {
                targetUuid = UUID.fromString(targetUuidStr);
            } catch (IllegalArgumentException e) {
                staff.sendMessage(ChatColor.RED + "Invalid target UUID");
                return;
            }
            
            // A null result and an offline player are both reported as offline.
            Player target = Bukkit.getPlayer(targetUuid);
            if (target == null || !target.isOnline()) {
                staff.sendMessage(ChatColor.RED + "Target player is offline");
                return;
            }
            
            // The teleport runs as a scheduled task for the plugin registered as "Cortex", and the
            // inventory is closed after the move.
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Cortex"), () -> {
                staff.teleport(target.getLocation());
                staff.sendMessage(ChatColor.GREEN + "Teleported to " + target.getName());
                staff.closeInventory();
            });
        });
    }
}
