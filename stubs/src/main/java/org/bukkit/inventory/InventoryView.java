// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    String getTitle();
    ItemStack getCursor();
    void setCursor(ItemStack item);
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    ItemStack getItem(int rawSlot);
}
