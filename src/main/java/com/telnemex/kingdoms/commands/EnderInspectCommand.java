/*
 * Opens a target player's ender chest for a staff member. Only a player sender with the inspect or
 * admin permission, or operator status, gets past the checks, and exactly one argument must name
 * an online player. Both players then go to the plugin's inspect manager. Every path returns true,
 * so problems are reported through translated messages and Bukkit never prints the usage text.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EnderInspectCommand implements CommandExecutor {
    private final Main plugin;

    public EnderInspectCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        if (!player.hasPermission("kingdoms.inspect") && !player.hasPermission("kingdoms.admin") && !player.isOp()) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(plugin.tr("inspect.ender_usage"));
            return true;
        }
        // getPlayerExact matches the full name only, so a prefix such as "Ste" for "Steve" yields
        // null and the not-online message.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.tr("inspect.target_online"));
            return true;
        }
        // The manager receives the viewer first and the owner second; the confirmation names the
        // target's account name.
        plugin.getPlayerInspectManager().inspectEnderChest(player, target);
        player.sendMessage(plugin.tr("inspect.ender_opened", "player", target.getName()));
        return true;
    }
}
