// Stand-in for the Paper server: entities other than players (mobs and dropped items).
package io.cyrirex.stubs.server;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

abstract class StubEntity implements org.bukkit.entity.Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private Location location;

    StubEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    /** A mob of the type; withers and dragons are of their own interfaces. */
    static Mob mob(EntityType type, Location location) {
        return switch (type) {
            case WITHER -> new WitherMob(location);
            case ENDER_DRAGON -> new DragonMob(location);
            default -> new Mob(type, location);
        };
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        // Always reports success, unlike Paper, which returns false for an entity that is removed
        // or carrying passengers.
        return true;
    }

    @Override
    public void setVelocity(Vector velocity) {
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return false;
    }

    @Override
    public String toString() {
        return type.name() + "{" + id + "}";
    }

    /** What mobs and players share: 20 health at most, no absorption, no potion effects. */
    interface Living extends LivingEntity {
        @Override
        default double getMaxHealth() {
            // Every mob here has 20 maximum health, unlike Paper, where it depends on the type (a
            // wither has 300).
            return 20;
        }

        @Override
        default double getAbsorptionAmount() {
            return 0;
        }

        @Override
        default Collection<PotionEffect> getActivePotionEffects() {
            return List.of();
        }
    }

    /** A living mob; its killer is set when a player kills it. */
    static class Mob extends StubEntity implements Living {
        private double health = 20;
        Player killer;

        Mob(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public Location getEyeLocation() {
            return getLocation().add(0, 1.5, 0);
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public double getHealth() {
            return health;
        }

        @Override
        public void setHealth(double health) {
            // No range check, unlike Paper, which throws for health below 0 or above the maximum.
            this.health = health;
        }
    }

    static final class WitherMob extends Mob implements Wither {
        WitherMob(Location location) {
            super(EntityType.WITHER, location);
        }
    }

    static final class DragonMob extends Mob implements EnderDragon {
        DragonMob(Location location) {
            super(EntityType.ENDER_DRAGON, location);
        }
    }

    /** An item lying on the ground. */
    static final class DroppedItem extends StubEntity implements Item {
        final ItemStack stack;

        DroppedItem(Location location, ItemStack stack) {
            super(EntityType.ITEM, location);
            this.stack = stack;
        }
    }
}
