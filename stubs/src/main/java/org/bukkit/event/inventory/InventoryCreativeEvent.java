// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    private ItemStack item;

    /** newItem: the stack the creative client puts into the slot. */
    public InventoryCreativeEvent(InventoryView what, int rawSlot, ItemStack newItem) {
        super(what, rawSlot);
        this.item = newItem;
    }

    @Override
    public ItemStack getCursor() {
        return item;
    }

    @Override
    public void setCursor(ItemStack item) {
        this.item = item;
    }
}
