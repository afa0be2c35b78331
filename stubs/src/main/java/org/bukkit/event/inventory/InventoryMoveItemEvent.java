// Stand-in for the Paper API: an item moves between inventories (hoppers and the like).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private ItemStack itemStack;
    private boolean cancelled;

    /**
     * Unlike Bukkit's, has no destination inventory, initiator or setItem.
     */
    public InventoryMoveItemEvent(Inventory source, ItemStack itemStack) {
        this.source = source;
        this.itemStack = itemStack;
    }

    public Inventory getSource() {
        return source;
    }

    public ItemStack getItem() {
        return itemStack.clone();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
