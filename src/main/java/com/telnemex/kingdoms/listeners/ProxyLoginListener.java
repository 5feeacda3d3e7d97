package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;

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
        // The literal comes first, so a null mode is handled and never matches. Any mode other
        // than spawn, in any case, leaves the player where the server placed them.
        if ("spawn".equalsIgnoreCase(plugin.getProxyPortalManager().consumeReturnMode(player.getUniqueId()))) {
            plugin.getLobbySpawnManager().teleportToLobby(player, false);
        }
    }
}
