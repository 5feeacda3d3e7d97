/*
 * Keeps two kinds of proxy portal in memory and mirrors them to a YAML file: visual blocks, made
 * when a tagged note block item is placed, and cuboid areas built from a two-corner selection that
 * each player keeps. Every change to blocks or areas calls save(), which rewrites the whole file
 * from the maps, and reload() rebuilds the maps from that file. After start(), a timer runs
 * checkPlayers every 5 ticks. For each online player it resolves a destination through
 * findDestination, which checks areas first and then ProxyConnectManager radius routes. It adds up
 * the time the player spends inside, and once the warm-up passes it asks ProxyConnectManager to
 * connect them, storing the return mode for consumeReturnMode. Listeners track join times for
 * suppression, keep visual blocks in step with breaks, and cancel vanilla nether travel inside a
 * destination.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Proxy portals built with /proxyportal: visual note-block portal blocks and cuboid areas that send
 * a player who stays inside for the warm-up to their target server. It also fires the radius routes
 * of ProxyConnectManager. Stored in proxy_portals.yml.
 */
public class ProxyPortalManager implements Listener {

    /** The note-block state Bedrock shows as a portal block (BedrockPortalBridge). */
    private static final String PORTAL_STATE = "minecraft:note_block[instrument=bit,note=24,powered=false]";
    /**
     * Period of checkPlayers in ticks, and also the amount added to insideTicks on each pass, so
     * the warm-up is counted in steps of 5: with a 30-tick warm-up the player is sent on the sixth
     * straight pass inside (5, 10, … 30).
     */
    private static final long CHECK_PERIOD_TICKS = 5L;

    private final Main plugin;
    private final File dataFile;
    private final NamespacedKey serverKey;
    private final NamespacedKey groupKey;
    /**
     * Keyed by ids such as "lobby-1"; the id is also the YAML key in save().
     */
    private final Map<String, VisualBlock> visualBlocks = new ConcurrentHashMap<>();
    /**
     * Keyed by the id given to createArea; removePortal uses one id for both maps, so a visual
     * block and an area with the same id are removed together.
     */
    private final Map<String, ProxyArea> areas = new ConcurrentHashMap<>();
    /**
     * Selections live only in memory: they are never saved and are dropped on quit.
     */
    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
    /**
     * Ticks spent inside a destination without a break; cleared when the player leaves, is
     * suppressed, is sent, or quits.
     */
    private final Map<UUID, Long> insideTicks = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which no new transfer attempt starts.
     */
    private final Map<UUID, Long> cooldownUntil = new ConcurrentHashMap<>();
    /**
     * A player with no entry here counts as joined at 0 and is never suppressed.
     */
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
    /**
     * Written only after a successful connect; read and removed by consumeReturnMode.
     */
    private final Map<UUID, String> returnModes = new ConcurrentHashMap<>();
    private BukkitTask task;

    public record VisualBlock(String id, String worldName, int x, int y, int z) {
    }

    public record Selection(Location pos1, Location pos2) {
        public boolean isComplete() {
            return pos1 != null && pos2 != null;
        }

        /**
         * False while a corner is missing or when pos1 has no world.
         */
        public boolean isSameWorld() {
            return isComplete() && pos1.getWorld() != null && pos1.getWorld().equals(pos2.getWorld());
        }
    }

    /** Corners are stored as the minimum (x1, y1, z1) and maximum (x2, y2, z2) block. */
    public record ProxyArea(String id, String targetServer, String returnMode, String worldName,
                            int x1, int y1, int z1, int x2, int y2, int z2) {
        /**
         * Both bounds are inclusive block coordinates, so an area whose x1 equals x2 still holds
         * that one column of blocks; a null location or world gives false.
         */
        public boolean contains(Location location) {
            return location != null && location.getWorld() != null && location.getWorld().getName().equals(worldName)
                    && location.getBlockX() >= x1 && location.getBlockX() <= x2
                    && location.getBlockY() >= y1 && location.getBlockY() <= y2
                    && location.getBlockZ() >= z1 && location.getBlockZ() <= z2;
        }
    }

    private record Destination(String server, String returnMode) {
    }

    public ProxyPortalManager(Main plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "proxy_portals.yml");
        this.serverKey = new NamespacedKey(plugin, "proxy_portal_server");
        this.groupKey = new NamespacedKey(plugin, "proxy_portal_group");
        // Loads the saved portals at construction, so the maps are filled before start() and
        // before any event reaches this listener.
        reload();
    }

    public void start() {
        // First run comes after one period and then repeats every period on the main thread, where
        // checkPlayers may use the Bukkit API.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::checkPlayers, CHECK_PERIOD_TICKS, CHECK_PERIOD_TICKS);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        // Writes the current maps even when nothing changed.
        save();
    }

    /** A note block that, once placed, becomes a visual portal block named after its group or server. */
    public ItemStack createPortalItem(String targetServer, String group) {
        ItemStack stack = new ItemStack(Material.NOTE_BLOCK);
        ItemMeta meta = stack.getItemMeta();
        // onPlace looks for the server tag to recognise the item; the group tag is read with "" as
        // its default.
        meta.getPersistentDataContainer().set(serverKey, PersistentDataType.STRING, targetServer);
        meta.getPersistentDataContainer().set(groupKey, PersistentDataType.STRING, group);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Marks the block the player looks at as corner 1 or 2; null when no block is in reach. */
    public Location setPosition(Player player, int corner) {
        // Only blocks within 8 blocks of the player count.
        Block block = player.getTargetBlockExact(8);
        if (block == null) {
            return null;
        }
        Location location = block.getLocation();
        // The other corner is kept, so the two corners may be set in any order; any corner value
        // other than 1 sets corner 2.
        Selection current = selections.getOrDefault(player.getUniqueId(), new Selection(null, null));
        selections.put(player.getUniqueId(), corner == 1
                ? new Selection(location, current.pos2())
                : new Selection(current.pos1(), location));
        return location;
    }

    public Selection getSelection(Player player) {
        return selections.get(player.getUniqueId());
    }

    /** Null for an id with a dot (a YAML path). */
    public ProxyArea createArea(Player player, String id, String targetServer) {
        // save() would split a dotted id into nested YAML sections, and reload() would not read it
        // back under the same id.
        if (id.contains(".")) {
            return null;
        }
        // Relies on the caller having a complete selection; the world comes from pos1 alone.
        Selection selection = getSelection(player);
        Location a = selection.pos1();
        Location b = selection.pos2();
        // Corners are normalised so contains() does not depend on click order: pos1 (10,64,-5) and
        // pos2 (3,70,2) give min (3,64,-5) and max (10,70,2). New areas take the configured
        // default return mode, and an existing id is replaced.
        ProxyArea area = new ProxyArea(id, targetServer,
                plugin.getConfig().getString("proxyConnect.netherPortal.defaultReturnMode", "spawn"), a.getWorld().getName(),
                Math.min(a.getBlockX(), b.getBlockX()), Math.min(a.getBlockY(), b.getBlockY()), Math.min(a.getBlockZ(), b.getBlockZ()),
                Math.max(a.getBlockX(), b.getBlockX()), Math.max(a.getBlockY(), b.getBlockY()), Math.max(a.getBlockZ(), b.getBlockZ()));
        areas.put(id, area);
        save();
        return area;
    }

    public boolean removePortal(String id) {
        // The |= keeps the result true if either map held the id; the file is rewritten only when
        // something was removed.
        boolean removed = visualBlocks.remove(id) != null;
        removed |= areas.remove(id) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public List<VisualBlock> getVisualBlocks() {
        // A copy, so callers can iterate while the map changes.
        return new ArrayList<>(visualBlocks.values());
    }

    public List<ProxyArea> getAreas() {
        return new ArrayList<>(areas.values());
    }

    public boolean setReturnMode(String id, String mode) {
        ProxyArea area = areas.get(id);
        if (area == null) {
            return false;
        }
        // Records are immutable, so the area is rebuilt with only the mode replaced.
        areas.put(id, new ProxyArea(area.id(), area.targetServer(), mode, area.worldName(),
                area.x1(), area.y1(), area.z1(), area.x2(), area.y2(), area.z2()));
        save();
        return true;
    }

    public int clearAreas() {
        int count = areas.size();
        areas.clear();
        save();
        return count;
    }

    public int clearAll() {
        // Counted before clearing, so the result is the number of entries removed.
        int count = areas.size() + visualBlocks.size();
        areas.clear();
        visualBlocks.clear();
        save();
        return count;
    }

    public void reload() {
        // Clearing first makes entries deleted from the file disappear from memory; a missing file
        // loads as an empty configuration.
        visualBlocks.clear();
        areas.clear();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection visuals = data.getConfigurationSection("visualBlocks");
        if (visuals != null) {
            for (String id : visuals.getKeys(false)) {
                // Missing coordinates read as 0.
                visualBlocks.put(id, new VisualBlock(id, visuals.getString(id + ".world", ""),
                        visuals.getInt(id + ".x"), visuals.getInt(id + ".y"), visuals.getInt(id + ".z")));
            }
        }
        ConfigurationSection saved = data.getConfigurationSection("areas");
        if (saved != null) {
            for (String id : saved.getKeys(false)) {
                // A missing return mode becomes "spawn"; a blank server is resolved later, in
                // findDestination.
                areas.put(id, new ProxyArea(id, saved.getString(id + ".server", ""), saved.getString(id + ".returnMode", "spawn"),
                        saved.getString(id + ".world", ""), saved.getInt(id + ".x1"), saved.getInt(id + ".y1"), saved.getInt(id + ".z1"),
                        saved.getInt(id + ".x2"), saved.getInt(id + ".y2"), saved.getInt(id + ".z2")));
            }
        }
    }

    /** The return mode of the portal the player last left through, removed once read; null when none. */
    public String consumeReturnMode(UUID uuid) {
        return returnModes.remove(uuid);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR priority records the time after the other join handlers have run.
        joinedAt.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // returnModes and cooldownUntil survive a quit, so a stored return mode can still be
        // consumed and the cooldown still holds.
        joinedAt.remove(uuid);
        insideTicks.remove(uuid);
        selections.remove(uuid);
    }

    /** Vanilla travel is cancelled inside a radius route, which the proxy transfer replaces. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // Only nether portal travel is affected; when transfer is disabled findDestination returns
        // null and vanilla travel goes ahead.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL && findDestination(event.getFrom()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemMeta meta = event.getItemInHand().getItemMeta();
        // Only items carrying the server tag, such as those from createPortalItem, become visual
        // blocks.
        if (meta == null || !meta.getPersistentDataContainer().has(serverKey, PersistentDataType.STRING)) {
            return;
        }
        String group = meta.getPersistentDataContainer().getOrDefault(groupKey, PersistentDataType.STRING, "");
        String server = meta.getPersistentDataContainer().getOrDefault(serverKey, PersistentDataType.STRING, "");
        // Name base: the group, else the server, else "portal".
        String base = !group.isBlank() ? group : !server.isBlank() ? server : "portal";
        int number = 1;
        // Takes the smallest free number: with "lobby-2" taken and "lobby-1" removed earlier, the
        // new block is "lobby-1".
        while (visualBlocks.containsKey(base + "-" + number)) {
            number++;
        }
        Block block = event.getBlockPlaced();
        // Overwrites the placed note block with the fixed portal state.
        block.setBlockData(Bukkit.createBlockData(PORTAL_STATE));
        visualBlocks.put(base + "-" + number, new VisualBlock(base + "-" + number, block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ()));
        save();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        VisualBlock visual = visualAt(event.getBlock());
        if (visual != null) {
            visualBlocks.remove(visual.id());
            save();
        }
    }

    /** A right click would change the note and with it the block Bedrock shows. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only right clicks on a block are cancelled; left clicks and breaking still pass.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && visualAt(event.getClickedBlock()) != null) {
            event.setCancelled(true);
        }
    }

    private VisualBlock visualAt(Block block) {
        if (block == null) {
            return null;
        }
        // A linear scan over every visual block, run on each break and right click.
        for (VisualBlock visual : visualBlocks.values()) {
            if (visual.x() == block.getX() && visual.y() == block.getY() && visual.z() == block.getZ()
                    && visual.worldName().equals(block.getWorld().getName())) {
                return visual;
            }
        }
        return null;
    }

    /** Areas first, then radius routes; a blank area target uses proxyConnect.netherPortal.targetServer. */
    private Destination findDestination(Location location) {
        ProxyConnectManager proxy = plugin.getProxyConnectManager();
        // With no manager, or transfer disabled, neither areas nor routes apply, and onPortal
        // stops cancelling travel as well.
        if (proxy == null || !proxy.isPortalTransferEnabled()) {
            return null;
        }
        // Areas take precedence over every radius route; ConcurrentHashMap has no fixed order, so
        // which of two overlapping areas wins is not defined.
        for (ProxyArea area : areas.values()) {
            if (area.contains(location)) {
                // The fallback key itself defaults to "".
                String server = area.targetServer().isBlank()
                        ? plugin.getConfig().getString("proxyConnect.netherPortal.targetServer", "")
                        : area.targetServer();
                return new Destination(server, area.returnMode());
            }
        }
        for (ProxyConnectManager.ProxyRoute route : proxy.getRadiusRoutes()) {
            if (route.contains(location)) {
                // Radius routes always use the configured default return mode.
                return new Destination(route.targetServer(),
                        plugin.getConfig().getString("proxyConnect.netherPortal.defaultReturnMode", "spawn"));
            }
        }
        return null;
    }

    /**
     * A player inside a portal for warmupTicks is sent, unless within joinSuppressMillis of joining
     * or cooldownSeconds of the last attempt.
     */
    private void checkPlayers() {
        long now = System.currentTimeMillis();
        // Config is read once per pass, so edits take effect on the next pass.
        long suppress = plugin.getConfig().getLong("proxyConnect.netherPortal.joinSuppressMillis", 8000L);
        long warmup = plugin.getConfig().getLong("proxyConnect.netherPortal.warmupTicks", 30L);
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Destination destination = findDestination(player.getLocation());
            // Joined at 1000 ms with a suppression of 8000 ms means no counting before 9000 ms;
            // clearing insideTicks here makes the warm-up start again from zero after any
            // interruption.
            if (destination == null || now < joinedAt.getOrDefault(uuid, 0L) + suppress
                    || now < cooldownUntil.getOrDefault(uuid, 0L)) {
                insideTicks.remove(uuid);
                continue;
            }
            // merge adds one period and returns the new total.
            if (insideTicks.merge(uuid, CHECK_PERIOD_TICKS, Long::sum) < warmup) {
                continue;
            }
            // Cleared before sending, so the next entry starts a new warm-up.
            insideTicks.remove(uuid);
            // The cooldown is set before connecting, so a failed connect also waits; 3 seconds
            // becomes now + 3000 ms.
            cooldownUntil.put(uuid, now + plugin.getConfig().getLong("proxyConnect.netherPortal.cooldownSeconds", 3L) * 1000L);
            // findDestination only returns a destination when this manager exists, so the call has
            // a target.
            if (plugin.getProxyConnectManager().connect(player, destination.server())) {
                returnModes.put(uuid, destination.returnMode());
                String message = plugin.getConfig().getString("proxyConnect.netherPortal.message", "");
                // A blank message sends nothing; otherwise {server} is filled in and & colour
                // codes are translated.
                if (message != null && !message.isBlank()) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{server}", destination.server())));
                }
            }
        }
    }

    private void save() {
        // A fresh configuration built only from the maps, so the file ends up matching memory
        // exactly.
        YamlConfiguration data = new YamlConfiguration();
        for (VisualBlock visual : visualBlocks.values()) {
            String path = "visualBlocks." + visual.id();
            data.set(path + ".world", visual.worldName());
            data.set(path + ".x", visual.x());
            data.set(path + ".y", visual.y());
            data.set(path + ".z", visual.z());
        }
        for (ProxyArea area : areas.values()) {
            String path = "areas." + area.id();
            data.set(path + ".server", area.targetServer());
            data.set(path + ".returnMode", area.returnMode());
            data.set(path + ".world", area.worldName());
            data.set(path + ".x1", area.x1());
            data.set(path + ".y1", area.y1());
            data.set(path + ".z1", area.z1());
            data.set(path + ".x2", area.x2());
            data.set(path + ".y2", area.y2());
            data.set(path + ".z2", area.z2());
        }
        try {
            data.save(dataFile);
        } catch (IOException error) {
            plugin.getLogger().warning("Falha ao salvar proxy_portals.yml: " + error.getMessage());
        }
    }
}
