package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * While xray.enabled is on, tells staff (op or kingdoms.admin) and the console each time a player
 * starts mining a new vein of one of xray.trackedMaterials, with the count of veins of that ore
 * found since the server started. The config is read on every break, so a reload applies at once.
 */
public class XrayWatchManager implements Listener {

    /** Breaks of the same ore within 3 blocks of the previous one belong to the same vein. */
    private static final double VEIN_DISTANCE_SQUARED = 9.0D;

    /**
     * The last tracked break per player. A new break is judged against it to decide whether a new
     * vein has started.
     */
    private record OreBreak(Location location, String material) {
    }

    private final Main plugin;
    /**
     * Concurrent maps, because quit and break events may touch the same player's entries.
     */
    private final Map<UUID, OreBreak> lastBreak = new ConcurrentHashMap<>();
    /** Veins found per player and ore since the server started. */
    private final Map<UUID, Map<String, Integer>> veinCounts = new ConcurrentHashMap<>();

    public XrayWatchManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled runs after other listeners have decided. Breaks that were
     * cancelled, for example in protected areas, are never counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("xray.enabled", false)) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;
        Block block = event.getBlock();
        String material = block.getType().name();
        // Config names are trimmed and upper-cased to match Material enum names, so " diamond_ore"
        // matches DIAMOND_ORE.
        boolean tracked = plugin.getConfig().getStringList("xray.trackedMaterials").stream()
                .anyMatch(name -> name.trim().toUpperCase(Locale.ROOT).equals(material));
        if (!tracked) return;

        Location location = block.getLocation();
        // The new break is stored before the check. A vein therefore follows a chain of breaks,
        // each within 3 blocks of the one before, even if it ends far from where it started.
        OreBreak previous = lastBreak.put(player.getUniqueId(), new OreBreak(location, material));
        // Another ore or another world always starts a new vein. The world check must come first,
        // because Location.distanceSquared throws across worlds. Example: from (0,12,0), (3,12,0)
        // is 9 and the same vein; (2,12,3) is 13 and a new vein.
        if (previous != null && previous.material().equals(material)
                && location.getWorld() != null && location.getWorld().equals(previous.location().getWorld())
                && previous.location().distanceSquared(location) <= VEIN_DISTANCE_SQUARED) {
            return;
        }
        // merge returns the updated count, so the first vein of an ore reports 1.
        int count = veinCounts.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
                .merge(material, 1, Integer::sum);
        String alert = plugin.tr("xray.alert",
                "player", player.getName(),
                "material", material,
                "count", String.valueOf(count),
                "x", String.valueOf(location.getBlockX()),
                "y", String.valueOf(location.getBlockY()),
                "z", String.valueOf(location.getBlockZ()),
                "world", location.getWorld() == null ? "" : location.getWorld().getName());
        // Colour codes are stripped for the console log only; staff get the coloured line.
        plugin.getLogger().info(ChatColor.stripColor(alert));
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.isOp() || staff.hasPermission("kingdoms.admin")) {
                staff.sendMessage(alert);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the last break is cleared, so vein counts survive a rejoin. The first tracked break
        // after rejoining always counts as a new vein.
        lastBreak.remove(event.getPlayer().getUniqueId());
    }
}
