/*
 * Sends drops from broken blocks, killed mobs and caught fish to the auto-pickup manager. The
 * manager gets a list of stacks and returns the ones it did not take, which go back into the world
 * or the death drop list. Each source has its own enabled flag. Only players outside creative and
 * spectator mode, for whom the manager is enabled, qualify.
 */
package com.telnemex.kingdoms.listeners;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import com.telnemex.kingdoms.managers.AutoPickupManager;

public class LootListener implements Listener {

    private final AutoPickupManager lootManager;

    public LootListener(AutoPickupManager lootManager) {
        this.lootManager = lootManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockDrop(BlockDropItemEvent event) {
        Player player = event.getPlayer();
        if (!isEligiblePlayer(player) || !lootManager.blocksEnabled()) {
            return;
        }

        // Blocks whose state holds an inventory, such as chests, are left to drop normally.
        if (isInventoryBlock(event.getBlockState())) {
            return;
        }

        if (event.getItems().isEmpty()) {
            return;
        }

        // Each valid stack is cloned and its item entity removed, so nothing passed to the manager
        // stays in the world; null, air and empty stacks keep their entities.
        List<ItemStack> drops = new ArrayList<>();
        for (Item item : event.getItems()) {
            if (item == null) continue;
            ItemStack stack = item.getItemStack();
            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) continue;
            drops.add(stack.clone());
            item.remove();
        }
        if (drops.isEmpty()) {
            return;
        }

        Location origin = event.getBlock().getLocation();
        // Leftovers drop at the block's location. For example, if three stacks drop and the player
        // takes two, the third reappears there.
        for (ItemStack drop : lootManager.pickUpItems(player, drops, origin)) {
            origin.getWorld().dropItemNaturally(origin, drop);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!lootManager.mobsEnabled()) {
            return;
        }

        // Player deaths are skipped, so a killer never auto-collects another player's drops.
        if (event.getEntity() instanceof Player) {
            return;
        }

        Player killer = event.getEntity().getKiller();
        if (!isEligiblePlayer(killer)) {
            return;
        }

        if (event.getDrops().isEmpty()) {
            return;
        }

        // The drop list is copied before it is cleared, since clearing would empty the source, and
        // is then refilled with the leftovers. The server then spawns only what the manager did
        // not take.
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();
        event.getDrops().addAll(lootManager.pickUpItems(killer, drops, event.getEntity().getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        if (!lootManager.fishingEnabled()) {
            return;
        }

        // Only a successful catch counts, and every other fishing state is ignored.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
            return;
        }

        if (!(event.getCaught() instanceof Item caughtItem)) {
            return;
        }

        Player player = event.getPlayer();
        if (!isEligiblePlayer(player)) {
            return;
        }

        ItemStack stack = caughtItem.getItemStack();
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
            return;
        }

        // The caught entity is removed before pickup, but its location and world are still read
        // afterwards to place the leftovers.
        caughtItem.remove();
        List<ItemStack> remaining = lootManager.pickUpItems(player, List.of(stack.clone()), caughtItem.getLocation());
        for (ItemStack drop : remaining) {
            caughtItem.getWorld().dropItemNaturally(caughtItem.getLocation(), drop);
        }
    }

    /**
     * A null player, such as the killer of a mob that died without one, is never eligible.
     */
    private boolean isEligiblePlayer(Player player) {
        if (player == null) {
            return false;
        }
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            return false;
        }
        return lootManager.isEnabledFor(player);
    }

    private boolean isInventoryBlock(BlockState state) {
        return state instanceof InventoryHolder;
    }
}
