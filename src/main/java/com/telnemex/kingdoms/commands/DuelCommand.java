/*
 * Handles the duel command for players. With no arguments it opens a client menu or form when one
 * is available, and otherwise lists the usage lines. A lone player name sends a challenge, while
 * the words aceitar, recusar or negar, pronto and status accept, deny, mark ready or show the
 * current session through the duel manager. The duelo module toggle gates everything, and the
 * result of each duel manager call is handed back to Bukkit as the command result.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.DuelManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DuelCommand implements CommandExecutor {
    private final Main plugin;
    private final DuelManager duelManager;

    public DuelCommand(Main plugin, DuelManager duelManager) {
        this.plugin = plugin;
        this.duelManager = duelManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        Player player = (Player) sender;
        // A missing toggle manager counts as enabled; only an explicit disabled state for duelo
        // stops the command.
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("duelo")) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }

        if (args.length == 0) {
            // Java mod clients get the bridge menu first. If openDuelMenu returns false, the code
            // falls through to the Bedrock form and then to the plain text usage lines.
            if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openDuelMenu(player)) {
                return true;
            }
            if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                plugin.getBedrockFormsManager().openDuelForm(player, true);
                return true;
            }
            sender.sendMessage(plugin.tr("commands.duelo.usage_send"));
            sender.sendMessage(plugin.tr("commands.duelo.usage_accept"));
            sender.sendMessage(plugin.tr("commands.duelo.usage_deny"));
            sender.sendMessage(plugin.tr("commands.duelo.usage_ready"));
            return true;
        }

        String first = args[0];

        // /duelo <jogador>
        if (args.length == 1 && !isDuelKeyword(first)) {
            // Exact lookup needs a full online name, so a partial name such as Ste for Steve
            // returns null and gives the not-found message shared with tpa.
            Player target = Bukkit.getPlayerExact(first);
            if (target == null) {
                sender.sendMessage(plugin.tr("commands.tpa.player_not_found"));
                return true;
            }
            // The result is returned as is, so a false result from sendChallenge makes Bukkit show
            // the usage text.
            return duelManager.sendChallenge(player, target);
        }

        if (first.equalsIgnoreCase("aceitar")) {
            // The challenger name is optional; null is passed when only aceitar was typed.
            String challenger = args.length >= 2 ? args[1] : null;
            return duelManager.acceptChallenge(player, challenger);
        }
        if (first.equalsIgnoreCase("recusar") || first.equalsIgnoreCase("negar")) {
            String challenger = args.length >= 2 ? args[1] : null;
            return duelManager.denyChallenge(player, challenger);
        }
        if (first.equalsIgnoreCase("pronto")) {
            return duelManager.markReady(player);
        }
        if (first.equalsIgnoreCase("status")) {
            DuelManager.DuelSession session = duelManager.getSession(player);
            if (session == null) {
                sender.sendMessage(plugin.tr("commands.duelo.not_in_duel"));
                return true;
            }
            // Each side shows the ready or waiting label, read from the session as this player
            // sees it.
            sender.sendMessage(plugin.tr("commands.duelo.status_self", "status", session.isSelfReady() ? plugin.tr("commands.duelo.status_ready") : plugin.tr("commands.duelo.status_waiting")));
            sender.sendMessage(plugin.tr("commands.duelo.status_opponent", "player", session.getOpponentName(), "status", session.isOpponentReady() ? plugin.tr("commands.duelo.status_ready") : plugin.tr("commands.duelo.status_waiting")));
            return true;
        }

        // fallback: tratar como jogador alvo
        Player target = Bukkit.getPlayerExact(first);
        // Reached when two or more arguments start with a non-keyword. For example, /duelo Steve
        // now challenges Steve and ignores the rest.
        if (target == null) {
            sender.sendMessage(plugin.tr("commands.tpa.player_not_found"));
            return true;
        }
        return duelManager.sendChallenge(player, target);
    }

    private boolean isDuelKeyword(String arg) {
        return arg.equalsIgnoreCase("aceitar") || arg.equalsIgnoreCase("recusar") || arg.equalsIgnoreCase("negar") || arg.equalsIgnoreCase("pronto")
                || arg.equalsIgnoreCase("status");
    }
}
