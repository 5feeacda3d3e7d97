// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    boolean contains(org.bukkit.Material material);
    boolean containsAtLeast(ItemStack item, int amount);
    int firstEmpty();
    void clear(int index);
    void clear();
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
}
