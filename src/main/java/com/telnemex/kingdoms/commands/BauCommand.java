/*
 * Handles /bau: a player who passes OwnerPermissions.hasElevatedAccess gets their own ender chest
 * opened as an inventory view, and console senders and other players get a message instead. Every
 * path returns true, so Bukkit's usage text is never shown.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the sender's own ender chest anywhere, for VIPs and owners.
 */
public class BauCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Main main = Main.getInstance();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(main.tr("general.players_only"));
            return true;
        }
        if (!OwnerPermissions.hasElevatedAccess(main, player)) {
            player.sendMessage(main.tr("commands.bau.vip_or_owner_only"));
            return true;
        }
        player.openInventory(player.getEnderChest());
        return true;
    }
}
