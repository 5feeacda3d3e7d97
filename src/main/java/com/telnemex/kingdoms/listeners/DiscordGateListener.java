/*
 * Freezes players who still await a Discord link. Each handler passes its player and the event to
 * hold, which asks the gate and cancels the event when the player is still held. None of the
 * handlers skip events that are already cancelled. Quitting releases the player's entry in the
 * gate. Only refused chat tells the player why; every other refusal is silent.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.DiscordLinkManager;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Holds players the Discord link gate still requires to link: they cannot leave their block,
 * interact, build, chat, use inventories or deal and take damage until the gate releases them.
 */
public class DiscordGateListener implements Listener {

    /**
     * Used only for the translated chat reply.
     */
    private final Main plugin;
    /**
     * Decides who is held and keeps the per-player state.
     */
    private final DiscordLinkManager gate;

    public DiscordGateListener(Main plugin, DiscordLinkManager gate) {
        this.plugin = plugin;
        this.gate = gate;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Runs on every quit, whether or not the player was held.
        gate.release(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMove(PlayerMoveEvent event) {
        // Only a change of block X or Z counts. Turning the head, moving within a block or
        // changing only height passes, e.g. from (10, 64, 5) to (10, 63, 5) is allowed.
        if (event.getTo() != null && (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ())) {
            hold(event.getPlayer(), event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        hold(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent event) {
        hold(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        hold(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrop(PlayerDropItemEvent event) {
        hold(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPickup(EntityPickupItemEvent event) {
        // Pickups by non-player entities are left alone.
        if (event.getEntity() instanceof Player player) {
            hold(player, event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Inventory events from humans that are not Player instances are ignored.
        if (event.getPlayer() instanceof Player player) {
            hold(player, event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            hold(player, event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onChat(AsyncPlayerChatEvent event) {
        // Only a held player gets the reply, since hold returns true only after cancelling.
        if (hold(event.getPlayer(), event)) {
            event.getPlayer().sendMessage(plugin.tr("access.discord_link_first"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent event) {
        // Damage of any cause to a held player is cancelled. EntityDamageByEntityEvent is a
        // subtype of EntityDamageEvent, so this handler also sees attacks on held players.
        if (event.getEntity() instanceof Player player) {
            hold(player, event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Checks the attacker side: only a player who is the direct damager is tested.
        if (event.getDamager() instanceof Player player) {
            hold(player, event);
        }
    }

    /** Cancels the event when the gate still holds the player; true when it did. */
    private boolean hold(Player player, Cancellable event) {
        // A player the gate no longer waits on passes untouched.
        if (!gate.isPlayerAwaitingLink(player)) {
            return false;
        }
        event.setCancelled(true);
        return true;
    }
}
