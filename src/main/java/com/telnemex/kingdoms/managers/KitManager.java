/*
 * Reads and writes the starter kit under "kit.novato" in the main config, saving the config on
 * every write. Claims go to kits.yml as the claim time in milliseconds under each player's UUID.
 * hasClaimed and getRemainingCooldownSeconds read those times, while getStarterItems rebuilds the
 * item list from the config on each call.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Starter kit ("kit.novato.*" in config.yml) and its claims, kept in kits.yml.
 */
public class KitManager {

    private final Main plugin;
    private final File claimsFile;
    /**
     * Loaded once at construction; markClaimed is the only writer.
     */
    private final FileConfiguration claims;

    public KitManager(Main plugin) {
        this.plugin = plugin;
        this.claimsFile = new File(plugin.getDataFolder(), "kits.yml");
        this.claims = YamlConfiguration.loadConfiguration(claimsFile);
    }

    public Main getPlugin() {
        return plugin;
    }

    public boolean isOneTimeKit() {
        // Defaults to true when the config has no value.
        return plugin.getConfig().getBoolean("kit.novato.singleUse", true);
    }

    public boolean hasClaimed(UUID playerId) {
        // True for any recorded claim, however old.
        return claims.contains("claims." + playerId);
    }

    public void markClaimed(UUID playerId) {
        // Overwrites an earlier claim time, which restarts the cooldown.
        claims.set("claims." + playerId, System.currentTimeMillis());
        // Saved at once, because nothing saves this manager on disable.
        try {
            claims.save(claimsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar kits.yml: " + e.getMessage());
        }
    }

    /** Seconds left before the next claim; 0 without a cooldown or a previous claim. */
    public long getRemainingCooldownSeconds(UUID playerId) {
        long cooldown = plugin.getConfig().getLong("kit.novato.repeatCooldownSeconds", 7200L);
        long last = claims.getLong("claims." + playerId, 0L);
        // A cooldown of 0 or less, or no recorded claim (read as 0), means no wait.
        if (cooldown <= 0L || last <= 0L) {
            return 0L;
        }
        // Example: a 7200-second cooldown claimed 1000 seconds ago leaves (7200000 - 1000000) /
        // 1000 = 6200 seconds. Integer division rounds down, so under a second left shows as 0.
        return Math.max(0L, (last + cooldown * 1000L - System.currentTimeMillis()) / 1000L);
    }

    /** Read from the config on every call, so config and panel edits apply at once. */
    public List<KitItem> getStarterItems() {
        List<KitItem> items = new ArrayList<>();
        for (Map<?, ?> map : plugin.getConfig().getMapList("kit.novato.items")) {
            // Materials are matched by name; entries whose material does not match are skipped
            // without a warning.
            Material material = Material.matchMaterial(String.valueOf(map.get("material")));
            if (material == null) {
                continue;
            }
            Object amount = map.get("amount");
            Object name = map.get("displayName");
            List<String> lore = new ArrayList<>();
            if (map.get("lore") instanceof List<?> lines) {
                lines.forEach(line -> lore.add(String.valueOf(line)));
            }
            // A missing or non-numeric amount becomes 1, a missing name stays null, and lore
            // entries are converted to strings.
            items.add(new KitItem(material, amount instanceof Number n ? n.intValue() : 1,
                    name == null ? null : String.valueOf(name), lore));
        }
        return items;
    }

    /** Saves every non-empty stack of the inventory (material, amount, name and lore) as the starter kit. */
    public int saveStarterKitFromInventory(PlayerInventory inventory) {
        List<KitItem> items = new ArrayList<>();
        for (ItemStack stack : inventory.getContents()) {
            // Empty slots and air are skipped; the returned count is the number of stacks kept.
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            ItemMeta meta = stack.getItemMeta();
            String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
            List<String> lore = meta != null && meta.hasLore() ? meta.getLore() : null;
            items.add(new KitItem(stack.getType(), stack.getAmount(), name, lore));
        }
        // Replaces the whole configured kit rather than adding to it.
        setStarterKitItems(items);
        return items.size();
    }

    public void setStarterKitItems(List<KitItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (KitItem item : items) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("material", item.material().name());
            map.put("amount", item.amount());
            // A null or blank name and null or empty lore are left out of the map, so
            // getStarterItems reads them back as null and an empty list.
            if (item.displayName() != null && !item.displayName().isBlank()) {
                map.put("displayName", item.displayName());
            }
            if (item.lore() != null && !item.lore().isEmpty()) {
                map.put("lore", new ArrayList<>(item.lore()));
            }
            list.add(map);
        }
        plugin.getConfig().set("kit.novato.items", list);
        // Written to disk at once.
        plugin.saveConfig();
    }

    /**
     * lore may be null for items built from an inventory stack without lore.
     */
    public record KitItem(Material material, int amount, String displayName, List<String> lore) {
    }
}
