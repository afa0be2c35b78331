/*
 * Opens the player-data GUI when a player in staff mode right-clicks another player while holding
 * a nether star whose display name, with colors stripped, is exactly "Player Inspector". The
 * checks run from cheapest to most specific: hand, staff mode, target type, then the held item.
 */
package io.cyrirex.cortex.listeners;

import io.cyrirex.cortex.gui.PlayerDataGui;
import io.cyrirex.cortex.staff.StaffModeManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

@Singleton
public class StaffInteractionListener implements Listener {
    private final StaffModeManager staffModeManager;
    private final PlayerDataGui playerDataGui;

    @Inject
    public StaffInteractionListener(StaffModeManager staffModeManager, PlayerDataGui playerDataGui) {
        this.staffModeManager = staffModeManager;
        this.playerDataGui = playerDataGui;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return; // Fires once for each hand; the main-hand item is checked
        }

        Player staff = event.getPlayer();
        
        if (!staffModeManager.isStaffMode(staff.getUniqueId())) {
            return;
        }

        if (event.getRightClicked() instanceof Player) {
            Player target = (Player) event.getRightClicked();
            ItemStack item = staff.getInventory().getItemInMainHand();
            
            if (item != null && item.getType() == Material.NETHER_STAR && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                // Stripping color codes lets a colored display name still match the plain text
                // below.
                String displayName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
                if (displayName.equals("Player Inspector")) {
                    // Cancelling stops the normal entity interaction from also happening.
                    event.setCancelled(true);
                    playerDataGui.openPlayerData(staff, target.getUniqueId(), target.getName());
                }
            }
        }
    }
}
