package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the sender's own ender chest anywhere, for VIPs and owners, except where a protection area
 * blocks ender chests.
 */
public class BauCommand implements CommandExecutor {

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
            player.sendMessage(main.tr("commands.bau.vip_or_owner_only"));
            return true;
        }
        if (main.getProtectionAreaManager() != null && main.getProtectionAreaManager().isBlockedAt(player, player.getLocation(), true)) {
            player.sendMessage(main.tr("commands.bau.blocked_here"));
            return true;
        }
        player.openInventory(player.getEnderChest());
        return true;
    }
}
