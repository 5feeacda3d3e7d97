/*
 * Admin command that removes a server warp by name through the warp manager, answering every case
 * with its own message.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.WarpManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DelWarpCommand implements CommandExecutor {
    private final WarpManager warpManager;

    public DelWarpCommand(WarpManager warpManager) {
        this.warpManager = warpManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Main plugin = Main.getInstance();
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        // Every branch returns true, so Bukkit never prints its own usage text; the translated
        // usage key is sent instead.
        if (args.length < 1) {
            sender.sendMessage(plugin.tr("commands.delwarp.usage"));
            return true;
        }

        String warpName = args[0];
        // The name is passed exactly as typed. A false result reuses the warp command's not-found
        // message, and only on success is the warp placeholder filled with that name.
        if (!warpManager.deleteWarp(warpName)) {
            sender.sendMessage(plugin.tr("commands.warp.not_found"));
            return true;
        }
        sender.sendMessage(plugin.tr("commands.delwarp.removed", "warp", warpName));
        return true;
    }
}
