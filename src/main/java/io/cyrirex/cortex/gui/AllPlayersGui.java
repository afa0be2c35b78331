/*
 * Lists players as clickable heads across numbered pages: page 0 holds online players, built at
 * once, and page 1 onward holds offline players fetched from PlayerRepository in blocks of 45.
 * openPlayerManager rebuilds the 54-slot inventory, fills or schedules the head slots, adds
 * previous, back and next buttons in the bottom row, and opens it for the staff member. Every head
 * carries action, player_uuid and player_name tags, and each page button a target_page tag;
 * handleClick reads these to open PlayerDataGui or jump to another page.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.player.PlayerRepository;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * GUI for managing all players (online and offline).
 * 
 * Displays all online and offline players that have joined the server.
 * Online players are shown first with heads and ping info.
 * Offline players are shown with offline player heads and last seen time.
 */
@Singleton
public class AllPlayersGui extends BaseGUI {
    
    private final PlayerRepository playerRepository;
    private final PlayerDataGui playerDataGui;
    /**
     * Set by each openPlayerManager call; it is a single field on the instance, not kept per staff
     * member.
     */
    private int currentPage = 0;
    
    @Inject
    public AllPlayersGui(Plugin plugin, PlayerRepository playerRepository, PlayerDataGui playerDataGui) {
        super(plugin);
        this.playerRepository = playerRepository;
        this.playerDataGui = playerDataGui;
    }
    
    @Override
    protected void setupInventory(Player staff) {
        // Always starts on the online page, and openPlayerManager opens the inventory as well as
        // building it.
        openPlayerManager(staff, 0);
    }
    
    /**
     * Open GUI for a specific page.
     * 
     * @param staff Staff member viewing
     * @param page Page number (0 = online, 1+ = offline)
     */
    public void openPlayerManager(Player staff, int page) {
        this.currentPage = page;
        
        // Create new inventory with specific title
        inventory = Bukkit.createInventory(this, 54, ChatColor.BLUE + "Player Manager " + ChatColor.GRAY + "(Page " + (page + 1) + ")");
        
        // Page 0 is filled synchronously; an offline page is opened while still empty and its
        // heads appear once the repository query returns.
        if (page == 0) {
            // Page 0: Online Players
            loadOnlinePlayers(staff);
        } else {
            // Page 1+: Offline Players
            loadOfflinePlayers(staff, page);
        }
        
        // Previous Page Button (Slot 46)
        if (page > 0) {
            // Shown only from page 1 on and pointing at page - 1, so page 1 leads back to the
            // online list.
            ItemStack prevButton = createButton(Material.ARROW, ChatColor.YELLOW + "← Previous Page", "page_prev");
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                addNBTTag(prevMeta, "target_page", String.valueOf(page - 1));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(46, prevButton);
        }
        
        // Back button
        addBackButton();
        
        // Next Page Button (Slot 53)
        ItemStack nextButton = createButton(Material.ARROW, ChatColor.YELLOW + "Next Page →", "page_next");
        // The next button is always added, even when no players remain; such a page then shows the
        // No More Players marker.
        ItemMeta nextMeta = nextButton.getItemMeta();
        if (nextMeta != null) {
            addNBTTag(nextMeta, "target_page", String.valueOf(page + 1));
            nextButton.setItemMeta(nextMeta);
        }
        inventory.setItem(53, nextButton);
        
        // Open inventory for player
        staff.openInventory(inventory);
    }

    private void loadOnlinePlayers(Player staff) {
        // Only the first 45 online players fit; the rest appear on no page, because page 1 starts
        // the offline list.
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        
        int slot = 0;
        for (Player player : onlinePlayers) {
            if (slot >= 45) break; // Leave space for navigation (45-53)
            
            // Create player head item
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            // The cast holds because the meta of a PLAYER_HEAD stack is a SkullMeta.
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(player);
            meta.setDisplayName(ChatColor.GREEN + "● " + ChatColor.GOLD + player.getName());
            
            // Add lore with key information
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.GREEN + "ONLINE");
            lore.add(ChatColor.GRAY + "Ping: " + ChatColor.WHITE + player.getPing() + "ms");
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click to view player data");
            meta.setLore(lore);
            
            // Add NBT tags for click handling
            addNBTTag(meta, "action", "view_player");
            addNBTTag(meta, "player_uuid", player.getUniqueId().toString());
            addNBTTag(meta, "player_name", player.getName());
            
            head.setItemMeta(meta);
            inventory.setItem(slot++, head);
        }
        
        // Show message if no players online (unlikely!)
        if (onlinePlayers.isEmpty()) {
            inventory.setItem(22, createItem(
                Material.BARRIER,
                ChatColor.RED + "No Online Players"
            ));
        }
    }
    
    private void loadOfflinePlayers(Player staff, int page) {
        // Calculate offset
        int offset = (page - 1) * 45;
        int limit = 45;
        // Captured before going async so the results land in this page's inventory even if a later
        // call has replaced the field.
        Inventory inv = inventory;
        
        runAsync(() -> {
            List<PlayerRepository.PlayerData> offlinePlayers = playerRepository.getOfflinePlayers(limit, offset);
            
            runSync(() -> {
                int slot = 0;
                for (PlayerRepository.PlayerData record : offlinePlayers) {
                    // Keeps heads out of the control row if more than 45 records come back.
                    if (slot >= 45) break;
                    
                    // Get OfflinePlayer reference
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(record.uuid);
                    
                    // Create player head item
                    ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                    SkullMeta meta = (SkullMeta) head.getItemMeta();
                    meta.setOwningPlayer(offlinePlayer);
                    meta.setDisplayName(ChatColor.GRAY + "○ " + ChatColor.GOLD + record.name);
                    
                    // Add lore with offline info
                    List<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Status: " + ChatColor.RED + "OFFLINE");
                    lore.add(ChatColor.GRAY + "Last Seen: " + ChatColor.WHITE + formatTimestamp(record.lastSeen));
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Click to view player data");
                    meta.setLore(lore);
                    
                    // Add NBT tags
                    addNBTTag(meta, "action", "view_player");
                    addNBTTag(meta, "player_uuid", record.uuid.toString());
                    addNBTTag(meta, "player_name", record.name);
                    
                    head.setItemMeta(meta);
                    inv.setItem(slot++, head);
                }
                
                // An empty result, such as a page past the last offline player, puts a barrier in
                // the centre slot.
                if (offlinePlayers.isEmpty()) {
                    inv.setItem(22, createItem(
                        Material.BARRIER,
                        ChatColor.RED + "No More Players"
                    ));
                }
            });
        });
    }
    
    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Debug: Log slot clicked
        System.out.println("[GUI-DEBUG] AllPlayersGui - Slot: " + slot + ", Action: " + getNBTTag(clicked, "action"));

        String action = getNBTTag(clicked, "action");
        if (action == null) return;
        
        switch (action) {
            case "view_player":
                String uuidStr = getNBTTag(clicked, "player_uuid");
                String name = getNBTTag(clicked, "player_name");
                // Both tags are needed; a head missing either one does nothing when clicked.
                if (uuidStr != null && name != null) {
                    staff.closeInventory();
                    // Set parent to THIS (AllPlayersGui) specifically, ignoring any history
                    playerDataGui.setParentGUI(this); 
                    playerDataGui.openPlayerData(staff, UUID.fromString(uuidStr), name);
                }
                break;
                
            case "page_prev":
            // Both buttons share one branch because each carries the page number it leads to.
            case "page_next":
                String pageStr = getNBTTag(clicked, "target_page");
                if (pageStr != null) {
                    // The whole inventory is rebuilt and reopened for the new page.
                    openPlayerManager(staff, Integer.parseInt(pageStr));
                }
                break;
        }
    }

    
    /**
     * Format timestamp to readable string.
     */
    private String formatTimestamp(Timestamp timestamp) {
        if (timestamp == null) return "Unknown";
        // Each unit is truncated: 90 minutes gives minutes 90, hours 1, days 0 and so "1h ago",
        // while 2 days 5 hours shows "2d ago".
        long diff = System.currentTimeMillis() - timestamp.getTime();
        long minutes = diff / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) return days + "d ago";
        if (hours > 0) return hours + "h ago";
        if (minutes > 0) return minutes + "m ago";
        // Reached for anything under a minute, and also for a timestamp in the future, where every
        // count is zero or negative.
        return "Just now";
    }
}
