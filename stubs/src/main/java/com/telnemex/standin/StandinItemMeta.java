// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** One meta class for every item kind: the common fields plus skull owner and stored enchantments. */
public class StandinItemMeta implements SkullMeta, EnchantmentStorageMeta {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    /**
     * Stored enchantments and a skull owner exist on every item's meta here, and it is both a
     * SkullMeta and an EnchantmentStorageMeta for any material, whereas the server gives each item
     * a meta class for its kind.
     */
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private StandinDataContainer data = new StandinDataContainer();
    private OfflinePlayer owner;

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && stored.isEmpty() && flags.isEmpty()
                && !unbreakable && data.isEmpty() && owner == null;
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? null : LEGACY.serialize(displayName); }
    @Override public void setDisplayName(String name) { displayName = name == null ? null : LEGACY.deserialize(name); }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>();
        lore.forEach(c -> out.add(LEGACY.serialize(c)));
        return out;
    }

    @Override
    public void setLore(List<String> lines) {
        if (lines == null) {
            lore = null;
            return;
        }
        lore = new ArrayList<>();
        lines.forEach(l -> lore.add(LEGACY.deserialize(l == null ? "" : l)));
    }

    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        // Only the upper bound is checked here, whereas the server also refuses a level below the
        // enchantment's start level unless restrictions are ignored.
        if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }

    @Override public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }

    @Override
    public boolean addStoredEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
        return !Objects.equals(stored.put(e, level), level);
    }

    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean value) { unbreakable = value; }
    @Override public StandinDataContainer getPersistentDataContainer() { return data; }
    @Override public boolean setOwningPlayer(OfflinePlayer player) { owner = player; return true; }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta c = (StandinItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.stored = new LinkedHashMap<>(stored);
            c.flags = EnumSet.copyOf(flags);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && stored.equals(m.stored) && flags.equals(m.flags)
                && unbreakable == m.unbreakable && data.equals(m.data)
                && Objects.equals(owner == null ? null : owner.getUniqueId(), m.owner == null ? null : m.owner.getUniqueId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, stored, flags, unbreakable, data);
    }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", getDisplayName());
        if (lore != null) out.put("lore", getLore());
        if (!enchants.isEmpty()) out.put("enchants", keyed(enchants));
        if (!stored.isEmpty()) out.put("stored-enchants", keyed(stored));
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        if (unbreakable) out.put("unbreakable", true);
        if (!data.isEmpty()) out.put("data", data.serialize());
        if (owner != null) out.put("skull-owner", owner.getUniqueId().toString());
        return out;
    }

    private static Map<String, Object> keyed(Map<Enchantment, Integer> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((e, l) -> out.put(e.getKey().asString(), l));
        return out;
    }

    @SuppressWarnings("unchecked")
    public static StandinItemMeta deserialize(Map<String, Object> map) {
        StandinItemMeta m = new StandinItemMeta();
        if (map.get("display-name") != null) m.setDisplayName(String.valueOf(map.get("display-name")));
        if (map.get("lore") instanceof List<?> l) m.setLore(l.stream().map(String::valueOf).toList());
        readEnchants(map.get("enchants"), m.enchants);
        readEnchants(map.get("stored-enchants"), m.stored);
        if (map.get("flags") instanceof List<?> l) l.forEach(f -> m.flags.add(ItemFlag.valueOf(String.valueOf(f))));
        m.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("data") instanceof Map<?, ?> d) m.data = StandinDataContainer.deserialize(d);
        if (map.get("skull-owner") != null) m.owner = Bukkit.getOfflinePlayer(UUID.fromString(String.valueOf(map.get("skull-owner"))));
        return m;
    }

    private static void readEnchants(Object raw, Map<Enchantment, Integer> into) {
        if (raw instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                Enchantment e = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k)));
                if (e != null && v instanceof Number n) into.put(e, n.intValue());
            });
        }
    }
}
