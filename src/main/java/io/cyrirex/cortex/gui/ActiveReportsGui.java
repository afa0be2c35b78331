/*
 * Shows staff a 54-slot chest of player reports, either active ones or all of them, optionally
 * narrowed to one reported player. The singleton keeps per-staff view state in two concurrent maps
 * keyed by the staff member's UUID: an optional target filter and a show-all toggle. openGui and
 * openPlayerReportsGui set that state before calling open, and setupInventory reads it to choose
 * the title, the filter button and which ReportService query to run. Results arrive on a future
 * and are written into the report slots; clicks either open ReportManageGui for the chosen report
 * or flip the toggle and refresh.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.reports.ReportService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * GUI for viewing and managing player reports.
 * 
 * Displays list of reports with status indicators.
 * Click to manage individual report.
 */
@Singleton
public class ActiveReportsGui extends BaseGUI {
    
    private final ReportManageGui reportManageGui;
    private final ReportService reportService;
    /**
     * Renders month/day and 24-hour time, with no year.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
    /**
     * Maps staff UUID to the reported player's UUID; no entry means no target filter.
     */
    private final java.util.Map<java.util.UUID, java.util.UUID> filterContext = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps staff UUID to the show-all flag; no entry reads as false, meaning active reports only.
     */
    private final java.util.Map<java.util.UUID, Boolean> showAllContext = new java.util.concurrent.ConcurrentHashMap<>(); // Track toggle state
    
    @Inject
    public ActiveReportsGui(Plugin plugin, ReportService reportService, ReportManageGui reportManageGui) {
        super(plugin);
        this.reportService = reportService;
        this.reportManageGui = reportManageGui;
    }
    
    @Override
    protected void setupInventory(Player staff) {
        // Check for target filter
        java.util.UUID targetUuid = filterContext.get(staff.getUniqueId());
        boolean showAll = showAllContext.getOrDefault(staff.getUniqueId(), false);
        
        String title;
        if (targetUuid != null) {
             title = ChatColor.DARK_RED + "Reports: " + getPlayerName(targetUuid.toString());
        } else {
             title = ChatColor.DARK_RED + "[Cortex] " + (showAll ? "All Reports" : "Active Reports");
        }
        
        // Six rows of nine: slots 0-44 hold reports and the bottom row 45-53 holds controls, such
        // as the filter button at 50.
        inventory = Bukkit.createInventory(this, 54, title);
        
        // Back button
        addBackButton();

        // Filter toggle button
        Material filterIcon = showAll ? Material.CLOCK : Material.COMPASS;
        String filterName = showAll ? "Showing: ALL Reports" : "Showing: ACTIVE Reports";
        // handleClick compares the action string toggle_filter to switch the view.
        ItemStack filterButton = createButton(filterIcon, 
            ChatColor.GOLD + filterName, 
            "toggle_filter", 
            ChatColor.GRAY + "Click to switch view", 
            ChatColor.GRAY + "Current: " + (showAll ? "History (All)" : "Active Only"));
        
        inventory.setItem(50, filterButton); // Bottom row
        
        // Load reports async
        loadReportsAsync(staff, targetUuid, showAll);
    }
    
    private void loadReportsAsync(Player staff, java.util.UUID targetUuid, boolean showAll) {
        // Captures the inventory built by this setup so the later callback writes into it even if
        // the shared inventory field has since been replaced by another setup.
        org.bukkit.inventory.Inventory inv = inventory;
        runAsync(() -> {
            java.util.concurrent.CompletableFuture<java.util.List<java.util.Map<String, Object>>> future;
            
            if (targetUuid != null) {
                // The ternary ties only its last branch to thenApply: with show-all the target's
                // full history comes from getReportsByTarget, otherwise active reports are fetched
                // and filtered here to those whose target_uuid equals the target.
                future = showAll ? reportService.getReportsByTarget(targetUuid) : reportService.getActiveReports()
                        .thenApply(reports -> reports.stream().filter(r -> targetUuid.equals(r.get("target_uuid"))).toList());
            } else if (showAll) {
                future = reportService.getAllReports();
            } else {
                future = reportService.getActiveReports();
            }
                    
            future.thenAccept(reports -> {
                // The slot writes are handed to runSync rather than done directly in the future's
                // callback.
                runSync(() -> displayReports(inv, reports));
            });
        });
    }
    
    private void displayReports(org.bukkit.inventory.Inventory inventory, java.util.List<java.util.Map<String, Object>> reports) {
        // The placeholder goes in slot 22, the centre of the report area.
        if (reports.isEmpty()) {
            ItemStack noReports = createItem(
                Material.GREEN_WOOL,
                ChatColor.GREEN + "No Reports Found",
                ChatColor.GRAY + "Try changing filters!"
            );
            inventory.setItem(22, noReports);
            return;
        }
        
        int slot = 0;
        for (java.util.Map<String, Object> report : reports) {
            // At most 45 reports are shown; any beyond that are not displayed, as there is no
            // paging.
            if (slot >= 45) break; // Leave room for navigation
            
            // The casts require the map to hold id and created_at as Long and both UUID columns as
            // UUID objects; created_at is epoch milliseconds.
            long id = (Long)report.get("id");
            java.util.UUID reporterUuid = (java.util.UUID)report.get("reporter_uuid");
            java.util.UUID targetUuid = (java.util.UUID)report.get("target_uuid");
            String description = (String)report.get("description");
            String reasonCategory = (String)report.get("reason_category");
            String status = (String)report.get("status");
            Long createdAtMillis = (Long)report.get("created_at");
            
            String reporterName = getPlayerName(reporterUuid.toString());
            String targetName = getPlayerName(targetUuid.toString());
            // Use description if available, otherwise category
            String displayReason = (description != null && !description.isEmpty()) ? description : reasonCategory;
            
            Timestamp timestamp = new Timestamp(createdAtMillis);
            
            ItemStack reportItem = createReportButton(id, reporterName, targetName, displayReason, status, timestamp);
            
            inventory.setItem(slot++, reportItem);
        }
    }
    
    /**
     * Create button for a report.
     */
    private ItemStack createReportButton(long id, String reporter, String target, 
                                        String reason, String status, Timestamp timestamp) {
        // Only OPEN gets red wool; every other status, including RESOLVED and DISMISSED, shows
        // yellow.
        Material material = "OPEN".equals(status) ? Material.RED_WOOL : Material.YELLOW_WOOL;
        
        java.util.List<String> lore = new java.util.ArrayList<>();
        lore.add(ChatColor.GRAY + "Reporter: " + ChatColor.WHITE + reporter);
        lore.add(ChatColor.GRAY + "Target: " + ChatColor.RED + target);
        lore.add(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + reason);
        lore.add(ChatColor.GRAY + "Status: " + getStatusColor(status) + status);
        lore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + dateFormat.format(timestamp));
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to manage");
        
        ItemStack button = createButton(
            material,
            ChatColor.RED + "Report #" + id,
            "view_report",
            lore.toArray(new String[0])
        );
        
        // Bukkit hands out a copy of the meta, so the report id is added to that copy and set back
        // on the item; handleClick reads this report_id tag.
        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            addNBTTag(meta, "report_id", String.valueOf(id));
            button.setItemMeta(meta);
        }
        
        return button;
    }
    
    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        String action = getNBTTag(clicked, "action");
        if (action == null) return;
        
        if ("view_report".equals(action)) {
            String reportIdStr = getNBTTag(clicked, "report_id");
            if (reportIdStr != null) {
                 // The tag was written with String.valueOf from a long, so parsing recovers the
                 // same id.
                 long reportId = Long.parseLong(reportIdStr);
                 staff.closeInventory();
                 reportManageGui.openGui(staff, reportId);
            }
        } else if ("toggle_filter".equals(action)) {
            boolean current = showAllContext.getOrDefault(staff.getUniqueId(), false);
            // The flag is stored before refresh so that the rebuilt view reads the new state.
            showAllContext.put(staff.getUniqueId(), !current);
            refresh(staff); // Refresh GUI
        }
    }
    
    /**
     * Get color for status.
     */
    private ChatColor getStatusColor(String status) {
        // Any status not listed, such as a custom one, falls back to white.
        return switch (status) {
            case "OPEN" -> ChatColor.RED;
            case "INVESTIGATING" -> ChatColor.YELLOW;
            case "RESOLVED" -> ChatColor.GREEN;
            case "DISMISSED" -> ChatColor.DARK_GRAY;
            default -> ChatColor.WHITE;
        };
    }
    
    /**
     * Get player name from UUID.
     */
    private String getPlayerName(String uuid) {
        try {
            // A malformed UUID string throws inside the try and yields Unknown, as does a player
            // the server has no name for.
            org.bukkit.OfflinePlayer player = Bukkit.getOfflinePlayer(java.util.UUID.fromString(uuid));
            return player.getName() != null ? player.getName() : "Unknown";
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    /**
     * Open GUI without a target filter.
     */
    public void openGui(Player staff) {
        // Clear filter context for general access
        filterContext.remove(staff.getUniqueId());
        // Default to showing active reports
        showAllContext.remove(staff.getUniqueId());
        open(staff);
    }
    
    /**
     * Open GUI filtered by target UUID.
     */
    public void openPlayerReportsGui(Player staff, java.util.UUID targetUuid, String targetName) {
        filterContext.put(staff.getUniqueId(), targetUuid);
        // A targeted view starts on that player's full history; toggling switches it to that
        // player's active reports only.
        showAllContext.put(staff.getUniqueId(), true); // Default to HISTORY when targeting player
        open(staff);
    }
}
