/*
 * Sets claim corners with the claim tool and guards claimed land. A tool click on a block is
 * cancelled and handed to the manager as corner 1 or 2, and the manager's result message is sent
 * back. Every other guarded action goes through protect, which asks canBuild for the player at the
 * affected location, cancels on refusal and sends a warning throttled per player through
 * lastMessageTimes.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.TerrainManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Claim shovel clicks (left: corner 1, right: corner 2) and claim protection: building, using
 * blocks, buckets and hurting non-player entities are refused to players the owner has not trusted.
 */
public class TerrainListener implements Listener {

    private final TerrainManager terrainManager;
    /**
     * Last warning time in milliseconds per player UUID. A missing entry counts as 0, so a
     * player's first refusal always warns.
     */
    private final Map<UUID, Long> lastMessageTimes = new HashMap<>();

    public TerrainListener(TerrainManager terrainManager) {
        this.terrainManager = terrainManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand events are skipped so each click is handled once. Clicks without a block are
        // ignored, and a disabled manager turns off both the tool and the protection here.
        if (event.getHand() == EquipmentSlot.OFF_HAND || event.getClickedBlock() == null || !terrainManager.isEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        Action action = event.getAction();
        // The tool is checked before protection, so corners can be set even on land the player may
        // not build on.
        if (terrainManager.isTool(event.getItem()) && (action == Action.LEFT_CLICK_BLOCK || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled so the tool click does not also act on the block itself.
            event.setCancelled(true);
            int index = action == Action.LEFT_CLICK_BLOCK ? 1 : 2;
            player.sendMessage(terrainManager.setPosition(player, index, event.getClickedBlock().getLocation()).getMessage());
            return;
        }
        // Any other block click, left or right, is checked; this handler does not skip events
        // already cancelled.
        protect(event, player, event.getClickedBlock().getLocation());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent event) {
        protect(event, event.getPlayer(), event.getBlock().getLocation());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        protect(event, event.getPlayer(), event.getBlockPlaced().getLocation());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Checks the block the liquid will fill, which is the neighbour on the clicked face.
        protect(event, event.getPlayer(), event.getBlockClicked().getRelative(event.getBlockFace()).getLocation());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Filling takes from the clicked block itself, so that location is checked.
        protect(event, event.getPlayer(), event.getBlockClicked().getLocation());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // A projectile is credited to the player who shot it, so arrows fired from outside a claim
        // are still checked.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            damager = shooter;
        }
        // Players hurting players are left to other rules; the check uses the victim's location.
        if (damager instanceof Player player && !(event.getEntity() instanceof Player)) {
            protect(event, player, event.getEntity().getLocation());
        }
    }

    // Cancels the action and tells the player, at most once every 1.5 seconds.
    private void protect(Cancellable event, Player player, Location location) {
        // Allowed actions return early without touching the warning timer.
        if (terrainManager.canBuild(player, location)) {
            return;
        }
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        // Example: refused at 10000 ms warns; at 11000 the gap is 1000 < 1500 and nothing is sent;
        // at 11500 the gap reaches 1500 and it warns again.
        if (now - lastMessageTimes.getOrDefault(player.getUniqueId(), 0L) >= 1500L) {
            lastMessageTimes.put(player.getUniqueId(), now);
            player.sendMessage(Main.getInstance().tr("terrain.protected"));
        }
    }
}
