// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/** The vanilla enchantments: key, top level, item kinds (material name suffixes) and exclusive group. */
public final class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final String WEAPON = "_SWORD _AXE";
    private static final String TOOL = "_PICKAXE _AXE _SHOVEL _HOE";
    private static final String ARMOR = "_HELMET _CHESTPLATE _LEGGINGS _BOOTS";
    private static final String DURABLE = WEAPON + " " + TOOL + " " + ARMOR + " BOW CROSSBOW TRIDENT SHIELD FISHING_ROD ELYTRA SHEARS FLINT_AND_STEEL";

    static {
        // Only these 28 enchantments exist here, so getByKey gives null for other keys, such as
        // multishot, that the server's registry has.
        add("sharpness", 5, WEAPON, "damage");
        add("smite", 5, WEAPON, "damage");
        add("bane_of_arthropods", 5, WEAPON, "damage");
        add("knockback", 2, "_SWORD", null);
        add("fire_aspect", 2, "_SWORD", null);
        add("looting", 3, "_SWORD", null);
        add("sweeping_edge", 3, "_SWORD", null);
        add("efficiency", 5, TOOL + " SHEARS", null);
        add("silk_touch", 1, TOOL, "drops");
        add("fortune", 3, TOOL, "drops");
        add("unbreaking", 3, DURABLE, null);
        add("mending", 1, DURABLE, "infinite");
        add("protection", 4, ARMOR, "protection");
        add("fire_protection", 4, ARMOR, "protection");
        add("blast_protection", 4, ARMOR, "protection");
        add("projectile_protection", 4, ARMOR, "protection");
        add("thorns", 3, ARMOR, null);
        add("respiration", 3, "_HELMET", null);
        add("aqua_affinity", 1, "_HELMET", null);
        add("feather_falling", 4, "_BOOTS", null);
        add("depth_strider", 3, "_BOOTS", "boots");
        add("frost_walker", 2, "_BOOTS", "boots");
        add("power", 5, "BOW", null);
        add("punch", 2, "BOW", null);
        add("flame", 1, "BOW", null);
        add("infinity", 1, "BOW", "infinite");
        add("luck_of_the_sea", 3, "FISHING_ROD", null);
        add("lure", 3, "FISHING_ROD", null);
    }

    private final NamespacedKey key;
    private final int maxLevel;
    private final String[] targets;
    private final String group;

    private Enchantment(String key, int maxLevel, String targets, String group) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.targets = targets.split(" ");
        this.group = group;
    }

    private static void add(String key, int maxLevel, String targets, String group) {
        Enchantment e = new Enchantment(key, maxLevel, targets, group);
        BY_KEY.put(e.key, e);
    }

    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    @Override public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }

    public boolean canEnchantItem(ItemStack item) {
        String type = item.getType().name();
        for (String t : targets) {
            if (t.startsWith("_") ? type.endsWith(t) : type.equals(t)) return true;
        }
        return type.equals("BOOK");
    }

    public boolean conflictsWith(Enchantment other) {
        // Gives false for the same enchantment, while the server counts an enchantment as
        // conflicting with itself.
        return other != this && group != null && group.equals(other.group);
    }
}
