// Stand-in for the Paper API: the Wither.
package org.bukkit.entity;

public interface Wither extends LivingEntity {
}
