// Stand-in for the Paper API: an inventory.
package org.bukkit.inventory;

import org.bukkit.Location;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The item in the slot, or null when the slot is empty. */
    ItemStack getItem(int index);

    /** Puts the item in the slot; null (or air) empties it. */
    void setItem(int index, ItemStack item);

    /** Adds the items, filling partial stacks first; returns what did not fit, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    /** The first empty slot, or -1. */
    int firstEmpty();

    InventoryHolder getHolder();

    /** Where the inventory is in the world, or null. */
    Location getLocation();
}
