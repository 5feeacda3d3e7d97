/*
 * Removes configured blocked materials from players' inventories and, optionally, their ender
 * chests, while skipping operators and holders of kingdoms.admin. reload fills the flags and
 * material set from config. Scans run immediately, through removeBlockedItems or
 * scanOnlinePlayers, or are deferred to the next server tick by scheduleScan, which merges
 * repeated requests for one player. Both notification messages share one per-player cooldown.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BlockedItemsManager {

    /**
     * Cooldown in milliseconds shared by the "prevented" and "removed" messages, since both write
     * the same notifyTimes entry.
     */
    private static final long notifyCooldownMillis = 2500L;

    private final Main plugin;
    private final Set<Material> blockedMaterials = new HashSet<>();
    private final ConcurrentHashMap<UUID, Long> notifyTimes = new ConcurrentHashMap<>();
    /**
     * Holds players that already have a deferred scan queued; a concurrent set so scheduleScan can
     * be called from any thread.
     */
    private final Set<UUID> pendingScans = ConcurrentHashMap.newKeySet();

    private boolean enabled;
    private boolean notifyPlayer;
    private boolean scanEnderChest;

    public BlockedItemsManager(Main plugin) {
        this.plugin = plugin;
        this.reload();
    }

    /**
     * Also run by the constructor. The feature defaults to disabled, so nothing is removed until
     * config enables it. Names are trimmed and upper-cased, so " diamond_sword " matches
     * DIAMOND_SWORD; names that match no Material constant are skipped silently.
     */
    public void reload() {
        enabled = plugin.getConfig().getBoolean("blockedItems.enabled", false);
        notifyPlayer = plugin.getConfig().getBoolean("blockedItems.notifyPlayer", true);
        scanEnderChest = plugin.getConfig().getBoolean("blockedItems.scanEnderChest", true);

        // Clearing first ensures materials dropped from config stop being blocked after a reload.
        blockedMaterials.clear();
        for (String materialName : plugin.getConfig().getStringList("blockedItems.materials")) {
            if (materialName == null || materialName.isBlank()) {
                continue;
            }
            try {
                blockedMaterials.add(Material.valueOf(materialName.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBlocked(ItemStack stack) {
        return stack != null && stack.getType() != null && blockedMaterials.contains(stack.getType());
    }

    public boolean isExempt(Player player) {
        return player != null && (player.isOp() || player.hasPermission("kingdoms.admin"));
    }

    /**
     * Returns the number of slots cleared, not item amounts, so one stack of 64 counts as 1.
     * Returns 0 when disabled, for null, or for exempt players. The inventory update and the
     * message happen only when something was removed.
     */
    public int removeBlockedItems(Player player, boolean notify) {
        if (!enabled || player == null || isExempt(player)) {
            return 0;
        }

        int removed = clearBlockedItems(player.getInventory());
        if (scanEnderChest) {
            removed += clearBlockedItems(player.getEnderChest());
        }

        if (removed > 0) {
            player.updateInventory();
            if (notify) {
                notifyRemoved(player);
            }
        }
        return removed;
    }

    /**
     * The timestamp is stored before the cooldown test, so suppressed calls also restart the
     * window. With calls at 0, 2000 and 4000 ms, only the first sends a message, because 4000 −
     * 2000 < 2500.
     */
    public void notifyPrevented(Player player) {
        if (!enabled || !notifyPlayer || player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long previous = notifyTimes.put(player.getUniqueId(), now);
        if (previous != null && now - previous < notifyCooldownMillis) {
            return;
        }
        player.sendMessage(plugin.tr("blockeditems.prevented"));
    }

    /**
     * Same cooldown rule as notifyPrevented, on the shared timestamp. A removal message within 2.5
     * s of a prevented message is therefore suppressed.
     */
    public void notifyRemoved(Player player) {
        if (!enabled || !notifyPlayer || player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long previous = notifyTimes.put(player.getUniqueId(), now);
        if (previous != null && now - previous < notifyCooldownMillis) {
            return;
        }
        player.sendMessage(plugin.tr("blockeditems.removed"));
    }

    /**
     * If a scan is already queued, add returns false and the request is dropped, so the first
     * request's notify flag decides the merged scan. The task removes the UUID before scanning so
     * later triggers can queue again, and it skips players who logged off meanwhile.
     */
    public void scheduleScan(Player player, boolean notify) {
        if (!enabled || player == null || isExempt(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        if (!pendingScans.add(uuid)) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            pendingScans.remove(uuid);
            if (!player.isOnline()) {
                return;
            }
            removeBlockedItems(player, notify);
        });
    }

    /**
     * Exempt players are filtered inside removeBlockedItems, not here.
     */
    public void scanOnlinePlayers(boolean notify) {
        if (!enabled) {
            return;
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            removeBlockedItems(player, notify);
        }
    }

    /**
     * Iterates a snapshot from getContents but clears the live inventory by the same slot index,
     * so indexes must match. A null inventory counts as nothing removed.
     */
    private int clearBlockedItems(Inventory inventory) {
        if (inventory == null) {
            return 0;
        }

        int removed = 0;
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (isBlocked(contents[slot])) {
                inventory.clear(slot);
                removed++;
            }
        }
        return removed;
    }
}
