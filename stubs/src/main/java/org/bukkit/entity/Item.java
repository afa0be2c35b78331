// Stand-in for the Paper API: a dropped item entity.
package org.bukkit.entity;

public interface Item extends Entity {
}
