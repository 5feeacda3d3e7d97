package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.PortalCreateEvent;

/**
 * Portal creation rules: with the End protected, eyes of ender cannot be placed in portal frames;
 * with Nether portals blocked, no Nether portal can be lit or generated. Flags are read on every
 * event, since they change at run time.
 */
public class WorldEventListener implements Listener {

    private final Main plugin;

    public WorldEventListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST with ignoreCancelled acts last, and only on clicks still allowed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEndFrame(PlayerInteractEvent event) {
        if (plugin.isEndBlocked() && event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.END_PORTAL_FRAME
                && event.getItem() != null && event.getItem().getType() == Material.ENDER_EYE) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.tr("endportal.end_blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        // Every reason but END_PLATFORM is cancelled while Nether portals are blocked, including
        // lighting with fire and the paired portal generated on the other side.
        if (!plugin.isNetherPortalBlocked() || event.getReason() == PortalCreateEvent.CreateReason.END_PLATFORM) {
            return;
        }
        event.setCancelled(true);
        // The entity may be absent or not a player, and then no one is told.
        if (event.getEntity() instanceof Player player) {
            player.sendMessage(plugin.tr("endportal.nether_blocked"));
        }
    }
}
