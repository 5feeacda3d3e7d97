// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
