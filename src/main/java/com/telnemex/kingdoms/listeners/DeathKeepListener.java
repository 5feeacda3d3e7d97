/*
 * Records where each player dies and lets VIP kit items survive death. The death handler runs at
 * highest priority. It stores the death location in the location store. Unless the event already
 * keeps the whole inventory, it copies every drop that the VIP manager recognizes as a kit item
 * into the items kept on respawn, and removes that item from the drops.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.managers.PlayerLocationStore;
import com.telnemex.kingdoms.managers.VipManager;

import java.util.Iterator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

public class DeathKeepListener implements Listener {

    private final PlayerLocationStore deathLocationManager;
    private final VipManager vipManager;

    public DeathKeepListener(PlayerLocationStore deathLocationManager, VipManager vipManager) {
        this.deathLocationManager = deathLocationManager;
        this.vipManager = vipManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        if (event.getEntity() == null) {
            return;
        }
        // The location is saved before the keep-inventory check, so it is recorded even when no
        // items are moved.
        deathLocationManager.setLocation(event.getEntity(), event.getEntity().getLocation());

        if (event.getKeepInventory()) {
            return;
        }
        // Kit items move from the drops to the items kept on respawn.
        List<ItemStack> drops = event.getDrops();
        Iterator<ItemStack> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemStack item = iterator.next();
            if (!vipManager.isVipKitItem(item)) {
                continue;
            }
            event.getItemsToKeep().add(item.clone());
            // Removing through the iterator instead of the list lets the drops shrink during the
            // loop without a ConcurrentModificationException.
            iterator.remove();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
    }
}
