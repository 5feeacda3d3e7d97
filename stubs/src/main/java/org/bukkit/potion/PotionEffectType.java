// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType();

    private PotionEffectType() {
    }
}
