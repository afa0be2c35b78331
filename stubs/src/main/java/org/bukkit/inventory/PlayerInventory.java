// Stand-in for the Paper API: a player's inventory (36 storage slots, armour, off hand).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** Boots, leggings, chestplate, helmet; empty pieces are null. */
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
