// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Raw slots: the top inventory first, then the player's inventory. */
public class StandinView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    StandinView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }
    @Override public ItemStack getCursor() { return cursor; }
    @Override public void setCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    @Override public Inventory getInventory(int raw) { return raw < 0 ? null : raw < top.getSize() ? top : bottom; }
    /**
     * This stub just subtracts; Bukkit sends the first 27 bottom raw slots to player slots 9–35,
     * the rest to hotbar 0–8.
     */
    @Override public int convertSlot(int raw) { return raw < top.getSize() ? raw : raw - top.getSize(); }

    @Override
    public ItemStack getItem(int raw) {
        Inventory inv = getInventory(raw);
        return inv == null ? null : inv.getItem(convertSlot(raw));
    }
}
