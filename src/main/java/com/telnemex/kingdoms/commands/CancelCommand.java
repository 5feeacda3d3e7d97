/*
 * Handles the cancel command for players by calling MissionManager.cancelMission, whose boolean
 * result picks the reply. A false result means there was no active mission to cancel. Console
 * senders are refused before the manager is touched.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.MissionManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Cancels the sender's active mission and its progress.
 */
public class CancelCommand implements CommandExecutor {

    private final MissionManager missionManager;

    public CancelCommand(MissionManager missionManager) {
        this.missionManager = missionManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }
        // The manager does the cancelling, and this class only turns its result into a message.
        if (!missionManager.cancelMission(player)) {
            player.sendMessage(Main.getInstance().tr("commands.cancelar.no_active"));
            return true;
        }
        player.sendMessage(Main.getInstance().tr("commands.cancelar.cancelled"));
        return true;
    }
}
