// Stand-in for the Paper API: what a player sees when an inventory is open (top and bottom inventories).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The title the top inventory was created with. */
    String getTitle();
}
