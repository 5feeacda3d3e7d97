/*
 * Turns a mob into its spawn egg when a sneaking player right-clicks it with a capture stick in
 * the main hand. Once that click is recognised the event is cancelled, and capture is refused if
 * the module is off, the mob's type has no egg, or a protection area or claim covers the mob. On
 * success the mob is removed, one stick is taken and the egg is given, with overflow dropped at
 * the player's position.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.GravetoManager;
import com.telnemex.kingdoms.managers.ProtectionAreaManager;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Capture stick use: sneak and right click an allowed mob to turn it into its spawn egg. One stick
 * is used up per capture. Mobs in protection areas and claims are left alone.
 */
public class GravetoListener implements Listener {

    private final GravetoManager gravetoManager;

    public GravetoListener(GravetoManager gravetoManager) {
        this.gravetoManager = gravetoManager;
    }

    /**
     * Clicks already cancelled by earlier listeners never reach the capture.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        ItemStack stick = player.getInventory().getItemInMainHand();
        // The stick is read from the main hand, so off-hand events are skipped to avoid handling
        // one click twice.
        if (event.getHand() != EquipmentSlot.HAND || !player.isSneaking() || !gravetoManager.isCaptureStick(stick)) {
            return;
        }
        // Cancelled before the checks, so a refused attempt does not fall through to the mob's
        // normal right-click action.
        event.setCancelled(true);
        Main plugin = Main.getInstance();
        if (!gravetoManager.isEnabled()) {
            player.sendMessage(plugin.tr("commands.graveto.disabled"));
            return;
        }
        Entity entity = event.getRightClicked();
        // A null result means this mob type may not be captured.
        Material egg = gravetoManager.getSpawnEggFor(entity.getType());
        if (egg == null) {
            player.sendMessage(plugin.tr("graveto.not_allowed"));
            return;
        }
        // Either manager may be null and is then skipped. Capture is refused if an area blocks
        // ENTITY_DAMAGE for the player at the mob's location, or a claim there refuses building.
        if ((plugin.getProtectionAreaManager() != null && plugin.getProtectionAreaManager().getBlockingArea(player,
                entity.getLocation(), ProtectionAreaManager.ProtectionFlag.ENTITY_DAMAGE) != null)
                || (plugin.getTerrainClaimManager() != null && !plugin.getTerrainClaimManager().canBuild(player, entity.getLocation()))) {
            player.sendMessage(plugin.tr("graveto.protected"));
            return;
        }
        entity.remove();
        // One stick per capture, taken from the main-hand stack in place.
        stick.setAmount(stick.getAmount() - 1);
        player.getInventory().addItem(new ItemStack(egg)).values()
                .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        // The type is read from the removed entity object, which still reports it.
        player.sendMessage(plugin.tr("graveto.captured", "mob", entity.getType().name()));
    }
}
