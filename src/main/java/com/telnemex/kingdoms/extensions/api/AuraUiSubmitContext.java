/*
 * Carries one form submission to a module's submit handler: the plugin, the extension context, the
 * player, the admin flag, the action key and the submitted values as strings. The typed helpers
 * read those strings and return a default given by the caller when a key is missing or can't be
 * parsed.
 */
package com.telnemex.kingdoms.extensions.api;

import com.telnemex.kingdoms.Main;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public record AuraUiSubmitContext(
        Main plugin,
        AuraExtensionContext extensionContext,
        Player player,
        boolean adminViewer,
        String actionKey,
        Map<String, String> values
) {
    public AuraUiSubmitContext {
        actionKey = actionKey == null ? "" : actionKey;
        // Values are copied into a LinkedHashMap, which keeps the source map's iteration order,
        // and wrapped read-only; a null map becomes empty.
        values = values == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * A missing key reads as an empty string, which every helper below treats as missing.
     */
    public String value(String key) {
        return values.getOrDefault(key, "");
    }

    public boolean bool(String key, boolean defaultValue) {
        String raw = value(key).trim();
        if (raw.isEmpty()) {
            return defaultValue;
        }
        // True, on, yes and sim are accepted in any case; unrecognised text such as 1 returns the
        // default, just like empty text.
        if ("true".equalsIgnoreCase(raw) || "on".equalsIgnoreCase(raw) || "yes".equalsIgnoreCase(raw) || "sim".equalsIgnoreCase(raw)) {
            return true;
        }
        if ("false".equalsIgnoreCase(raw) || "off".equalsIgnoreCase(raw) || "no".equalsIgnoreCase(raw) || "nao".equalsIgnoreCase(raw)) {
            return false;
        }
        return defaultValue;
    }

    public int integer(String key, int defaultValue) {
        try {
            // The value is trimmed before parsing, so " 42 " gives 42, while empty text, letters
            // or an overflowing number return the default.
            return Integer.parseInt(value(key).trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public long longValue(String key, long defaultValue) {
        try {
            return Long.parseLong(value(key).trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public double decimal(String key, double defaultValue) {
        try {
            // A comma becomes a dot before parsing, so 2,5 parses as 2.5, while 1,000 turns into
            // 1.000 and parses as 1.0.
            return Double.parseDouble(value(key).trim().replace(',', '.'));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Case-insensitive match against the action key; a null candidate never matches, and an empty
     * action key matches only an empty candidate.
     */
    public boolean actionIs(String candidate) {
        return candidate != null && candidate.equalsIgnoreCase(actionKey);
    }
}
