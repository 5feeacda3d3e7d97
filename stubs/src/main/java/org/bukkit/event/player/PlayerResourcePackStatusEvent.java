// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, Status status) {
        super(who);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        ACCEPTED, SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
