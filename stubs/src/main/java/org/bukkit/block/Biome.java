// Stand-in for the Paper API: biomes.
package org.bukkit.block;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, TAIGA, SWAMP, JUNGLE, SAVANNA, BADLANDS, THE_VOID
}
