/*
 * Keeps each player's PvP toggle in memory and mirrors it to player-pvp.yml in the plugin data
 * folder. Only players whose choice differs from the configured default are kept, so isPvpEnabled
 * falls back to the default for everyone else. setPvpEnabled writes the whole map to disk on every
 * call, and load replaces the map with the file's contents at construction and on reload.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerPvpManager {

    private final Main plugin;
    private final File dataFile;
    private final Map<UUID, Boolean> pvpStates = new ConcurrentHashMap<>();
    private YamlConfiguration config;

    public PlayerPvpManager(Main plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "player-pvp.yml");
        load();
    }

    public boolean isPvpEnabled(UUID uuid) {
        if (uuid == null) return isDefaultPvpEnabled();
        return pvpStates.getOrDefault(uuid, isDefaultPvpEnabled());
    }

    public void setPvpEnabled(UUID uuid, boolean enabled) {
        if (uuid == null) return;
        boolean defaultState = isDefaultPvpEnabled();
        // Setting a player back to the default drops their entry instead of storing it; with
        // default true, setPvpEnabled(id, true) removes id and setPvpEnabled(id, false) stores
        // false.
        if (enabled == defaultState) {
            pvpStates.remove(uuid);
        } else {
            pvpStates.put(uuid, enabled);
        }
        saveIfNeeded();
    }

    public boolean isDefaultPvpEnabled() {
        return plugin.getConfig().getBoolean("pvpState.defaultEnabled", true);
    }

    public void reload() {
        load();
    }

    public void saveIfNeeded() {
        if (config == null) {
            config = new YamlConfiguration();
        }
        // Clearing the section first makes removed players disappear from the file instead of
        // keeping stale values.
        config.set("players", null);
        for (Map.Entry<UUID, Boolean> e : pvpStates.entrySet()) {
            config.set("players." + e.getKey(), e.getValue());
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar player-pvp.yml: " + e.getMessage());
        }
    }

    private void load() {
        pvpStates.clear();
        config = YamlConfiguration.loadConfiguration(dataFile);
        if (!config.isConfigurationSection("players")) return;

        for (String key : config.getConfigurationSection("players").getKeys(false)) {
            try {
                // Keys that are not valid UUIDs are skipped without a warning.
                UUID uuid = UUID.fromString(key);
                pvpStates.put(uuid, config.getBoolean("players." + key, isDefaultPvpEnabled()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
