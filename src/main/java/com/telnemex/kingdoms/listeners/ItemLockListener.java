/*
 * Keeps items the blocked-items manager flags away from players. It cancels pickups, inventory
 * clicks, drags, creative edits and hand swaps that involve such an item. Scans are queued after
 * these events and on join and respawn. A repeating task started in the constructor also scans
 * every online player, so items that get past the event checks are still caught later. A disabled
 * manager or an exempt player skips the event checks, while the join and respawn scans test only
 * the enabled flag.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.BlockedItemsManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;

public class ItemLockListener implements Listener {

    /**
     * At the standard 20 ticks per second, 200 ticks is ten seconds; the value serves as both the
     * first delay and the period of the scan timer.
     */
    private static final long taskIntervalTicks = 200L;
    private final Main plugin;

    private final BlockedItemsManager itemLockManager;

    public ItemLockListener(Main plugin, BlockedItemsManager itemLockManager) {
        this.plugin = plugin;
        this.itemLockManager = itemLockManager;
        // The timer is started as a side effect of construction, so each instance adds its own
        // repeating scan.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> itemLockManager.scanOnlinePlayers(false), taskIntervalTicks, taskIntervalTicks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!itemLockManager.isEnabled() || itemLockManager.isExempt(player)) {
            return;
        }
        // Only the stack on the ground is tested; cancelling leaves it lying in the world.
        if (!itemLockManager.isBlocked(event.getItem().getItemStack())) {
            return;
        }
        event.setCancelled(true);
        itemLockManager.notifyPrevented(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!itemLockManager.isEnabled() || itemLockManager.isExempt(player)) {
            return;
        }
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        // Both the clicked slot and the cursor are tested. Beyond cancelling, each blocked stack
        // is deleted: the slot is cleared in the clicked inventory and the cursor through the
        // view.
        if (itemLockManager.isBlocked(current) || itemLockManager.isBlocked(cursor)) {
            event.setCancelled(true);
            // getClickedInventory is null for clicks outside the window, so no slot is cleared
            // then.
            if (itemLockManager.isBlocked(current) && event.getClickedInventory() != null) {
                event.getClickedInventory().setItem(event.getSlot(), null);
            }
            if (itemLockManager.isBlocked(cursor)) {
                event.getView().setCursor(null);
            }
            itemLockManager.notifyPrevented(player);
        }
        // A scan is queued after every click by a non-exempt player, even when no blocked item was
        // seen.
        itemLockManager.scheduleScan(player, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!itemLockManager.isEnabled() || itemLockManager.isExempt(player)) {
            return;
        }
        // getNewItems maps each slot to the stack the drag would place there. The first blocked
        // stack cancels the whole drag and returns before any scan is queued.
        for (ItemStack item : event.getNewItems().values()) {
            if (itemLockManager.isBlocked(item)) {
                event.setCancelled(true);
                itemLockManager.notifyPrevented(player);
                return;
            }
        }
        itemLockManager.scheduleScan(player, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryCreative(InventoryCreativeEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!itemLockManager.isEnabled() || itemLockManager.isExempt(player)) {
            return;
        }
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        // Unlike the click handler, only the cursor is cleared here; the slot contents are not
        // removed.
        if (itemLockManager.isBlocked(cursor) || itemLockManager.isBlocked(current)) {
            event.setCancelled(true);
            event.getView().setCursor(null);
            itemLockManager.notifyPrevented(player);
        }
        itemLockManager.scheduleScan(player, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!itemLockManager.isEnabled() || itemLockManager.isExempt(player)) {
            return;
        }
        // Tests the stacks each hand would hold after the swap.
        if (itemLockManager.isBlocked(event.getMainHandItem()) || itemLockManager.isBlocked(event.getOffHandItem())) {
            event.setCancelled(true);
            itemLockManager.notifyPrevented(player);
        }
        itemLockManager.scheduleScan(player, false);
    }

    /**
     * At MONITOR priority this handler only reacts: changing the held slot queues a scan.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (!itemLockManager.isEnabled() || itemLockManager.isExempt(player)) {
            return;
        }
        itemLockManager.scheduleScan(player, false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!itemLockManager.isEnabled()) {
            return;
        }
        // Join and respawn pass true to scheduleScan, while every other handler passes false.
        itemLockManager.scheduleScan(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!itemLockManager.isEnabled()) {
            return;
        }
        // The scan is deferred by one tick, so it runs after the respawn event has finished being
        // handled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> itemLockManager.scheduleScan(event.getPlayer(), true), 1L);
    }
}
