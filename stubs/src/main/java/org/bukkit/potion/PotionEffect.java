// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        // Drops all but the type, unlike Bukkit.
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
