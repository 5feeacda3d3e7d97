// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.world;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Entity entity;
    private final CreateReason reason;

    /** entity: who lit or caused the portal, or null. */
    public PortalCreateEvent(Entity entity, CreateReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public Entity getEntity() {
        return entity;
    }

    public CreateReason getReason() {
        return reason;
    }

    public enum CreateReason {
        FIRE, END_PLATFORM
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
