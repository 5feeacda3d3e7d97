package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.WarpManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetWarpCommand implements CommandExecutor {
    private final WarpManager warpManager;

    public SetWarpCommand(WarpManager warpManager) {
        this.warpManager = warpManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before the player check, so a console without kingdoms.admin gets
        // the no-permission message.
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }
        if (args.length < 1 || args[0].contains(".")) {
            // Returning false makes Bukkit send the usage text declared for this command. A dot
            // would split the name into nested sections of warps.yml, lost on the next load.
            return false;
        }
        // The name is passed exactly as typed; no case normalisation happens here.
        warpManager.setWarp(args[0], player.getLocation());
        player.sendMessage(Main.getInstance().tr("commands.setwarp.saved", "warp", args[0]));
        return true;
    }
}
