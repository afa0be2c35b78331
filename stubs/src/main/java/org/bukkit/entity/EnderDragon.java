// Stand-in for the Paper API: the Ender Dragon.
package org.bukkit.entity;

public interface EnderDragon extends LivingEntity {
}
