// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;
    private final Entity ignitingEntity;

    public BlockIgniteEvent(Block theBlock, Entity ignitingEntity) {
        super(theBlock);
        this.ignitingEntity = ignitingEntity;
    }

    /** The igniting player, or null when fire was not lit by a player. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player player ? player : null;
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
