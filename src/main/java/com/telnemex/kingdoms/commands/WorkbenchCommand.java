/*
 * Opens a crafting table window for a player anywhere, limited to players that
 * OwnerPermissions.hasElevatedAccess accepts.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WorkbenchCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }

        Main main = Main.getInstance();
        if (main == null) {
            player.sendMessage(Main.getInstance().tr("general.command_unavailable"));
            return true;
        }

        if (!OwnerPermissions.hasElevatedAccess(main, player)) {
            player.sendMessage(main.tr("commands.craft.vip_or_owner_only"));
            return true;
        }

        // With force set to true, Bukkit opens the workbench screen even when no crafting table
        // block is at the given location, here the player's own position.
        player.openWorkbench(player.getLocation(), true);
        return true;
    }
}
