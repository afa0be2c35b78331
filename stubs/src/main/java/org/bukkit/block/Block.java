// Stand-in for the Paper API: a block in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    Biome getBiome();

    byte getLightLevel();
}
