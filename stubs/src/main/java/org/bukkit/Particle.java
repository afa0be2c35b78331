// Stand-in for the Paper API: particles (modern names).
package org.bukkit;

public enum Particle {
    END_ROD, ELECTRIC_SPARK, PORTAL, HAPPY_VILLAGER, EXPLOSION_EMITTER, SMOKE
}
