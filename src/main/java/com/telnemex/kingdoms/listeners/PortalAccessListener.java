/*
 * Stops players entering the nether or the end while the plugin's matching block flag is set,
 * checking both portal travel and plain teleports. A nether portal is left alone when proxy portal
 * transfer is enabled. Both handlers run at HIGHEST and skip events already cancelled, so another
 * listener's cancellation stands.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PortalAccessListener implements Listener {

    private final Main plugin;

    public PortalAccessListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        // The bypass covers only nether-portal travel; end portals are still checked against the
        // end flag.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                && plugin.getProxyConnectManager() != null
                && plugin.getProxyConnectManager().isPortalTransferEnabled()) {
            return;
        }

        // A missing destination maps to NORMAL and is never blocked.
        World.Environment destinationEnvironment = getEnvironmentOf(event.getTo());
        if (destinationEnvironment == World.Environment.NETHER && plugin.isNetherAccessBlocked()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.tr("endportal.nether_blocked"));
            return;
        }

        if (destinationEnvironment == World.Environment.THE_END && plugin.isEndAccessBlocked()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.tr("endportal.end_blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }

        // Teleports inside one environment are ignored, so moving from one nether location to
        // another passes even while nether access is blocked.
        if (event.getFrom() != null
                && event.getFrom().getWorld() != null
                && event.getFrom().getWorld().getEnvironment() == event.getTo().getWorld().getEnvironment()) {
            return;
        }

        Player player = event.getPlayer();
        World.Environment destinationEnvironment = event.getTo().getWorld().getEnvironment();

        if (destinationEnvironment == World.Environment.NETHER && plugin.isNetherAccessBlocked()) {
            event.setCancelled(true);
            player.sendMessage(plugin.tr("endportal.nether_blocked"));
            return;
        }

        if (destinationEnvironment == World.Environment.THE_END && plugin.isEndAccessBlocked()) {
            event.setCancelled(true);
            player.sendMessage(plugin.tr("endportal.end_blocked"));
        }
    }

    /**
     * Returns NORMAL when the location or its world is null, which callers treat as always
     * allowed.
     */
    private World.Environment getEnvironmentOf(Location location) {
        if (location == null || location.getWorld() == null) {
            return World.Environment.NORMAL;
        }
        return location.getWorld().getEnvironment();
    }
}
