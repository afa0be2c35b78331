/*
 * Lists the online players as heads, with ping, in a 54-slot screen, then hands a clicked head
 * over to PlayerDataGui. loadOnlinePlayers stores each player's UUID and name as tags on the head,
 * and handleClick reads them back to open that player's data with this screen set as its parent.
 */
package io.cyrirex.cortex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * GUI for listing Online Players.
 */
@Singleton
public class OnlinePlayersGui extends BaseGUI {
    
    /**
     * This injected screen is reused for every head clicked, and its parent is set to this screen
     * before each open.
     */
    private final PlayerDataGui playerDataGui;
    
    @Inject
    public OnlinePlayersGui(Plugin plugin, PlayerDataGui playerDataGui) {
        super(plugin);
        this.playerDataGui = playerDataGui;
    }
    
    @Override
    protected void setupInventory(Player staff) {
        this.inventory = Bukkit.createInventory(this, 54, ChatColor.BLUE + "Online Players");
        
        addBackButton();
        
        // Load items (synchronously since player list is already in memory)
        loadOnlinePlayers();
    }
    
    /**
     * Populate the inventory with online players.
     */
    private void loadOnlinePlayers() {
        // The slot counter doubles as a count of heads placed, which the empty check below relies
        // on.
        int slot = 0;
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Only the first 45 players get heads (slots 0 to 44). Anyone further in the online
            // list is not shown.
            if (slot >= 45) break; // Leave room for controls
            
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(onlinePlayer);
            meta.setDisplayName(ChatColor.GOLD + onlinePlayer.getName());
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.GREEN + "●  ONLINE");
            lore.add(ChatColor.GRAY + "Ping: " + ChatColor.WHITE + onlinePlayer.getPing() + "ms");
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click to view player data");
            meta.setLore(lore);
            
            // Store UUID and Name in NBT for click handling
            addNBTTag(meta, "action", "view_player");
            // The UUID is stored as text and parsed back with UUID.fromString in handleClick, so
            // the two must stay a matching round trip.
            addNBTTag(meta, "player_uuid", onlinePlayer.getUniqueId().toString());
            addNBTTag(meta, "player_name", onlinePlayer.getName());
            
            head.setItemMeta(meta);
            inventory.setItem(slot++, head);
        }
        
        // A slot count still at 0 means the loop placed no heads.
        if (slot == 0) {
            // Show "no players" message
            inventory.setItem(22, createItem(Material.BARRIER,
                ChatColor.RED + "No Online Players",
                ChatColor.GRAY + "The server is empty!"));
        }
    }
    
    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        String action = getNBTTag(clicked, "action");
        System.out.println("[GUI-DEBUG] OnlinePlayersGui - Slot: " + slot + ", Action: " + action);
        
        if (action != null && "view_player".equals(action)) {
            String uuidStr = getNBTTag(clicked, "player_uuid");
            String name = getNBTTag(clicked, "player_name");
            if (uuidStr != null && name != null) {
                // The current screen is closed before PlayerDataGui is given this screen as its
                // parent and opened.
                staff.closeInventory();
                
                // Open PlayerDataGui
                playerDataGui.setParentGUI(this);
                playerDataGui.openPlayerData(staff, UUID.fromString(uuidStr), name);
            }
        }
    }
}
