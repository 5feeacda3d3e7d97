// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold the stored stacks: getItem hands out the live stack, setItem stores a copy (as the server does). */
public class StandinInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** Slots used by addItem, firstEmpty and the storage contents. */
    protected int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            // Null entries are skipped here, whereas the server rejects a null item with an
            // exception.
            if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount();
            // Only the item's own stack limit applies here, whereas the server also caps stacks at
            // the inventory's maximum stack size.
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack cur = items[s];
                if (cur != null && cur.isSimilar(item) && cur.getAmount() < max) {
                    int move = Math.min(amount, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + move);
                    amount -= move;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (items[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    items[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            ItemStack item = remove[i];
            // A null entry is skipped here, whereas the server rejects it with an exception.
            if (item == null) continue;
            int amount = item.getAmount();
            for (int s = 0; s < items.length && amount > 0; s++) {
                ItemStack cur = items[s];
                if (cur != null && cur.isSimilar(item)) {
                    int take = Math.min(amount, cur.getAmount());
                    cur.setAmount(cur.getAmount() - take);
                    if (cur.getAmount() <= 0) items[s] = null;
                    amount -= take;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(items, storageSize()); }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        return Arrays.stream(items).anyMatch(i -> i != null && i.getType() == material && i.getAmount() > 0);
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        return Arrays.stream(items).filter(i -> i != null && i.isSimilar(item)).mapToInt(ItemStack::getAmount).sum() >= amount;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }

    @Override public void clear(int index) { items[index] = null; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
