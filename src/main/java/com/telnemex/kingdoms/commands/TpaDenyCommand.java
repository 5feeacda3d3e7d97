/*
 * Refuses a teleport request stored in TpaCommand.pendingRequests under the denying player's UUID.
 * With no argument the stored requester is used; with a name, that player must match the stored
 * requester, otherwise the entry is kept. Unlike accept, no preference or dimension check is made.
 * Both players are told and the entry is removed.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaDenyCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;
        Main plugin = Main.getInstance();
        // A combat-blocked command returns silently; "negar" is the key checked by the combat log
        // manager.
        if (plugin != null && plugin.getCombatLogManager() != null
                && plugin.getCombatLogManager().isCommandBlocked(player, "negar")) {
            return true;
        }

        UUID requester = TpaCommand.pendingRequests.get(player.getUniqueId());
        Player requestingPlayer = null;

        // Example: with an entry from Alex and no argument, Alex is told of the denial; if Alex
        // has gone offline, only the stale entry is cleared.
        if (args.length < 1) {
            if (requester == null) {
                player.sendMessage(Main.getInstance().tr("commands.tpa.no_pending"));
                return true;
            }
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
            // Naming a player who is not the stored requester leaves the real request pending, so
            // it can still be accepted or left to expire.
            if (requester == null || !requester.equals(requestingPlayer.getUniqueId())) {
                player.sendMessage(Main.getInstance().tr("commands.tpa.no_pending_from_player"));
                return true;
            }
        }
        
        requestingPlayer.sendMessage(net.kyori.adventure.text.Component.text(Main.getInstance().tr("commands.tpa.denied_by", "player", displayName(plugin, player))));
        player.sendMessage(net.kyori.adventure.text.Component.text(Main.getInstance().tr("commands.tpa.denied_target", "player", displayName(plugin, requestingPlayer))));
        // Removing by key ends the request at once; the expiry task's conditional remove later
        // finds nothing.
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
