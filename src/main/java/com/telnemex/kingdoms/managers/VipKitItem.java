/*
 * Holds one VIP kit item's settings as an immutable value. The constructor normalizes the item id
 * and copies the enchant map into an unmodifiable map that keeps insertion order. It also copies
 * the lore into an unmodifiable list and turns null strings and collections into empty ones, so
 * none of those getters return null. Numeric and flag fields are stored as passed, with no range
 * checks on amount, glint or enchant mode.
 */
package com.telnemex.kingdoms.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One immutable item of a VIP kit. Glint is -1 for the item default, 0 off and 1 on; enchant mode
 * 1 allows any level.
 */
public final class VipKitItem {

    private final String itemId;
    private final int amount;
    private final Map<String, Integer> enchants;
    private final int enchantMode;
    private final String customName;
    private final String itemName;
    private final List<String> lore;
    private final int glint;
    private final boolean unbreakable;
    private final boolean hideTooltip;
    private final boolean keepOnDeath;

    public VipKitItem(String itemId, int amount, Map<String, Integer> enchants, int enchantMode, String customName,
                      String itemName, List<String> lore, int glint, boolean unbreakable, boolean hideTooltip,
                      boolean keepOnDeath) {
        this.itemId = normalizeItemId(itemId);
        this.amount = amount;
        // The LinkedHashMap copy keeps the caller's key order and detaches this map from later
        // changes to the argument, and the unmodifiable wrapper stops callers of getEnchants from
        // editing it.
        this.enchants = enchants == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
        this.enchantMode = enchantMode;
        this.customName = customName == null ? "" : customName;
        this.itemName = itemName == null ? "" : itemName;
        // List.copyOf throws a NullPointerException if any lore line is null, and its result
        // cannot be modified.
        this.lore = lore == null ? List.of() : List.copyOf(lore);
        this.glint = glint;
        this.unbreakable = unbreakable;
        this.hideTooltip = hideTooltip;
        this.keepOnDeath = keepOnDeath;
    }

    public String getItemId() {
        return itemId;
    }

    public int getAmount() {
        return amount;
    }

    public Map<String, Integer> getEnchants() {
        return enchants;
    }

    public int getEnchantMode() {
        return enchantMode;
    }

    public String getCustomName() {
        return customName;
    }

    public String getItemName() {
        return itemName;
    }

    public List<String> getLore() {
        return lore;
    }

    public int getGlint() {
        return glint;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public boolean isHideTooltip() {
        return hideTooltip;
    }

    public boolean isKeepOnDeath() {
        return keepOnDeath;
    }

    public boolean isEnchantedBook() {
        // Decided only by whether any enchant is listed; the item id is not checked, so a sword
        // with one enchant also answers true.
        return !enchants.isEmpty();
    }

    /** Trimmed and lower-cased, so "DIAMOND", "diamond" and "minecraft:diamond" all resolve; null gives "". */
    public static String normalizeItemId(String raw) {
        // Locale.ROOT keeps lower-casing the same under any default locale; for example "  DIAMOND
        // " becomes "diamond".
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }
}
