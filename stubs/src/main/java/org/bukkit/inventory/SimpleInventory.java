// Stand-in for the Paper API: the server-side chest-like inventory the stand-in server creates (not Paper API).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;

import java.util.Arrays;
import java.util.HashMap;

public class SimpleInventory implements Inventory {
    private static final int MAX_STACK = 64;

    private final InventoryHolder holder;
    private final String title;
    private final Component titleComponent;
    protected final ItemStack[] items;
    private Location location;

    /** For Bukkit.createInventory(holder, size, String) and ender chests; getTitle() returns exactly this title. */
    public SimpleInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.titleComponent = LegacyComponentSerializer.legacySection().deserialize(title);
    }

    /** For Bukkit.createInventory(holder, size, Component). */
    public SimpleInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = LegacyComponentSerializer.legacySection().serialize(title);
        this.titleComponent = title;
    }

    public String getTitle() {
        return title;
    }

    public Component title() {
        return titleComponent;
    }

    /** Sets where the inventory is (a block's or entity's location). */
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** Slots addItem and firstEmpty look at (0 to this, exclusive). */
    protected int getStorageSize() {
        return items.length;
    }

    private static ItemStack normalize(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = normalize(item);
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = normalize(toAdd[i]);
            if (item == null) {
                continue;
            }
            int remaining = item.getAmount();
            // Items with durability stack to 1 and all others to 64, while Paper uses each
            // material's own limit, such as 16 for ender pearls or 1 for cake.
            int max = item.getType().getMaxDurability() > 0 ? 1 : MAX_STACK;
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                ItemStack existing = items[slot];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int moved = Math.min(max - existing.getAmount(), remaining);
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, remaining));
                    items[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected "
                    + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = i < contents.length ? normalize(contents[i]) : null;
        }
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < getStorageSize(); i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
