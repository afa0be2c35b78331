/*
 * Lets a staff member inspect one online player's inventory or ender chest in a 54-slot chest
 * screen, and clear it or copy it onto themselves. openDeepInventory records the target and view
 * in three maps keyed by the staff member's UUID and then calls open, which leads to
 * setupInventory building the screen. Every click on a tagged button lands in handleClick. The
 * toggle flips the stored view flag and refreshes. Clear and copy look the target up again and act
 * on whichever view the flag currently selects.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.util.ColorUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Deep inventory GUI for inspecting player inventories.
 */
@Singleton
public class DeepInventoryGui extends BaseGUI {
    
    // What each staff member is viewing, by the staff member's UUID
    private final Map<UUID, UUID> targetUuids = new HashMap<>();
    /**
     * The name is kept alongside the UUID so the title and messages can still show it when the
     * target is offline and Bukkit.getPlayer returns null.
     */
    private final Map<UUID, String> targetNames = new HashMap<>();
    /**
     * The view flag is read by setupInventory, handleClickearInventory and handleCopyInventory, so
     * all three act on the view the staff member is currently looking at.
     */
    private final Map<UUID, Boolean> viewingEnderChest = new HashMap<>();
    
    @Inject
    public DeepInventoryGui(Plugin plugin) {
        super(plugin);
    }
    
    /**
     * Open the deep inventory for a target player.
     */
    public void openDeepInventory(Player staff, UUID targetUuid, String targetName) {
        // All three maps must hold an entry for this staff member before open runs, because
        // setupInventory unboxes the Boolean and looks up the target UUID.
        targetUuids.put(staff.getUniqueId(), targetUuid);
        targetNames.put(staff.getUniqueId(), targetName);
        // Each call starts on the main inventory, even if this staff member last left the screen
        // on the ender chest.
        viewingEnderChest.put(staff.getUniqueId(), false);
        open(staff);
    }
    
    @Override
    protected void setupInventory(Player staff) {
        // A null result means the target is not online, and that case shows the offline screen.
        Player target = Bukkit.getPlayer(targetUuids.get(staff.getUniqueId()));
        boolean viewingEnderChest = this.viewingEnderChest.get(staff.getUniqueId());
        
        // Title reflects the current view
        String title = "Deep Inv: " + targetNames.get(staff.getUniqueId()) + (viewingEnderChest ? " (Ender Chest)" : "");
        // The 54 slots form six rows. Rows 0 to 4 mirror the target and row 5 (slots 45 to 53)
        // holds the controls.
        this.inventory = Bukkit.createInventory(this, 54, title);
        
        if (target == null) {
            // Player offline - show error
            inventory.setItem(22, createItem(Material.BARRIER, "&cPlayer is offline"));
            // An offline target gets only the barrier and a back button, with no toggle, clear or
            // copy controls.
            addBackButton();
        } else {
            // Player online - show inventory
            if (viewingEnderChest) {
                setupEnderChestView(target);
            } else {
                setupMainInventoryView(target);
            }
            
            setupControls(viewingEnderChest);
        }
    }
    
    /**
     * Setup the main inventory view with player items.
     */
    private void setupMainInventoryView(Player target) {
        // Show armor and offhand on left side
        ItemStack[] armor = target.getInventory().getArmorContents();
        // getArmorContents is ordered boots, leggings, chestplate, helmet, so index 3 goes to slot
        // 0 and the helmet appears first.
        inventory.setItem(0, armor[3] != null ? armor[3] : createItem(Material.IRON_BARS, "&7No Helmet"));
        inventory.setItem(1, armor[2] != null ? armor[2] : createItem(Material.IRON_BARS, "&7No Chestplate"));
        inventory.setItem(2, armor[1] != null ? armor[1] : createItem(Material.IRON_BARS, "&7No Leggings"));
        inventory.setItem(3, armor[0] != null ? armor[0] : createItem(Material.IRON_BARS, "&7No Boots"));
        
        ItemStack offhand = target.getInventory().getItemInOffHand();
        // The offhand is tested against AIR rather than null because an empty offhand comes back
        // as an AIR stack.
        inventory.setItem(4, offhand.getType() != Material.AIR ? offhand : createItem(Material.SHIELD, "&7No Offhand"));
        
        // Show player stats on right
        inventory.setItem(5, createItem(Material.APPLE, "&cHealth: " + (int) target.getHealth() + "/20"));
        inventory.setItem(6, createItem(Material.COOKED_BEEF, "&6Hunger: " + target.getFoodLevel() + "/20"));
        inventory.setItem(7, createItem(Material.EXPERIENCE_BOTTLE, "&aXP Level: " + target.getLevel()));
        inventory.setItem(8, createItem(Material.POTION, "&dActive Effects: " + target.getActivePotionEffects().size()));
        
        // Display main inventory (slots 9-35, excluding hotbar at slots 0-8)
        ItemStack[] contents = target.getInventory().getContents();
        // Storage indices 9 to 35 keep the same slot numbers here. A null entry leaves the slot
        // empty, and the length check guards a shorter array.
        for (int i = 9; i < 36; i++) {
            if (i < contents.length && contents[i] != null) {
                inventory.setItem(i, contents[i]);
            }
        }
        
        // Display hotbar at bottom (slots 36-44)
        for (int i = 0; i < 9; i++) {
            if (i < contents.length && contents[i] != null) {
                inventory.setItem(36 + i, contents[i]);
            }
        }
    }
    
    /**
     * Setup the ender chest view.
     */
    private void setupEnderChestView(Player target) {
        // Index i goes to slot 9+i, so up to 27 items fill rows 1 to 3. For example, contents[26]
        // lands in slot 35.
        ItemStack[] contents = target.getEnderChest().getContents();
        
        // Display ender chest contents in center area
        for (int i = 0; i < 27; i++) {
            if (i < contents.length && contents[i] != null) {
                inventory.setItem(9 + i, contents[i]);
            }
        }
        
        // Add separator
        for (int i = 0; i < 9; i++) {
            // Rows 0 and 4 hold armor, stats and hotbar in the main view, so they are covered with
            // panes here.
            inventory.setItem(i, createItem(Material.PURPLE_STAINED_GLASS_PANE, " "));
        }
        for (int i = 36; i < 45; i++) {
            inventory.setItem(i, createItem(Material.PURPLE_STAINED_GLASS_PANE, " "));
        }
    }
    
    /**
     * Setup control buttons at the bottom.
     */
    private void setupControls(boolean viewingEnderChest) {
        // The control row uses slots 45, 47, 49 and 51. Each button's action string matches a case
        // in handleClick.
        addBackButton(45);
        
        // Toggle between main inventory and ender chest
        inventory.setItem(47, createButton(
            Material.ENDER_CHEST,
            viewingEnderChest ? "&eView Main Inventory" : "&dView Ender Chest",
            "toggle_view",
            "&7Switch between inventory views"
        ));
        
        // Clear inventory button
        inventory.setItem(49, createButton(
            Material.REDSTONE_BLOCK,
            "&c&lClear Inventory",
            "clear_inventory",
            "&7Click to clear current view",
            "&4Warning: Irreversible!"
        ));
        
        // Copy inventory button
        inventory.setItem(51, createButton(
            Material.CHEST,
            "&bCopy to Self",
            "copy_inventory",
            "&7Overwrite your inventory",
            "&7with target's items"
        ));
    }
    
    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Only items carrying an "action" tag do anything, so mirrored player items are ignored.
        String action = getNBTTag(clicked, "action");
        
        if (action == null) {
            return; // Ignore clicks on items without an action
        }
        
        switch (action) {
            case "toggle_view" -> {
                // The view flag is flipped and refresh rebuilds the screen, so the next
                // setupInventory draws the other view.
                viewingEnderChest.put(staff.getUniqueId(), !viewingEnderChest.get(staff.getUniqueId()));
                refresh(staff);
            }
            case "clear_inventory" -> {
                handleClearInventory(staff);
            }
            case "copy_inventory" -> {
                handleCopyInventory(staff);
            }
        }
    }
    
    private void handleClearInventory(Player staff) {
        Player target = Bukkit.getPlayer(targetUuids.get(staff.getUniqueId()));
        String targetName = targetNames.get(staff.getUniqueId());
        if (target == null) {
            staff.sendMessage(ColorUtil.error("Player is offline!"));
            return;
        }
        
        // Clearing follows the current view flag, so only the contents on screen are wiped. The
        // screen is then rebuilt to show the now-empty view.
        if (viewingEnderChest.get(staff.getUniqueId())) {
            target.getEnderChest().clear();
            staff.sendMessage(ColorUtil.success("Cleared " + targetName + "'s Ender Chest."));
        } else {
            target.getInventory().clear();
            staff.sendMessage(ColorUtil.success("Cleared " + targetName + "'s Inventory."));
        }
        // Refresh view
        refresh(staff);
    }
    
    private void handleCopyInventory(Player staff) {
        Player target = Bukkit.getPlayer(targetUuids.get(staff.getUniqueId()));
        if (target == null) {
            staff.sendMessage(ColorUtil.error("Player is offline!"));
            return;
        }
        
        if (viewingEnderChest.get(staff.getUniqueId())) {
            // Copying overwrites the staff member's own inventory. No refresh is needed because
            // the target is unchanged.
            staff.getInventory().setContents(target.getEnderChest().getContents());
            staff.sendMessage(ColorUtil.success("Copied Ender Chest to your inventory."));
        } else {
            staff.getInventory().setContents(target.getInventory().getContents());
            // In the main view the armor is applied after setContents, so the target's armor ends
            // up on the staff member too.
            staff.getInventory().setArmorContents(target.getInventory().getArmorContents());
            staff.sendMessage(ColorUtil.success("Copied Inventory to your inventory."));
        }
    }
}
