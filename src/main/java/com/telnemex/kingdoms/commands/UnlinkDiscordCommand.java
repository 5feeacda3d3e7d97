/*
 * Admin command that removes the Discord link of a player given by name, whether online or
 * offline, through the Discord bridge manager. On success the sender is told, and an online target
 * is notified and passed back to the Discord link gate.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnlinkDiscordCommand implements CommandExecutor {
    private final Main plugin;

    public UnlinkDiscordCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.tr("commands.desvincular.usage"));
            return true;
        }
        if (plugin.getDiscordBridgeManager() == null) {
            sender.sendMessage(plugin.tr("commands.desvincular.unavailable"));
            return true;
        }

        String target = args[0];
        Player online = Bukkit.getPlayerExact(target);
        // An online player with that exact name is preferred. Otherwise the name is resolved as an
        // offline player, and the null checks below refuse any result without a UUID.
        OfflinePlayer offline = (online != null) ? online : Bukkit.getOfflinePlayer(target);
        if (offline == null || offline.getUniqueId() == null) {
            sender.sendMessage(plugin.tr("commands.desvincular.invalid_player"));
            return true;
        }

        boolean removed = plugin.getDiscordBridgeManager().unlink(offline.getUniqueId());
        // A false result from unlink means no link was stored for that UUID.
        if (!removed) {
            sender.sendMessage(plugin.tr("commands.desvincular.not_linked"));
            return true;
        }

        // An offline player can have no stored name, so the typed name is used in the reply.
        String playerName = (offline.getName() != null) ? offline.getName() : target;
        sender.sendMessage(plugin.tr("commands.desvincular.removed", "player", playerName));

        if (online != null && online.isOnline()) {
            online.sendMessage(plugin.tr("commands.desvincular.removed_notice"));
            if (plugin.getDiscordLinkGateManager() != null) {
                plugin.getDiscordLinkGateManager().tryHoldUntilLinked(online);
            }
        }
        return true;
    }
}
