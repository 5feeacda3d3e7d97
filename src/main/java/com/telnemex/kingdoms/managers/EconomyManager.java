/*
 * Keeps per-player balances keyed by UUID in a concurrent map, loaded once from balances.yml in
 * the plugin data folder. Every set, add or remove rewrites the whole file. Values are clamped to
 * at least zero on load, set and save, and removal refuses to go below zero.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class EconomyManager {
    private final Main plugin;
    private final File balancesFile;
    private FileConfiguration config;

    private final ConcurrentHashMap<UUID, Double> balances = new ConcurrentHashMap<>();

    public EconomyManager(Main plugin) {
        this.plugin = plugin;
        this.balancesFile = new File(plugin.getDataFolder(), "balances.yml");
        loadBalances();
    }

    private void loadBalances() {
        if (!balancesFile.exists()) {
            try { balancesFile.getParentFile().mkdirs(); balancesFile.createNewFile(); }
            catch (IOException ignored) {}
        }
        config = YamlConfiguration.loadConfiguration(balancesFile);
        for (String key : config.getKeys(false)) {
            try {
                // Keys that are not valid UUIDs throw here and are skipped; saveBalances skips
                // them too, so they stay in the file untouched.
                UUID id = UUID.fromString(key);
                // A stored negative value loads as 0.0, e.g. -5 becomes 0.0.
                double v = Math.max(0.0D, config.getDouble(key, 0.0D));
                balances.put(id, v);
            } catch (Exception ignored) {}
        }
    }

    public double getBalance(UUID id) {
        return balances.getOrDefault(id, 0.0D);
    }

    public void setBalance(UUID id, double value) {
        double v = Math.max(0.0D, value);
        balances.put(id, v);
        config.set(id.toString(), v);
        saveBalances();
    }

    public double addBalance(UUID id, double amount) {
        // Zero or negative amounts change nothing and return the current balance.
        if (amount <= 0) return getBalance(id);
        double newVal = getBalance(id) + amount;
        setBalance(id, newVal);
        return newVal;
    }

    public boolean removeBalance(UUID id, double amount) {
        // A non-positive amount counts as success without touching the balance.
        if (amount <= 0) return true;
        double cur = getBalance(id);
        // E.g. balance 3.0 and amount 5.0 returns false and leaves the balance unchanged.
        if (cur < amount) return false;
        setBalance(id, cur - amount);
        return true;
    }

    public void saveIfNeeded() {
        // Saves unconditionally; no dirty state is tracked.
        saveBalances();
    }

    private void saveBalances() {
        // Drop UUID keys that are no longer tracked in memory
        for (String key : config.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                if (!balances.containsKey(id)) {
                    // Setting null removes the key from the YAML.
                    config.set(key, null);
                }
            } catch (Exception ignored) {}
        }
        for (Map.Entry<UUID, Double> e : balances.entrySet()) {
            config.set(e.getKey().toString(), Math.max(0.0D, e.getValue()));
        }
        try { config.save(balancesFile); }
        catch (IOException e) {
            // Save failures are only logged; the in-memory balances keep the new values.
            plugin.getLogger().warning("Falha ao salvar balances.yml: " + e.getMessage());
        }
    }
}
