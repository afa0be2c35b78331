// Stand-in for the Paper API: a living entity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;

import java.util.Collection;

public interface LivingEntity extends Entity {
    Location getEyeLocation();

    Player getKiller();

    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    double getAbsorptionAmount();

    Collection<PotionEffect> getActivePotionEffects();
}
