/*
 * Keeps per-player menu preferences in a YAML file in the plugin's data folder, keyed by player
 * UUID under "players": which default menu opens, whether the native inventory GUI is used, and
 * whether the combat action bar is hidden. The file is read once at construction, and every setter
 * writes the whole document back to disk at once. All public methods are synchronized on the
 * instance, so reads and writes of the shared configuration never interleave. With a null UUID,
 * getters return their default and setters do nothing.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public class MenuPreferenceManager {
    private static final String PLAYERS_KEY = "players";
    private static final String DEFAULT_MENU_KEY = "defaultMenu";
    private static final String NATIVE_GUI_KEY = "nativeInventoryGui";
    private static final String HIDE_COMBAT_ACTIONBAR_KEY = "hideCombatActionbar";

    private final Main plugin;
    private final File preferencesFile;
    private YamlConfiguration preferencesConfig;

    public MenuPreferenceManager(Main plugin) {
        this.plugin = plugin;
        this.preferencesFile = new File(plugin.getDataFolder(), "menu-preferences.yml");
        this.preferencesConfig = YamlConfiguration.loadConfiguration(preferencesFile);
    }

    /**
     * Resolution order is: a null UUID goes straight to the fallback; otherwise the "defaultMenu"
     * entry is tried, then a plain value at the player path, then the fallback if neither parses.
     * For example, a stored "main" yields PRINCIPAL, and a stored "shop" yields ADMIN when
     * fallbackAdmin is true.
     */
    public synchronized DefaultMenu getDefaultMenu(UUID uuid, boolean fallbackAdmin) {
        if (uuid == null) {
            return fallbackAdmin ? DefaultMenu.ADMIN : DefaultMenu.PRINCIPAL;
        }
        String preference = preferencesConfig.getString(playerPath(uuid) + "." + DEFAULT_MENU_KEY, "");
        if (preference.isBlank()) {
            // Fall back to a value stored directly under the player's path
            preference = preferencesConfig.getString(playerSectionPath(uuid), "");
        }
        DefaultMenu menu = DefaultMenu.fromInput(preference);
        if (menu != null) {
            return menu;
        }
        return fallbackAdmin ? DefaultMenu.ADMIN : DefaultMenu.PRINCIPAL;
    }

    public synchronized void setDefaultMenu(UUID uuid, DefaultMenu menu) {
        if (uuid == null || menu == null) {
            return;
        }
        // The lowercase name, such as "admin", is one of the inputs fromInput accepts, so the
        // value read back maps to the same constant.
        preferencesConfig.set(playerPath(uuid) + "." + DEFAULT_MENU_KEY, menu.name().toLowerCase(Locale.ROOT));
        saveConfig();
    }

    public synchronized boolean isNativeInventoryGui(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return preferencesConfig.getBoolean(playerPath(uuid) + "." + NATIVE_GUI_KEY, false);
    }

    public synchronized void setNativeInventoryGui(UUID uuid, boolean enabled) {
        if (uuid == null) {
            return;
        }
        preferencesConfig.set(playerPath(uuid) + "." + NATIVE_GUI_KEY, enabled);
        saveConfig();
    }

    public synchronized boolean isHideCombatActionbar(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return preferencesConfig.getBoolean(playerPath(uuid) + "." + HIDE_COMBAT_ACTIONBAR_KEY, false);
    }

    public synchronized void setHideCombatActionbar(UUID uuid, boolean hidden) {
        if (uuid == null) {
            return;
        }
        preferencesConfig.set(playerPath(uuid) + "." + HIDE_COMBAT_ACTIONBAR_KEY, hidden);
        saveConfig();
    }

    /**
     * There is no dirty flag, so each call rewrites the file even when nothing changed.
     */
    public synchronized void saveIfNeeded() {
        saveConfig();
    }

    private String playerPath(UUID uuid) {
        return PLAYERS_KEY + "." + uuid;
    }

    private String playerSectionPath(UUID uuid) {
        return PLAYERS_KEY + "." + uuid;
    }

    /**
     * A failed write is only logged, leaving the value set in memory but the file stale until the
     * next successful save.
     */
    private void saveConfig() {
        try {
            preferencesConfig.save(preferencesFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar menu-preferences.yml: " + e.getMessage());
        }
    }

    public enum DefaultMenu {
        ADMIN,
        PRINCIPAL;

        /**
         * Input is matched case-insensitively after trimming, and "main" and "menu" are aliases
         * for PRINCIPAL. Blank or unknown input returns null so callers can apply their own
         * fallback.
         */
        public static DefaultMenu fromInput(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "admin" -> ADMIN;
                case "principal", "main", "menu" -> PRINCIPAL;
                default -> null;
            };
        }
    }
}
