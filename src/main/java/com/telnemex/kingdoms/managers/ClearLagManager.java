/*
 * Periodically removes dropped item entities of the configured materials from every loaded world,
 * with chat warnings counting down to each sweep. start() schedules tick() once per second on the
 * main server thread. tick() counts secondsRemaining down, broadcasts a warning at the listed
 * seconds, and at zero clears items, broadcasts and resets the counter to the interval.
 * loadConfig() reads the clearLag section of the plugin config into the fields that tick() and
 * clearItems() use; it does not reset the countdown, start() does.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ClearLagManager {

    private final Main plugin;

    /**
     * -1 means no task is scheduled.
     */
    private int taskId = -1;
    private boolean enabled = true;
    private int intervalSeconds = 600;
    private int minItemAgeSeconds = 30;
    private boolean ignoreCustomNamedItems = true;
    /**
     * Seconds until the next sweep, decremented by tick() and reset to the interval after each
     * sweep.
     */
    private int secondsRemaining = 600;

    private final Set<Integer> warningSeconds = new HashSet<>();
    private final Set<Material> targetMaterials = new HashSet<>();

    public ClearLagManager(Main plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void start() {
        // Cancelling any existing task first means repeated start calls never leave two countdowns
        // running.
        stop();
        secondsRemaining = Math.max(1, intervalSeconds);
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    public void loadConfig() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("clearLag");
        // A missing section means every default applies, including enabled and ignoring
        // custom-named items.
        enabled = section == null || section.getBoolean("enabled", true);
        // The interval is clamped to at least 30 seconds, so a configured 10 becomes 30; the item
        // age cannot be negative.
        intervalSeconds = Math.max(30, section == null ? 600 : section.getInt("intervalSeconds", 600));
        minItemAgeSeconds = Math.max(0, section == null ? 30 : section.getInt("minItemAgeSeconds", 30));
        ignoreCustomNamedItems = section == null || section.getBoolean("ignoreCustomNamedItems", true);

        warningSeconds.clear();
        List<Integer> warnings = section == null
                ? List.of(60, 5)
                : section.getIntegerList("warningSeconds");
        if (warnings.isEmpty()) {
            warnings = List.of(60, 5);
        }
        for (Integer second : warnings) {
            if (second == null) continue;
            // Warnings outside 1 to interval-1 are dropped and duplicates collapse in the set.
            // With interval 600, [700, 60, 5, 5] keeps {60, 5}.
            if (second > 0 && second < intervalSeconds) {
                warningSeconds.add(second);
            }
        }

        targetMaterials.clear();
        List<String> materialNames = section == null
                ? List.of()
                : section.getStringList("targetMaterials");
        // A missing or empty list falls back to the built-in material list.
        if (materialNames.isEmpty()) {
            materialNames = List.of(
                    "EGG",
                    "ROTTEN_FLESH",
                    "BONE",
                    "STRING",
                    "SPIDER_EYE",
                    "GUNPOWDER",
                    "ARROW",
                    "FEATHER",
                    "WHEAT_SEEDS",
                    "LEAF_LITTER",
                    "NETHERRACK"
            );
        }
        for (String rawName : materialNames) {
            if (rawName == null || rawName.isBlank()) continue;
            try {
                // Names are trimmed and upper-cased; names that are not Material constants on this
                // server are skipped silently.
                targetMaterials.add(Material.valueOf(rawName.trim().toUpperCase(Locale.ROOT)));
            } catch (Exception ignored) {
            }
        }
    }

    public int getSecondsRemaining() {
        return Math.max(0, secondsRemaining);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public int getMinItemAgeSeconds() {
        return minItemAgeSeconds;
    }

    public boolean isIgnoringCustomNamedItems() {
        return ignoreCustomNamedItems;
    }

    public List<Integer> getWarningSeconds() {
        // The set has no order, so a sorted copy is returned.
        List<Integer> values = new ArrayList<>(warningSeconds);
        values.sort(Integer::compareTo);
        return values;
    }

    public List<String> getTargetMaterialNames() {
        List<String> names = new ArrayList<>();
        for (Material material : targetMaterials) {
            names.add(material.name());
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    public int clearItems() {
        // Returns 0 without scanning when disabled or when no material names were valid.
        if (!enabled || targetMaterials.isEmpty()) {
            return 0;
        }

        // Ticks lived are compared at 20 ticks per second, so 30 seconds is 600 ticks.
        int minimumAgeTicks = minItemAgeSeconds * 20;
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (item == null || !item.isValid() || item.isDead()) continue;
                if (item.getTicksLived() < minimumAgeTicks) continue;

                ItemStack stack = item.getItemStack();
                if (stack == null) continue;
                Material material = stack.getType();
                if (material == null || material.isAir()) continue;
                if (!targetMaterials.contains(material)) continue;

                // Items with a custom display name are kept when this option is on, whatever their
                // material.
                if (ignoreCustomNamedItems) {
                    ItemMeta meta = stack.getItemMeta();
                    if (meta != null && meta.hasDisplayName()) {
                        continue;
                    }
                }

                item.remove();
                removed++;
            }
        }
        return removed;
    }

    private void tick() {
        // While disabled the task keeps running but the counter does not move.
        if (!enabled) return;

        // The reset tick returns without decrementing, so with interval 600 each sweep comes 601
        // seconds after the previous one.
        if (secondsRemaining <= 0) {
            clearItems();
            Bukkit.broadcastMessage(colorize(getMessage(
                    "clearLag.clearedMessage",
                    "clearlag.cleared_broadcast",
                    "&c[ClearLag] &fItens dropados limpos."
            )));
            secondsRemaining = Math.max(1, intervalSeconds);
            return;
        }

        if (warningSeconds.contains(secondsRemaining)) {
            Bukkit.broadcastMessage(colorize(getMessage(
                    "clearLag.warningMessage",
                    "clearlag.warning_broadcast",
                    "&6[ClearLag] &fVai limpar os itens dropados em &e{seconds}s&f."
            ).replace("{seconds}", String.valueOf(secondsRemaining))));
        }

        secondsRemaining--;
    }

    // config value first, then the translation key, then the built-in fallback
    private String getMessage(String path, String key, String fallback) {
        String configured = plugin.getConfig().getString(path);
        // A config value equal to the translation key, ignoring case, counts as unset, as does a
        // translation that returns the key unchanged.
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase(key)) {
            return configured;
        }
        String translated = plugin.tr(key);
        if (translated != null && !translated.isBlank() && !translated.equals(key)) {
            return translated;
        }
        return fallback;
    }

    private String colorize(String text) {
        // Null becomes an empty string, and '&' codes become section-sign color codes for
        // broadcast.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
