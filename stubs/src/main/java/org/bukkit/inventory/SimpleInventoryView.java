// Stand-in for the Paper API: the server-side inventory view the stand-in server hands out (not Paper API).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class SimpleInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public SimpleInventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top instanceof SimpleInventory s ? s.getTitle() : "";
    }
}
