/*
 * Toggles players in and out of an in-memory frozen set through the command. As a listener it
 * cancels their actions at HIGH priority while they are in that set. The set is keyed by UUID and
 * lives as long as this object, so a frozen player stays frozen across rejoins until toggled off
 * or until shutdown clears it. Moves that stay within the same block are still allowed, so a
 * frozen player can look around.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * /congelar <jogador> freezes or releases a player. A frozen player cannot leave their block,
 * act, use commands or deal damage, also after logging in again, until released or the server stops.
 */
public class FreezeCommand implements CommandExecutor, Listener {

    private final Main plugin;
    /**
     * Concurrent set whose membership is the only freeze state.
     */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    public FreezeCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are checked for permission, so the console and other non-player senders may
        // always use the command.
        if (sender instanceof Player player && !player.isOp() && !player.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.tr("commands.congelar.usage"));
            return true;
        }
        // Exact name match among online players only, so an offline player cannot be frozen or
        // released by name here.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.tr("commands.tpa.player_not_found"));
            return true;
        }
        // remove doubles as the test: true means the player was frozen and is now released,
        // otherwise the player is added.
        if (frozen.remove(target.getUniqueId())) {
            target.sendMessage(plugin.tr("commands.congelar.target_unfrozen"));
            sender.sendMessage(plugin.tr("commands.congelar.unfrozen", "player", target.getName()));
        } else {
            frozen.add(target.getUniqueId());
            target.sendMessage(plugin.tr("commands.congelar.target_frozen"));
            sender.sendMessage(plugin.tr("commands.congelar.frozen", "player", target.getName()));
        }
        return true;
    }

    /** Releases every frozen player. */
    public void shutdown() {
        // Only online players are told of the release, and clear drops the offline ids silently.
        for (UUID uuid : frozen) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(plugin.tr("commands.congelar.target_unfrozen"));
            }
        }
        frozen.clear();
    }

    /**
     * Accepts null, so handlers can pass event players without checking them first.
     */
    private boolean isFrozen(Player player) {
        return player != null && frozen.contains(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMove(PlayerMoveEvent event) {
        // Compares block coordinates only. Moving from x 10.2 to 10.8 stays in block 10 and is
        // allowed, while 10.8 to 11.1 is cancelled, and head turns change no block.
        if (isFrozen(event.getPlayer())
                && (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockY() != event.getTo().getBlockY()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrop(PlayerDropItemEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // The clicker may be a non-player entity, so only clicks by a frozen player are cancelled.
        if (event.getWhoClicked() instanceof Player player && isFrozen(player)) event.setCancelled(true);
    }

    /** A frozen player who comes back may still log in; the login gate handles the rest. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        AuthManager auth = plugin.getAuthManager();
        // Commands stay allowed only while the auth manager reports the player as awaiting login
        // and not yet authenticated. With no auth manager, every command of a frozen player is
        // blocked.
        if (isFrozen(event.getPlayer()) && (auth == null || !auth.isAwaiting(id) || auth.isAuthenticated(id))) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.tr("commands.congelar.blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onAttack(EntityDamageByEntityEvent event) {
        // For projectiles the shooter is checked, so a frozen player's arrows are cancelled too,
        // while projectiles from non-player shooters pass.
        Object damager = event.getDamager() instanceof Projectile projectile ? projectile.getShooter() : event.getDamager();
        if (damager instanceof Player player && isFrozen(player)) event.setCancelled(true);
    }
}
