/*
 * Base for inventory GUIs. It implements InventoryHolder by returning its inventory field, so an
 * inventory created with the GUI as holder leads back to the GUI, and clicks reach handleClick.
 * Subclasses fill the inventory field in setupInventory; open and refresh both rebuild it and then
 * show it, and openParentGUI follows the parent link or closes the view. Buttons are items
 * carrying a string action tag in the persistent data container under this plugin's namespace;
 * createButton writes the tag and getNBTTag reads it back. Text given to the item helpers uses &
 * colour codes.
 */
package io.cyrirex.cortex.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Base class of every Cortex inventory GUI.
 * Clicks are routed to {@link #handleClick} by StaffGuiListener.
 */
public abstract class BaseGUI implements InventoryHolder {

    protected final Plugin plugin;
    protected Inventory inventory;
    /**
     * Target of the back action; when it is null, going back closes the inventory.
     */
    protected BaseGUI parentGUI;

    protected BaseGUI(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds {@link #inventory} for the given player.
     */
    protected abstract void setupInventory(Player player);

    /**
     * The four-argument overload below forwards here and drops the click type, unless a subclass
     * overrides it.
     */
    public abstract void handleClick(Player player, int slot, ItemStack clicked);

    /**
     * Handles a click of the given type; a GUI whose buttons act by click type overrides this.
     */
    public void handleClick(Player player, int slot, ItemStack clicked, ClickType click) {
        handleClick(player, slot, clicked);
    }

    public void open(Player player) {
        // Opening is a plain rebuild, so a subclass keeps its state fields between opens unless it
        // resets them in setupInventory.
        refresh(player);
    }

    /**
     * Builds the inventory again, keeping the GUI's state, and shows it.
     */
    public void refresh(Player player) {
        setupInventory(player);
        // Nothing is shown when setupInventory left the inventory null.
        if (inventory != null) {
            player.openInventory(inventory);
        }
    }

    public void setParentGUI(BaseGUI parentGUI) {
        this.parentGUI = parentGUI;
    }

    public void openParentGUI(Player player) {
        if (parentGUI != null) {
            parentGUI.open(player);
        } else {
            // With no parent, the back action closes the view instead of reopening a menu.
            player.closeInventory();
        }
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * The name and every lore line go through & code translation. Lore is set only when at least
     * one line is given. The meta is written back because getItemMeta hands out a copy.
     */
    protected ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            if (lore.length > 0) {
                List<String> lines = new ArrayList<>();
                for (String line : lore) {
                    lines.add(color(line));
                }
                meta.setLore(lines);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Handlers read the action back with getNBTTag(item, "action"); for example, the back button
     * carries back.
     */
    protected ItemStack createButton(Material material, String name, String action, String... lore) {
        ItemStack item = createItem(material, name, lore);
        addNBTData(item, "action", action);
        return item;
    }

    /**
     * Only changes the meta passed in, so the caller must still apply it to an item; addNBTData
     * does that step for a whole item.
     */
    protected void addNBTTag(ItemMeta meta, String key, String value) {
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.STRING, value);
    }

    protected void addNBTData(ItemStack item, String key, String value) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            addNBTTag(meta, key, value);
            item.setItemMeta(meta);
        }
    }

    /**
     * Returns null for a null item, an item without meta, or an item without the key. The key is
     * scoped to this plugin's namespace, so tags with the same name from other plugins are not
     * read.
     */
    public String getNBTTag(ItemStack item, String key) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.STRING);
    }

    protected void addBackButton() {
        // Slot 45 is the first slot of the bottom row in a six-row, 54-slot inventory.
        addBackButton(45);
    }

    /**
     * Writes into the inventory field, so it must be called after setupInventory has created that
     * inventory.
     */
    protected void addBackButton(int slot) {
        addBackButton(inventory, slot);
    }

    protected void addBackButton(Inventory inventory, int slot) {
        inventory.setItem(slot, createButton(Material.ARROW, "&e← Back", "back", "&7Return to the previous menu"));
    }

    /**
     * Schedules the task on the main thread for the next tick; runAsync hands it to a worker
     * thread instead.
     */
    protected void runSync(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    protected void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    private String color(String text) {
        // A null text passes through unchanged.
        return text == null ? null : ChatColor.translateAlternateColorCodes('&', text);
    }
}
