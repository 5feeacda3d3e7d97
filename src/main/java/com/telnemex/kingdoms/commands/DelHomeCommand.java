/*
 * Lets a player delete one of their own homes by name through the home manager and reports whether
 * it existed; console senders are ignored without a message.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.HomeManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DelHomeCommand implements CommandExecutor {
    private final HomeManager homeManager;

    public DelHomeCommand(HomeManager homeManager) {
        this.homeManager = homeManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return true;
        // Returning false when no name is given makes Bukkit print the command's usage text.
        if (args.length < 1) return false;

        Player player = (Player) sender;
        // deleteHome reports false when the player has no home by that name, which selects the
        // not-found message.
        if (!homeManager.deleteHome(player.getUniqueId(), args[0])) {
            player.sendMessage(Main.getInstance().tr("commands.delhome.not_found"));
        } else {
            player.sendMessage(Main.getInstance().tr("commands.delhome.removed"));
        }
        return true;
    }
}
