// Stand-in for the Paper server API: only the members the plug-in calls.
package com.destroystokyo.paper.event.player;

import java.util.UUID;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Cancelled (the default) means no plug-in handled the handshake; a handler fills the fields and un-cancels. */
public class PlayerHandshakeEvent extends Event implements Cancellable {
    private boolean cancelled = true;
    private final String originalSocketAddressHostname;
    /**
     * Without setters these stay null, unlike Paper, where handlers set them.
     */
    private String serverHostname;
    private UUID uniqueId;

    public PlayerHandshakeEvent(String originalSocketAddressHostname) {
        this.originalSocketAddressHostname = originalSocketAddressHostname;
    }

    public String getOriginalSocketAddressHostname() {
        return originalSocketAddressHostname;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
