// Stand-in for the Paper API: the server-side player inventory the stand-in server creates (not Paper API).
// Slots: 0-8 hotbar, 9-35 main, 36-39 boots/leggings/chestplate/helmet, 40 off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

import java.util.Arrays;

public class SimplePlayerInventory extends SimpleInventory implements PlayerInventory {
    private static final int ARMOR_START = 36;
    private static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldItemSlot;

    public SimplePlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    protected int getStorageSize() {
        return ARMOR_START;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, ARMOR_START, ARMOR_START + 4);
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] armor) {
        if (armor.length > 4) {
            throw new IllegalArgumentException("Invalid armor contents (" + armor.length + "); expected 4 or less");
        }
        for (int i = 0; i < 4; i++) {
            setItem(ARMOR_START + i, i < armor.length ? armor[i] : null);
        }
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }
}
