/*
 * Stores named home locations per player in homes.yml and keeps them in memory. load reads every
 * UUID section once at construction; after that the map is the source of truth. Each set or delete
 * rewrites that player's whole section and saves the file. Names are sanitised the same way on
 * set, get and delete, so lookups match what was stored. The number of homes is capped per player
 * by VIP status and config, with -1 meaning no cap.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class HomeManager {

    private final Main plugin;
    private final File homesFile;
    private FileConfiguration homesConfig;

    // UUID -> (Nome -> Location)
    private final HashMap<UUID, HashMap<String, Location>> homes = new HashMap<>();

    public HomeManager(Main plugin) {
        this.plugin = plugin;
        this.homesFile = new File(plugin.getDataFolder(), "homes.yml");
        load();
    }

    private void load() {
        // Creating an empty file first lets loadConfiguration read a file; if creation fails the
        // error is ignored and the config starts empty.
        if (!homesFile.exists()) {
            try {
                homesFile.getParentFile().mkdirs();
                homesFile.createNewFile();
            } catch (IOException ignored) {}
        }
        homesConfig = YamlConfiguration.loadConfiguration(homesFile);

        // Each top-level key must parse as a UUID; any exception while reading a player skips that
        // whole player.
        for (String uuidStr : homesConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                HashMap<String, Location> playerHomes = new HashMap<>();

                for (String homeName : homesConfig.getConfigurationSection(uuidStr).getKeys(false)) {
                    // _meta is a reserved child, not a home.
                    if (homeName.equals("_meta")) continue;

                    String path = uuidStr + "." + homeName;
                    String worldName = homesConfig.getString(path + ".world");
                    double x = homesConfig.getDouble(path + ".x");
                    double y = homesConfig.getDouble(path + ".y");
                    double z = homesConfig.getDouble(path + ".z");

                    // Bukkit.getWorld gives null when the world is not loaded, and the home is
                    // still kept with that null world.
                    Location loc = new Location(Bukkit.getWorld(worldName), x, y, z);
                    playerHomes.put(homeName, loc);
                }
                homes.put(uuid, playerHomes);
            } catch (Exception ignored) {}
        }
    }

    public boolean setHome(UUID uuid, String homeName, Location location) {
        String cleanName = sanitizeName(homeName);
        if (cleanName.isBlank()) return false;

        // The player's map is created here even when the home is then refused.
        HashMap<String, Location> playerHomes = homes.computeIfAbsent(uuid, k -> new HashMap<>());

        int limit = getHomeLimit(uuid);
        // Overwriting an existing name is always allowed; with a limit of 2 and homes "a" and "b",
        // setting "a" again succeeds while "c" is refused.
        if (limit >= 0 && !playerHomes.containsKey(cleanName) && playerHomes.size() >= limit) {
            return false;
        }

        // Memory is updated before the save, so a failed write still leaves the home usable until
        // restart.
        playerHomes.put(cleanName, location);
        saveHomes(uuid, playerHomes);
        return true;
    }

    public Location getHome(UUID uuid, String homeName) {
        // A name that sanitises to empty finds nothing, since setHome never stores one.
        String cleanName = sanitizeName(homeName);
        HashMap<String, Location> playerHomes = homes.get(uuid);
        if (playerHomes == null) return null;
        return playerHomes.get(cleanName);
    }

    public boolean deleteHome(UUID uuid, String homeName) {
        String cleanName = sanitizeName(homeName);
        HashMap<String, Location> playerHomes = homes.get(uuid);
        if (playerHomes != null && playerHomes.containsKey(cleanName)) {
            playerHomes.remove(cleanName);
            saveHomes(uuid, playerHomes);
            return true;
        }
        return false;
    }

    public List<String> listHomes(UUID uuid) {
        HashMap<String, Location> playerHomes = homes.get(uuid);
        if (playerHomes == null || playerHomes.isEmpty()) return Collections.emptyList();
        // Returns a copy of the names in HashMap order, so callers can change it without touching
        // the stored homes.
        return new ArrayList<>(playerHomes.keySet());
    }

    private void saveHomes(UUID uuid, Map<String, Location> playerHomes) {
        String uStr = uuid.toString();
        // Kept before clearing so the old world names are still readable in the loop below.
        ConfigurationSection previous = homesConfig.getConfigurationSection(uStr);
        // Clear previous
        homesConfig.set(uStr, null);
        
        // Clearing the UUID section also removes any "_meta" entry under it. Only the homes are
        // written back; a home whose world was not loaded keeps the world name it was read with.
        for (Map.Entry<String, Location> entry : playerHomes.entrySet()) {
            String path = uStr + "." + entry.getKey();
            Location loc = entry.getValue();
            homesConfig.set(path + ".world", loc.getWorld() != null ? loc.getWorld().getName() : previous.getString(entry.getKey() + ".world"));
            homesConfig.set(path + ".x", loc.getX());
            homesConfig.set(path + ".y", loc.getY());
            homesConfig.set(path + ".z", loc.getZ());
        }
        try {
            homesConfig.save(homesFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar homes.yml: " + e.getMessage());
        }
    }

    /**
     * Writes the current config unconditionally and drops any error.
     */
    public void saveIfNeeded() {
        try {
            homesConfig.save(homesFile);
        } catch (IOException ignored) {}
    }

    /**
     * A null uuid gets the default limit; an infinite setting wins over the numeric limit for its
     * group.
     */
    public int getHomeLimit(UUID uuid) {
        if (uuid == null) return getDefaultHomeLimit();
        boolean vip = plugin.getVipManager().hasVip(uuid);
        if (vip && isVipHomesInfinite()) return -1;
        if (!vip && isDefaultHomesInfinite()) return -1;
        return vip ? getVipHomeLimit() : getDefaultHomeLimit();
    }

    /**
     * Configured limits below 1 are raised to 1, so every player can hold at least one home.
     */
    public int getDefaultHomeLimit() { return Math.max(1, plugin.getConfig().getInt("homes.defaultLimit", 2)); }
    public int getVipHomeLimit() { return Math.max(1, plugin.getConfig().getInt("homes.vipLimit", 4)); }
    public boolean isDefaultHomesInfinite() { return plugin.getConfig().getBoolean("homes.defaultInfinite", false); }
    public boolean isVipHomesInfinite() { return plugin.getConfig().getBoolean("homes.vipInfinite", false); }

    /**
     * Runs of whitespace become underscores, then anything but letters, digits, underscore and
     * hyphen is removed: "  My Home! " becomes "My_Home".
     */
    private String sanitizeName(String name) {
        if (name == null) return "";
        return name.trim().replaceAll("\\s+", "_").replaceAll("[^A-Za-z0-9_-]", "");
    }
}
