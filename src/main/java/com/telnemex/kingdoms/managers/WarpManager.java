/*
 * Keeps named teleport points in memory and in warps.yml, with one top-level section per name
 * holding world, x, y and z. Names are lowercased for every lookup, store and delete, so warps
 * ignore case. setWarp and deleteWarp write through to the file immediately. Yaw and pitch are not
 * stored.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WarpManager {
    private final Main plugin;
    private final File file;
    private FileConfiguration config;
    /**
     * Keys are lowercased names. A Warp's name keeps the file's casing when loaded but is
     * lowercased when set.
     */
    private final HashMap<String, Warp> warps = new HashMap<>();

    public WarpManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "warps.yml");
        loadWarps();
    }

    private void loadWarps() {
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException ignored) {}
        }
        config = YamlConfiguration.loadConfiguration(file);
        for (String name : config.getKeys(false)) {
            try {
                String worldName = config.getString(name + ".world");
                double x = config.getDouble(name + ".x");
                double y = config.getDouble(name + ".y");
                double z = config.getDouble(name + ".z");
                // Bukkit.getWorld returns null for a world that is not loaded, so such a warp is
                // kept with a null world.
                Warp warp = new Warp(name, new Location(Bukkit.getWorld(worldName), x, y, z));
                // The lowercased key is what makes getWarp and deleteWarp ignore case.
                warps.put(name.toLowerCase(), warp);
            } catch (Exception ignored) {}
        }
    }

    public void setWarp(String name, Location loc) {
        // Overwrites any existing warp of the same lowercased name, both in memory and in the
        // file.
        Warp warp = new Warp(name.toLowerCase(), loc);
        warps.put(name.toLowerCase(), warp);
        config.set(name.toLowerCase() + ".world", loc.getWorld().getName());
        config.set(name.toLowerCase() + ".x", loc.getX());
        config.set(name.toLowerCase() + ".y", loc.getY());
        config.set(name.toLowerCase() + ".z", loc.getZ());
        saveWarps();
    }

    public Warp getWarp(String name) {
        return warps.get(name.toLowerCase());
    }

    public boolean deleteWarp(String name) {
        if (name == null || name.isBlank()) return false;
        String key = name.toLowerCase();
        Warp removed = warps.remove(key);
        // Clears the file sections of that name in any case and saves even when no warp existed
        // under that name.
        for (String section : config.getKeys(false)) {
            if (section.equalsIgnoreCase(key)) config.set(section, null);
        }
        saveWarps();
        return removed != null;
    }

    public List<String> getWarpNames() {
        // Returns a copy of the lowercased keys, so changing the list does not affect the stored
        // warps.
        return new ArrayList<>(warps.keySet());
    }

    private void saveWarps() {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar warps.yml: " + e.getMessage());
        }
    }

    /** Salva warps.yml. */
    public void saveIfNeeded() {
        // Always writes the file, whether or not anything changed.
        saveWarps();
    }

    public static class Warp {
        public final String name;
        public final Location location;
        public Warp(String name, Location location) {
            this.name = name;
            this.location = location;
        }
    }
}
