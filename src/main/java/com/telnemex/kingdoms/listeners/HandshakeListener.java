/*
 * Stores the hostname each client used to connect, keyed by UUID, in the auth manager, and can
 * also log it. The handler runs at MONITOR priority, skips cancelled handshakes and never changes
 * the event.
 */
package com.telnemex.kingdoms.listeners;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class HandshakeListener implements Listener {

    private final Main plugin;
    private final AuthManager authManager;

    public HandshakeListener(Main plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHandshake(PlayerHandshakeEvent event) {
        if (authManager == null || event == null) {
            return;
        }

        UUID uuid = event.getUniqueId();
        if (uuid == null) {
            return;
        }

        // The hostname from the handshake is preferred, with the original socket address hostname
        // as the fallback. The result can still be null or blank and is stored as it is.
        String hostname = event.getServerHostname();
        if (hostname == null || hostname.isBlank()) {
            hostname = event.getOriginalSocketAddressHostname();
        }

        authManager.rememberJoinHostname(uuid, hostname);
        // Logging stays off unless debug.authRoutingLogHost is true, and blank hostnames are never
        // logged.
        if (plugin.getConfig().getBoolean("debug.authRoutingLogHost", false) && hostname != null && !hostname.isBlank()) {
            plugin.getLogger().info("Hostname de entrada detectado para " + uuid + ": " + hostname);
        }
    }
}
