// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.Arrays;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    private int held;

    StandinPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override protected int storageSize() { return 36; }
    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        // An array of more than four items is cut to its first four here, whereas Paper rejects it
        // with an IllegalArgumentException.
        for (int i = 0; i < 4; i++) setItem(36 + i, armor != null && i < armor.length ? armor[i] : null);
    }

    @Override public ItemStack getHelmet() { return items[39]; }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getChestplate() { return items[38]; }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public ItemStack getLeggings() { return items[37]; }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public ItemStack getBoots() { return items[36]; }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }
    @Override public ItemStack getItemInMainHand() { return items[held] == null ? new ItemStack(org.bukkit.Material.AIR) : items[held]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return items[40] == null ? new ItemStack(org.bukkit.Material.AIR) : items[40]; }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
