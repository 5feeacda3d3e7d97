/*
 * Accepts a teleport request recorded in TpaCommand.pendingRequests, which is keyed by the
 * accepting player's UUID and holds the requester's UUID. With no argument the stored requester is
 * used; with a name, that player must be the stored requester. canTpa is checked again before
 * teleporting, because preferences or dimensions may have changed since the request was sent. The
 * requester is then moved to the accepter. Outcomes that settle the request remove the entry,
 * while an unknown or wrong name leaves it for a retry.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaAcceptCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;
        Main plugin = Main.getInstance();
        // A combat-blocked command returns here without a message from this class; "aceitar" is
        // the command key passed to the combat log manager.
        if (plugin != null && plugin.getCombatLogManager() != null
                && plugin.getCombatLogManager().isCommandBlocked(player, "aceitar")) {
            return true;
        }
        // If the accepter has turned TPA off, their pending entry is dropped so it cannot be
        // accepted after they turn it back on.
        if (plugin != null && plugin.getPlayerPreferenceManager() != null && plugin.getPlayerPreferenceManager().isTpaDisabled(player)) {
            player.sendMessage("§cSeu TPA esta desativado. Use §e/desativar tpa§c para ativar novamente.");
            TpaCommand.pendingRequests.remove(player.getUniqueId());
            return true;
        }

        UUID requester = TpaCommand.pendingRequests.get(player.getUniqueId());
        Player requestingPlayer = null;

        if (args.length < 1) {
            if (requester == null) {
                player.sendMessage(Main.getInstance().tr("commands.tpa.no_pending"));
                return true;
            }
            // Bukkit.getPlayer(UUID) returns null once the requester has logged off, and the stale
            // entry is removed.
            requestingPlayer = org.bukkit.Bukkit.getPlayer(requester);
            if (requestingPlayer == null) {
                player.sendMessage(Main.getInstance().tr("commands.tpa.requester_offline"));
                TpaCommand.pendingRequests.remove(player.getUniqueId());
                return true;
            }
        } else {
            requestingPlayer = findPlayer(plugin, args[0]);
            if (requestingPlayer == null) {
                player.sendMessage(Main.getInstance().tr("commands.tpa.player_not_found"));
                return true;
            }
            // Only one requester is stored per target, so naming a player whose earlier request
            // was overwritten by a newer one also fails.
            if (requester == null || !requester.equals(requestingPlayer.getUniqueId())) {
                player.sendMessage(Main.getInstance().tr("commands.tpa.no_pending_from_player"));
                return true;
            }
        }
        
        Player accepter = player;
        // When the check fails, the preferences are tested first so the message blames a disabled
        // TPA. Otherwise the cause must be a disabled dimension, which findDisabledWorld locates
        // for the message.
        if (!TpaCommand.canTpa(null, requestingPlayer, accepter)) {
            if (plugin != null && plugin.getPlayerPreferenceManager() != null
                    && (plugin.getPlayerPreferenceManager().isTpaDisabled(requestingPlayer)
                    || plugin.getPlayerPreferenceManager().isTpaDisabled(accepter))) {
                player.sendMessage("§cTPA desativado para um dos jogadores.");
                requestingPlayer.sendMessage("§cTPA desativado para um dos jogadores.");
                TpaCommand.pendingRequests.remove(player.getUniqueId());
                return true;
            }
            String dimension = TpaCommand.dimensionName(TpaCommand.findDisabledWorld(requestingPlayer, accepter));
            player.sendMessage(Main.getInstance().tr("commands.tpa.dimension_disabled", "dimension", dimension));
            requestingPlayer.sendMessage(Main.getInstance().tr("commands.tpa.dimension_disabled", "dimension", dimension));
            TpaCommand.pendingRequests.remove(player.getUniqueId());
            return true;
        }
        // The requester moves to where the accepter stands at acceptance time, not where they
        // stood when asking.
        requestingPlayer.teleport(accepter.getLocation());
        requestingPlayer.sendMessage(net.kyori.adventure.text.Component.text(Main.getInstance().tr("commands.tpa.accepted_by", "player", displayName(plugin, accepter))));
        accepter.sendMessage(net.kyori.adventure.text.Component.text(Main.getInstance().tr("commands.tpa.accepted_target", "player", displayName(plugin, requestingPlayer))));
        
        // Removing by key clears the entry before the 30-second expiry task runs; that task's
        // two-argument remove then finds nothing.
        TpaCommand.pendingRequests.remove(player.getUniqueId());
        return true;
    }

    private Player findPlayer(Main plugin, String name) {
        if (plugin != null && plugin.getNicknameManager() != null) {
            Player byNickname = plugin.getNicknameManager().findPlayerByName(name);
            if (byNickname != null) {
                return byNickname;
            }
        }
        return org.bukkit.Bukkit.getPlayer(name);
    }

    private String displayName(Main plugin, Player player) {
        if (player == null) {
            return "";
        }
        return plugin != null && plugin.getNicknameManager() != null
                ? plugin.getNicknameManager().getDisplayName(player)
                : player.getName();
    }
}
