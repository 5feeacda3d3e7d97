/*
 * Handles the capture stick, a stick marked in its persistent data that turns whitelisted mobs
 * into their spawn eggs. reload reads the gravetoCapture section into an enabled flag and a set of
 * entity types, and the constructor calls it once. Per-player cooldowns are kept in memory as
 * expiry timestamps. Item names and lore come from translations, with English fallbacks.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GravetoManager {
    private final Main plugin;
    private final NamespacedKey captureKey;
    /**
     * Rebuilt from scratch on each reload and only read elsewhere.
     */
    private final Set<EntityType> captureWhitelist = new HashSet<>();
    /**
     * Values are absolute expiry times in epoch milliseconds, not durations.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private boolean enabled = true;

    public GravetoManager(Main plugin) {
        this.plugin = plugin;
        this.captureKey = new NamespacedKey(plugin, "graveto_captura");
        reload();
    }

    public void reload() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("gravetoCapture");
        // A missing section leaves the feature on.
        enabled = section == null || section.getBoolean("enabled", true);
        captureWhitelist.clear();
        List<String> raw = section == null ? List.of() : section.getStringList("whitelist");
        // An empty or missing list falls back to the built-in farm and water animals.
        if (raw.isEmpty()) {
            raw = List.of("COW", "SHEEP", "HORSE", "DONKEY", "MULE", "PIG", "CHICKEN",
                    "RABBIT", "GOAT", "BEE", "COD", "SALMON", "TROPICAL_FISH",
                    "PUFFERFISH", "SQUID", "GLOW_SQUID");
        }
        for (String name : raw) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // Names are trimmed and upper-cased, so " cow" matches COW; names that are not
            // EntityType constants are dropped without a message.
            try {
                captureWhitelist.add(EntityType.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isEnabled() {
        // Both the config flag and the "graveto" module toggle must be on; without a toggle
        // manager only the flag counts.
        return enabled && (plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("graveto"));
    }

    public long getRemainingCooldown(UUID uuid) {
        if (uuid == null) {
            return 0L;
        }
        // Expiry minus now, floored at zero: a cooldown started at 1000 with 45000 ms expires at
        // 46000, so at 20000 this returns 26000; unknown players get 0.
        return Math.max(0L, cooldowns.getOrDefault(uuid, 0L) - System.currentTimeMillis());
    }

    public void startCooldown(UUID uuid) {
        if (uuid == null) {
            return;
        }
        // Negative config values become 0, and zero clears any running cooldown instead of storing
        // one.
        long millis = Math.max(0L, plugin.getConfig().getLong("toolRequestCooldowns.gravetoMillis", 45000L));
        if (millis <= 0L) {
            cooldowns.remove(uuid);
            return;
        }
        cooldowns.put(uuid, System.currentTimeMillis() + millis);
    }

    public ItemStack createCaptureStick() {
        ItemStack stack = new ItemStack(Material.STICK);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(translateOrDefault("graveto.item_name", ChatColor.GOLD + "Capture Stick"));
        meta.setLore(List.of(
                translateOrDefault("graveto.item_lore_1", ChatColor.GRAY + "Sneak and right click an allowed mob."),
                translateOrDefault("graveto.item_lore_2", ChatColor.GRAY + "The mob becomes a spawn egg.")
        ));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // This byte is what isCaptureStick checks; the display name and lore are not used to
        // recognise the item.
        meta.getPersistentDataContainer().set(captureKey, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return stack;
    }

    public boolean isCaptureStick(ItemStack stack) {
        if (stack == null || stack.getType() != Material.STICK) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        Byte marker = meta.getPersistentDataContainer().get(captureKey, PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    public Material getSpawnEggFor(EntityType type) {
        // Uses the config flag alone, not the module toggle that isEnabled also checks.
        if (!enabled || type == null || !captureWhitelist.contains(type)) {
            return null;
        }
        // The egg is found by name, so COW gives COW_SPAWN_EGG; types without such a material
        // yield null.
        Material egg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
        return egg == null || egg.isAir() ? null : egg;
    }

    private String translateOrDefault(String key, String fallback) {
        String value = plugin.tr(key);
        // plugin.tr returning the key itself is treated as a missing translation.
        if (value == null || value.isBlank() || value.equals(key)) {
            return fallback;
        }
        return ChatColor.translateAlternateColorCodes('&', value);
    }
}
