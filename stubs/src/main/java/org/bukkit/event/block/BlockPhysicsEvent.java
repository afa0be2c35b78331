// Stand-in for the Paper API: a block physics update.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this event takes only the block and has no HandlerList.
 */
public class BlockPhysicsEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    public BlockPhysicsEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
