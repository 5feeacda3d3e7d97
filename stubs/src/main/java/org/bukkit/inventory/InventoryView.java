// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    Component title();
    ItemStack getCursor();
    void setCursor(ItemStack item);
    int countSlots();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    ItemStack getItem(int rawSlot);
    void close();
}
