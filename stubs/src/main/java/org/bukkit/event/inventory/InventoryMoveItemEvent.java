// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Inventory sourceInventory;

    /** sourceInventory: the inventory a hopper (or similar) takes the item from. */
    public InventoryMoveItemEvent(Inventory sourceInventory) {
        this.sourceInventory = sourceInventory;
    }

    public Inventory getSource() {
        return sourceInventory;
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
