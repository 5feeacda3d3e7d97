package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Places a player coming back through the proxy by the return mode of the portal they left
 * through: "spawn" puts them at the lobby spawn, "portal" leaves them where they left, at the portal.
 */
public class ProxyLoginListener implements Listener {

    private final Main plugin;

    public ProxyLoginListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String returnMode = plugin.getProxyPortalManager() == null ? null
                : plugin.getProxyPortalManager().consumeReturnMode(player.getUniqueId());
        if (!"spawn".equalsIgnoreCase(returnMode)) {
            return;
        }
        Location spawn = plugin.getLobbySpawnManager() != null ? plugin.getLobbySpawnManager().getSpawnLocation() : null;
        player.teleport(spawn != null ? spawn : player.getWorld().getSpawnLocation());
    }
}
