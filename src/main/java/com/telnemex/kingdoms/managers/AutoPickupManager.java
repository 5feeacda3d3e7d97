/*
 * Decides for each player whether drops go straight into their inventory, and performs that
 * transfer. The enabled check applies, in order, the feature switch, a permission gate, a
 * force-all switch, and finally a per-player value. Each player's value is read from
 * autopickup.yml overrides or, when absent, from autoPickup.defaultEnabled. Overrides store only
 * values that differ from the default, so changing the default flips every player who has no
 * override. pickUpItems adds clones of the drops to the inventory and returns what did not fit for
 * the caller to handle. It plays a sound when anything was taken and sends an inventory-full
 * message limited to one per cooldown.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AutoPickupManager {
    /**
     * Minimum gap between two inventory-full messages to one player. A second overflow 1 s after a
     * notice is silent, but one 2 s after is shown.
     */
    private static final long PICKUP_NOTIFY_COOLDOWN_MS = 1500L;

    private final Main plugin;
    private final File file;
    private FileConfiguration config;
    /**
     * Holds only players whose choice differs from the default; a missing entry means the default
     * applies.
     */
    private final Map<UUID, Boolean> overrides = new HashMap<>();
    /**
     * Epoch ms of each player's last inventory-full message, kept in memory only.
     */
    private final Map<UUID, Long> lastInventoryFullNotice = new ConcurrentHashMap<>();

    public AutoPickupManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "autopickup.yml");
        loadSettings();
    }

    /** Plugin dono. */
    public Main plugin() {
        return plugin;
    }

    public boolean toggle(Player player) {
        // Flips the effective state, which already includes the feature, permission and force
        // checks, not just the stored override.
        boolean next = !isEnabledFor(player);
        setEnabledFor(player.getUniqueId(), next);
        return next;
    }

    public void setEnabledFor(UUID uuid, boolean enabled) {
        if (uuid == null) return;
        // A value equal to the default deletes the override and its YAML key instead of storing
        // it. For example, with default true, disabling stores false and enabling again removes
        // the entry. Every call saves the file.
        if (enabled == isDefaultEnabled()) {
            overrides.remove(uuid);
            config.set(uuid.toString(), null);
        } else {
            overrides.put(uuid, enabled);
            config.set(uuid.toString(), enabled);
        }
        save();
    }

    public boolean isEnabledFor(Player player) {
        if (player == null) return false;
        if (!isFeatureEnabled()) return false;
        // Any one of the autopickup permission, the admin permission or op status passes this
        // gate.
        if (!(player.hasPermission("kingdoms.autopickup")
            || player.hasPermission("kingdoms.admin")
            || player.isOp())) return false;
        // Force beats a player's own opt-out, but not the feature switch or the permission gate
        // above.
        if (isForceEnabledForAll()) return true;
        return isPlayerEnabled(player.getUniqueId());
    }

    public boolean isPlayerEnabled(UUID uuid) {
        if (uuid == null) return false;
        Boolean override = overrides.get(uuid);
        // Ignores the feature, permission and force switches, and reports only the stored choice
        // or the default.
        return override != null ? override : isDefaultEnabled();
    }

    public boolean blocksEnabled() {
        return plugin.getConfig().getBoolean("autoPickup.blocks", true);
    }

    public boolean mobsEnabled() {
        return plugin.getConfig().getBoolean("autoPickup.mobs", true);
    }

    public boolean fishingEnabled() {
        return plugin.getConfig().getBoolean("autoPickup.fishing", true);
    }

    /**
     * Coloca itens no inventario do player, retornando o que nao coube.
     */
    public List<ItemStack> pickUpItems(Player player, Collection<ItemStack> drops, Location fallbackLocation) {
        // Always returns a new list, which is empty for a null player or null or empty drops.
        List<ItemStack> leftovers = new ArrayList<>();
        if (player == null || drops == null || drops.isEmpty()) {
            return leftovers;
        }
        boolean pickedAny = false;
        boolean hadLeftovers = false;
        for (ItemStack item : drops) {
            // Null, air and non-positive stacks are skipped and never show up in leftovers.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            // The caller's stack is not passed to the inventory; only a clone is.
            ItemStack copy = item.clone();
            int amountBefore = copy.getAmount();
            HashMap<Integer, ItemStack> remaining = player.getInventory().addItem(copy);
            // Total that did not fit. For example, 64 items with room for 40 leave 24, so 64 > 24
            // counts as a pickup and 24 go to leftovers.
            int leftoverAmount = remaining.values().stream().mapToInt(ItemStack::getAmount).sum();
            if (amountBefore > leftoverAmount) {
                pickedAny = true;
            }
            if (!remaining.isEmpty()) {
                hadLeftovers = true;
                leftovers.addAll(remaining.values());
            }
        }
        if (pickedAny) {
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.25f, 1.2f);
        }
        // Leftovers trigger the notice only when a fallback location was given. The location
        // itself is not used here, and leftovers are returned either way.
        if (hadLeftovers && fallbackLocation != null) {
            sendInventoryFullNotice(player);
        }
        return leftovers;
    }

    public String getStatusMessage(Player player) {
        // Each placeholder value is itself a translated on/off or yes/no string.
        return plugin.tr("autopickup.status",
            "state", plugin.tr(isEnabledFor(player) ? "autopickup.state_on" : "autopickup.state_off"),
            "default", plugin.tr(isDefaultEnabled() ? "autopickup.yes" : "autopickup.no"),
            "toggle", plugin.tr(isPlayerToggleAllowed() ? "autopickup.yes" : "autopickup.no"),
            "forced", plugin.tr(isForceEnabledForAll() ? "autopickup.yes" : "autopickup.no"),
            "notify", plugin.tr(isNotifyInventoryFull() ? "autopickup.yes" : "autopickup.no"));
    }

    public boolean isFeatureEnabled() {
        return plugin.getConfig().getBoolean("autoPickup.enabled", true);
    }

    private boolean isDefaultEnabled() {
        return plugin.getConfig().getBoolean("autoPickup.defaultEnabled", true);
    }

    public boolean isForceEnabledForAll() {
        return plugin.getConfig().getBoolean("autoPickup.forceEnabledForAll", false);
    }

    public boolean isPlayerToggleAllowed() {
        return plugin.getConfig().getBoolean("autoPickup.allowPlayerToggle", true);
    }

    public boolean isNotifyInventoryFull() {
        return plugin.getConfig().getBoolean("autoPickup.notifyInventoryFull", true);
    }

    /** Salva autopickup.yml. */
    public void saveIfNeeded() {
        // Always writes the file, whether or not anything changed.
        save();
    }

    private void sendInventoryFullNotice(Player player) {
        if (player == null || !plugin.getConfig().getBoolean("autoPickup.notifyInventoryFull", true)) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastInventoryFullNotice.getOrDefault(player.getUniqueId(), 0L);
        // With no previous entry, last is 0, so the first notice always passes.
        if (now - last < PICKUP_NOTIFY_COOLDOWN_MS) {
            return;
        }
        lastInventoryFullNotice.put(player.getUniqueId(), now);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("autoPickup.inventoryFullMessage", "&eSeu inventario encheu. O resto caiu no chao.")));
    }

    private void loadSettings() {
        // Creates an empty file when none exists; creation errors are swallowed and loading goes
        // on with an empty config.
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
        // Top-level keys are UUID strings, and each value read as a boolean becomes an override.
        for (String key : config.getKeys(false)) {
            try {
                overrides.put(UUID.fromString(key), config.getBoolean(key));
            } catch (IllegalArgumentException ignored) {
                /* entrada invalida do YAML; ignora. */
            }
        }
    }

    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar autopickup.yml: " + e.getMessage());
        }
    }
}
