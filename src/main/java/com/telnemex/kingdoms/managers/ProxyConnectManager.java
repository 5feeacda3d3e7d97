package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Sends players to other proxy servers over the BungeeCord channel and keeps the radius routes
 * that turn a vanilla Nether portal into a proxy transfer (config "proxyConnect.netherPortal.routes").
 */
public class ProxyConnectManager {

    private static final String ROUTES_PATH = "proxyConnect.netherPortal.routes";

    private final Main plugin;
    /**
     * Copy-on-write so portal checks can iterate the list while commands add or remove routes.
     */
    private final List<ProxyRoute> routes = new CopyOnWriteArrayList<>();

    /**
     * A route fires for a player standing in a Nether portal block within radius of its centre.
     */
    public record ProxyRoute(String id, String targetServer, String worldName, double centerX, double centerY,
                             double centerZ, double radius) {
        public boolean contains(Location location) {
            if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(worldName)
                    || location.getBlock().getType() != Material.NETHER_PORTAL) {
                return false;
            }
            double dx = location.getX() - centerX;
            double dy = location.getY() - centerY;
            double dz = location.getZ() - centerZ;
            // Compared squared to avoid a square root: with radius 4, a point offset by (2, 2, 2)
            // gives 12 <= 16 and is inside.
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }
    }

    public ProxyConnectManager(Main plugin) {
        this.plugin = plugin;
        loadRoutes();
    }

    /**
     * Sends only while proxyConnect.enabled is on, and never to a blank target or to this server
     * itself (maintenance.currentServerName).
     */
    public boolean connect(Player player, String server) {
        if (!plugin.getConfig().getBoolean("proxyConnect.enabled", false) || server == null || server.isBlank()) {
            return false;
        }
        String current = plugin.getConfig().getString("maintenance.currentServerName", "");
        // Compared trimmed and ignoring case. When the current server name is blank it never
        // matches, because a blank target was already refused.
        if (current != null && server.trim().equalsIgnoreCase(current.trim())) {
            return false;
        }
        return connectToServer(player, server);
    }

    /** Asks the proxy to move the player, whatever proxyConnect.enabled says; true once the request is sent. */
    public boolean connectToServer(Player player, String server) {
        if (player == null || !player.isOnline() || server == null || server.isBlank()) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // BungeeCord plugin message: the "Connect" subchannel followed by the target server
            // name.
            out.writeUTF("Connect");
            out.writeUTF(server.trim());
            player.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
            return true;
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().warning("Falha ao enviar " + player.getName() + " para " + server + ": " + error.getMessage());
            return false;
        }
    }

    /** The server a joining player is sent to (proxyConnect.defaultServer); blank sends nobody. */
    public String getDefaultServer() {
        return plugin.getConfig().getString("proxyConnect.defaultServer", "");
    }

    public boolean isPortalTransferEnabled() {
        return plugin.getConfig().getBoolean("proxyConnect.enabled", false)
                && plugin.getConfig().getBoolean("proxyConnect.netherPortal.enabled", false);
    }

    /** Centres a route on the Nether portal blocks within radius of the player; null when there are none. */
    public ProxyRoute createRadiusRoute(Player player, String id, String targetServer, double radius) {
        // A radius of zero or less returns null.
        if (radius <= 0) {
            return null;
        }
        Location origin = player.getLocation();
        World world = origin.getWorld();
        // Scans the cube of blocks that encloses the sphere: radius 2.5 gives -3..3 on each axis,
        // 343 blocks, and the distance test below keeps only those within the sphere.
        int reach = (int) Math.ceil(radius);
        double sumX = 0;
        double sumY = 0;
        double sumZ = 0;
        int found = 0;
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    Block block = world.getBlockAt(origin.getBlockX() + x, origin.getBlockY() + y, origin.getBlockZ() + z);
                    double cx = block.getX() + 0.5D;
                    double cy = block.getY() + 0.5D;
                    double cz = block.getZ() + 0.5D;
                    // Distance is measured from the player's exact position to the centre of each
                    // block.
                    if (block.getType() == Material.NETHER_PORTAL && origin.distanceSquared(new Location(world, cx, cy, cz)) <= radius * radius) {
                        sumX += cx;
                        sumY += cy;
                        sumZ += cz;
                        found++;
                    }
                }
            }
        }
        if (found == 0) {
            return null;
        }
        // The centre is the mean of the portal block centres; blocks at x 10 and 11 have centres
        // 10.5 and 11.5, giving x 11.0.
        return new ProxyRoute(id, targetServer, world.getName(), sumX / found, sumY / found, sumZ / found, radius);
    }

    /** Stores the route under its id, replacing one with the same id; false for an id with a dot (a config path). */
    public boolean saveRoute(String group, ProxyRoute route) {
        if (route.id().contains(".")) {
            return false;
        }
        // createSection replaces any section already stored under this id.
        ConfigurationSection section = plugin.getConfig().createSection(ROUTES_PATH + "." + route.id());
        section.set("server", route.targetServer());
        section.set("world", route.worldName());
        section.set("x", route.centerX());
        section.set("y", route.centerY());
        section.set("z", route.centerZ());
        section.set("radius", route.radius());
        plugin.saveConfig();
        // Replaced in memory ignoring case, so an id differing only in case takes the old route's
        // place.
        routes.removeIf(existing -> existing.id().equalsIgnoreCase(route.id()));
        routes.add(route);
        return true;
    }

    public boolean removeRoute(String id) {
        ProxyRoute route = routes.stream().filter(existing -> existing.id().equalsIgnoreCase(id)).findFirst().orElse(null);
        if (route == null) {
            return false;
        }
        routes.remove(route);
        // Setting null removes the route's section from config.
        plugin.getConfig().set(ROUTES_PATH + "." + route.id(), null);
        plugin.saveConfig();
        return true;
    }

    public List<ProxyRoute> getRadiusRoutes() {
        // A copy, so callers cannot change the stored routes.
        return new ArrayList<>(routes);
    }

    private void loadRoutes() {
        routes.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(ROUTES_PATH);
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection route = section.getConfigurationSection(id);
            if (route != null) {
                // A route stored without a radius gets 4.0.
                routes.add(new ProxyRoute(id, route.getString("server", ""), route.getString("world", ""),
                        route.getDouble("x"), route.getDouble("y"), route.getDouble("z"), route.getDouble("radius", 4.0D)));
            }
        }
    }
}
