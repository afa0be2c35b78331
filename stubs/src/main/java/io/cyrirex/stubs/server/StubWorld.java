// Stand-in for the Paper server: the world "world" (blocks with types, entities, chunks, spawn).
package io.cyrirex.stubs.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubWorld implements World {
    /** Ground level: blocks below it are stone, above it air, unless set. */
    static final int GROUND = 64;

    private final String name;
    private final StubServer server;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        // The spawn is fixed at the centre of block 0,0 on the ground level. It is not the world's
        // stored spawn point, which Paper returns.
        return new Location(this, 0.5, GROUND, 0.5);
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StubBlock(x, y, z);
    }

    /** Sets the type of the block at x y z. */
    public void setType(int x, int y, int z, Material type) {
        blocks.put(key(x, y, z), type);
    }

    Material typeAt(int x, int y, int z) {
        Material set = blocks.get(key(x, y, z));
        if (set != null) {
            return set;
        }
        return y < GROUND ? Material.STONE : Material.AIR;
    }

    /** Every entity in the world: online players first, then the others (mobs, dropped items). */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                all.add(p);
            }
        }
        all.addAll(entities);
        return all;
    }

    void addEntity(Entity entity) {
        entities.add(entity);
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        List<Player> found = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this && p.getLocation().distanceSquared(location) <= radius * radius) {
                found.add(p);
            }
        }
        return found;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous chunk load!");
        }
        return new StubChunk(x, z);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item is dropped exactly at the given location, unlike Bukkit, which adds a random
        // offset to where it lands.
        StubEntity.DroppedItem dropped = new StubEntity.DroppedItem(location.clone(), item.clone());
        addEntity(dropped);
        return dropped;
    }

    /** A block position; equal when world and coordinates are. */
    final class StubBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        StubBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return typeAt(x, y, z);
        }

        @Override
        public World getWorld() {
            return StubWorld.this;
        }

        @Override
        public Location getLocation() {
            return new Location(StubWorld.this, x, y, z);
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Biome getBiome() {
            // Every block reports the plains biome in this stub, whereas Paper returns the biome
            // actually stored at that position.
            return Biome.PLAINS;
        }

        @Override
        public byte getLightLevel() {
            // Light here depends only on the block's type: air is 15 and anything else is 0. Paper
            // instead works out the level from sky light and nearby light sources.
            return (byte) (getType() == Material.AIR ? 15 : 0);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StubBlock b && b.getWorld() == getWorld() && b.x == x && b.y == y && b.z == z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, x, y, z);
        }

        @Override
        public String toString() {
            return "Block{" + name + "," + x + "," + y + "," + z + "," + getType() + "}";
        }
    }

    /** A 16x16 column of the world. */
    final class StubChunk implements Chunk {
        private final int x;
        private final int z;

        StubChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Entity[] getEntities() {
            List<Entity> found = new ArrayList<>();
            for (Entity e : StubWorld.this.getEntities()) {
                Location l = e.getLocation();
                if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) {
                    found.add(e);
                }
            }
            return found.toArray(new Entity[0]);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StubChunk c && c.x == x && c.z == z;
        }

        @Override
        public int hashCode() {
            return x * 31 + z;
        }
    }
}
