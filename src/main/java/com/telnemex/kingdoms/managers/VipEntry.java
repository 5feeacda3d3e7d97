package com.telnemex.kingdoms.managers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

/**
 * One VIP tier from vips.yml: key, display name, aliases, kit items and the stored kit options.
 */
public class VipEntry {

    private final String key;
    private String displayName;
    private List<String> aliases = List.of();
    private int fortuneLevel;
    private boolean armor;
    private List<VipKitItem> kitItems = List.of();
    private boolean builtIn;

    public VipEntry(String key, String displayName) {
        // The key is normalised once and never changes; alias matching compares against it.
        this.key = normalizeKey(key);
        setDisplayName(displayName);
    }

    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // A null or blank name falls back to the key; other names are trimmed.
        this.displayName = displayName == null || displayName.isBlank() ? key : displayName.trim();
    }

    public List<String> aliases() {
        return aliases;
    }

    /** Stores the aliases normalised, non-blank, distinct and without this entry's own key. */
    public void setAliases(List<String> aliases) {
        List<String> out = new ArrayList<>();
        if (aliases != null) {
            for (String alias : aliases) {
                String normalized = normalizeKey(alias);
                // Order of first appearance is kept, so ["Gold", " gold", "vip"] on key "vip"
                // stores ["gold"].
                if (!normalized.isBlank() && !normalized.equals(key) && !out.contains(normalized)) {
                    out.add(normalized);
                }
            }
        }
        // The stored list is immutable, so callers cannot change it.
        this.aliases = List.copyOf(out);
    }

    public int getFortuneLevel() {
        return fortuneLevel;
    }

    public void setFortuneLevel(int fortuneLevel) {
        this.fortuneLevel = fortuneLevel;
    }

    public boolean isArmor() {
        return armor;
    }

    public void setArmor(boolean armor) {
        this.armor = armor;
    }

    public List<VipKitItem> getKitItems() {
        return kitItems;
    }

    public void setKitItems(List<VipKitItem> kitItems) {
        // Null becomes an empty list. List.copyOf throws NullPointerException on a null element.
        this.kitItems = kitItems == null ? List.of() : List.copyOf(kitItems);
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    /** True when the input names this entry by key, alias or display name (colour codes ignored). */
    public boolean matchesName(String raw) {
        String normalized = normalizeKey(raw);
        // Blank input never matches, whatever the key.
        if (normalized.isBlank()) {
            return false;
        }
        // Both & and § codes are removed: "&6Gold" becomes "Gold" and then "gold".
        String plainName = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', displayName));
        return normalized.equals(key) || aliases.contains(normalized) || normalized.equals(normalizeKey(plainName));
    }

    /** Same form as TeamDefinition.normalizeKey: " Gold-Tier " gives "gold_tier"; null gives "". */
    public static String normalizeKey(String raw) {
        return TeamDefinition.normalizeKey(raw);
    }
}
