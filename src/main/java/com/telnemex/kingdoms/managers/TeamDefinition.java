/*
 * Holds one team's normalized key, display name, formatted name and colour. The constructor and
 * setters pass every value through the same static normalizers, so a blank display name falls back
 * to the key, a blank formatted name falls back to the display name, and an unknown colour becomes
 * "white". matchesName compares input against the key and display name after the same key
 * normalization.
 */
package com.telnemex.kingdoms.managers;

import java.util.Locale;

public final class TeamDefinition {

    private final String key;
    private String displayName;
    private String formattedName;
    private String color;

    public TeamDefinition(String key, String displayName, String formattedName) {
        this(key, displayName, formattedName, "white");
    }

    /**
     * The key is normalized first, because the display name falls back to it and the formatted
     * name falls back to the display name.
     */
    public TeamDefinition(String key, String displayName, String formattedName, String color) {
        this.key = normalizeKey(key);
        this.displayName = chooseDisplayName(displayName, this.key);
        this.formattedName = formatName(formattedName, this.displayName);
        this.color = sanitizeColor(color);
    }

    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * A blank value falls back to the key.
     */
    public void setDisplayName(String displayName) {
        this.displayName = chooseDisplayName(displayName, key);
        if (this.formattedName == null || this.formattedName.isBlank()) {
            this.formattedName = this.displayName;
        }
    }

    public String getFormattedName() {
        return formattedName;
    }

    public void setFormattedName(String formattedName) {
        this.formattedName = formatName(formattedName, displayName);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = sanitizeColor(color);
    }

    /**
     * Both sides are normalized, so "Red Team" matches the key "red_team". Input that normalizes
     * to an empty string never matches.
     */
    public boolean matchesName(String value) {
        String normalized = normalizeKey(value);
        if (normalized.isBlank()) {
            return false;
        }
        if (key.equals(normalized)) {
            return true;
        }
        return normalizeKey(displayName).equals(normalized);
    }

    /**
     * The input is trimmed and lowercased, spaces and hyphens become underscores, other characters
     * are dropped, and runs of underscores collapse. For example, " Blue--Team! " becomes
     * "blue_team".
     */
    public static String normalizeKey(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_')
                .replaceAll("[^a-z0-9_]", "")
                .replaceAll("_+", "_");
    }

    /**
     * Null or blank input returns the fallback. Other values are trimmed.
     */
    private static String chooseDisplayName(String raw, String fallback) {
        String value = raw;
        if (value == null || value.isBlank()) {
            value = fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    // Ensures the formatted name ends with a color reset code
    private static String formatName(String raw, String displayFallback) {
        String value = raw;
        if (value == null || value.isBlank()) {
            value = displayFallback;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            trimmed = displayFallback;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The check ignores case and accepts either the '&' or the section-sign form, so "&cRed"
        // becomes "&cRed&r" while "&cRed&R" is left unchanged.
        if (lower.endsWith("&r") || lower.endsWith("\u00a7r")) {
            return trimmed;
        }
        return trimmed + "&r";
    }

    /**
     * The input is normalized first, so "Light Purple" becomes "light_purple". Anything outside
     * the fixed list, including null, becomes "white".
     */
    public static String sanitizeColor(String raw) {
        String value = normalizeKey(raw);
        if (value.isBlank()) {
            return "white";
        }
        return switch (value) {
            case "red", "gold", "yellow", "aqua", "blue", "purple", "light_purple", "green", "lime", "white" -> value;
            default -> "white";
        };
    }
}
