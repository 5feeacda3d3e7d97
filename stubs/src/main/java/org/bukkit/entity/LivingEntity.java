// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Block getTargetBlockExact(int maxDistance);
    void setAI(boolean ai);
}
