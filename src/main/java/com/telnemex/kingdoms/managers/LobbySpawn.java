/*
 * Stores a lobby spawn point in the plugin config under lobbySpawn and sends players there.
 * Construction fills in missing defaults for three switches: enabled, returnOnJoin and
 * saveBackBeforeTeleport. getSpawnLocation rebuilds the point from the stored world and
 * coordinates, and teleportToLobby checks the switches, optionally saves the player's previous
 * spot to the PlayerLocationStore and then teleports. scheduleReturnOnJoin first asks the proxy
 * connect manager to connect the player, then queues several delayed teleport attempts that stop
 * after the first success.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class LobbySpawn {
    private static final String SECTION_KEY = "lobbySpawn";
    // ticks after join at which the lobby teleport is retried
    private static final long[] RETURN_DELAYS = {1L, 10L, 30L, 60L};

    private final Main plugin;
    private final PlayerLocationStore backLocations;

    public LobbySpawn(Main plugin, PlayerLocationStore backLocations) {
        this.plugin = plugin;
        this.backLocations = backLocations;
        ensureDefaults();
    }

    /**
     * Only missing keys are written and the config is saved once, only when one was added, so
     * values an admin set are kept.
     */
    public void ensureDefaults() {
        boolean changed = false;
        if (!plugin.getConfig().isSet("lobbySpawn.enabled")) {
            plugin.getConfig().set("lobbySpawn.enabled", true);
            changed = true;
        }
        if (!plugin.getConfig().isSet("lobbySpawn.returnOnJoin")) {
            plugin.getConfig().set("lobbySpawn.returnOnJoin", false);
            changed = true;
        }
        if (!plugin.getConfig().isSet("lobbySpawn.saveBackBeforeTeleport")) {
            plugin.getConfig().set("lobbySpawn.saveBackBeforeTeleport", true);
            changed = true;
        }
        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Both the module toggle and the config flag must allow it; if there is no toggle manager,
     * only the config flag counts.
     */
    public boolean isEnabled() {
        boolean globallyEnabled = plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("lobby_spawn");
        return globallyEnabled && plugin.getConfig().getBoolean(SECTION_KEY + ".enabled", true);
    }

    public boolean isReturnOnJoin() {
        return plugin.getConfig().getBoolean(SECTION_KEY + ".returnOnJoin", false);
    }

    public boolean isSaveBackBeforeTeleport() {
        return plugin.getConfig().getBoolean(SECTION_KEY + ".saveBackBeforeTeleport", true);
    }

    public void setEnabled(boolean enabled) {
        plugin.getConfig().set(SECTION_KEY + ".enabled", enabled);
        plugin.saveConfig();
    }

    public void setReturnOnJoin(boolean returnOnJoin) {
        plugin.getConfig().set(SECTION_KEY + ".returnOnJoin", returnOnJoin);
        plugin.saveConfig();
    }

    public void setSaveBackBeforeTeleport(boolean saveBackBeforeTeleport) {
        plugin.getConfig().set(SECTION_KEY + ".saveBackBeforeTeleport", saveBackBeforeTeleport);
        plugin.saveConfig();
    }

    /**
     * The world's own spawn is updated as well, so the world and the config agree on the point.
     */
    public void setSpawnLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        World world = location.getWorld();
        world.setSpawnLocation(location);

        plugin.getConfig().set(SECTION_KEY + ".world", world.getName());
        plugin.getConfig().set(SECTION_KEY + ".x", location.getX());
        plugin.getConfig().set(SECTION_KEY + ".y", location.getY());
        plugin.getConfig().set(SECTION_KEY + ".z", location.getZ());
        plugin.getConfig().set(SECTION_KEY + ".yaw", location.getYaw());
        plugin.getConfig().set(SECTION_KEY + ".pitch", location.getPitch());
        plugin.saveConfig();
    }

    /**
     * A blank world name falls back to the first loaded world, and a named world that is not
     * loaded gives null. Without a stored x, the world spawn is used, centred by adding 0.5 to x
     * and z.
     */
    public Location getSpawnLocation() {
        String worldName = plugin.getConfig().getString(SECTION_KEY + ".world", "");
        World world = worldName == null || worldName.isBlank()
                ? Bukkit.getWorlds().stream().findFirst().orElse(null)
                : Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        if (!plugin.getConfig().isSet(SECTION_KEY + ".x")) {
            return world.getSpawnLocation().clone().add(0.5D, 0.0D, 0.5D);
        }

        return new Location(
                world,
                plugin.getConfig().getDouble(SECTION_KEY + ".x"),
                plugin.getConfig().getDouble(SECTION_KEY + ".y"),
                plugin.getConfig().getDouble(SECTION_KEY + ".z"),
                (float) plugin.getConfig().getDouble(SECTION_KEY + ".yaw"),
                (float) plugin.getConfig().getDouble(SECTION_KEY + ".pitch")
        );
    }

    /**
     * The previous spot is saved only when the caller asks for it, the config allows it and a
     * store exists, and it is taken before teleporting. The result is whatever the teleport
     * returns.
     */
    public boolean teleportToLobby(Player player, boolean storeBackForReturn) {
        if (player == null || !player.isOnline() || !isEnabled()) {
            return false;
        }

        Location target = getSpawnLocation();
        if (target == null || target.getWorld() == null) {
            return false;
        }

        if (storeBackForReturn && isSaveBackBeforeTeleport() && backLocations != null) {
            backLocations.setLocationCopy(player, player.getLocation());
        }

        return player.teleport(target);
    }

    /**
     * completed is a one-element array so every queued lambda shares one flag. Each attempt
     * rechecks that the player is online and the settings still allow it, so if the 1-tick attempt
     * fails and the 10-tick one succeeds, the 30- and 60-tick tasks return at once.
     */
    public void scheduleReturnOnJoin(Player player) {
        if (player == null || !player.isOnline() || !isEnabled() || !isReturnOnJoin()) {
            return;
        }

        // The proxy connect request is made once, before any local teleport attempt.
        if (plugin.getProxyConnectManager() != null) {
            plugin.getProxyConnectManager().connect(player, plugin.getProxyConnectManager().getDefaultServer());
        }

        boolean[] completed = {false};
        for (long delay : RETURN_DELAYS) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || completed[0] || !isEnabled() || !isReturnOnJoin()) {
                    return;
                }
                if (teleportToLobby(player, true)) {
                    completed[0] = true;
                }
            }, delay);
        }
    }
}
