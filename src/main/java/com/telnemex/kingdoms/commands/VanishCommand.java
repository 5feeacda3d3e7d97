/*
 * Toggles vanish for the player who runs the command, provided they have the vanish or admin
 * permission or are an operator. The manager flips the state and reports the new one, which picks
 * the enabled or disabled message. Every branch returns true.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.VanishManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VanishCommand implements CommandExecutor {
    private final VanishManager vanishManager;

    public VanishCommand(VanishManager vanishManager) {
        this.vanishManager = vanishManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("commands.vanish.players_only"));
            return true;
        }
        if (!player.hasPermission("kingdoms.vanish") && !player.hasPermission("kingdoms.admin") && !player.isOp()) {
            player.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        // toggleVanish returns the state after the flip, true meaning the player is now hidden.
        boolean enabled = vanishManager.toggleVanish(player);
        if (enabled) {
            player.sendMessage(Main.getInstance().tr("commands.vanish.enabled"));
        } else {
            player.sendMessage(Main.getInstance().tr("commands.vanish.disabled"));
        }
        return true;
    }
}
