// Stand-in for the Paper API: entity types.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WARDEN, ELDER_GUARDIAN, WITHER, ENDER_DRAGON, VILLAGER
}
