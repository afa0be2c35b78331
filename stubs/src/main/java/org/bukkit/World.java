// Stand-in for the Paper API: a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import java.util.Collection;

public interface World {
    String getName();

    Collection<Player> getNearbyPlayers(Location location, double radius);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Chunk getChunkAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    Item dropItemNaturally(Location location, ItemStack item);
}
