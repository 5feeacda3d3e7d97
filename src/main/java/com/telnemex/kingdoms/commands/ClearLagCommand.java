/*
 * Admin command for the item clearing timer: operators or kingdoms.admin holders can view the
 * seconds until the next clear or trigger a clear at once, and nothing runs when the manager is
 * absent or disabled.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ClearLagManager;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ClearLagCommand implements CommandExecutor {

    private final ClearLagManager clearLagManager;

    public ClearLagCommand(ClearLagManager clearLagManager) {
        this.clearLagManager = clearLagManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }
        if (clearLagManager == null || !clearLagManager.isEnabled()) {
            sender.sendMessage(Main.getInstance().tr("commands.clearlag.disabled"));
            return true;
        }
        // No argument, or a blank one, shows the countdown plus a hint about the immediate clear;
        // the status subcommand shows only the countdown.
        if (args.length == 0 || args[0].isBlank()) {
            sender.sendMessage(Main.getInstance().tr("commands.clearlag.status", "seconds", String.valueOf(clearLagManager.getSecondsRemaining())));
            sender.sendMessage(Main.getInstance().tr("commands.clearlag.now_hint"));
            return true;
        }
        // Root-locale lowercasing makes subcommands case-insensitive, so NOW and Agora both
        // trigger a clear.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("agora") || sub.equals("now")) {
            // clearItems returns the removed count, which is echoed to the sender.
            int removed = clearLagManager.clearItems();
            sender.sendMessage(Main.getInstance().tr("commands.clearlag.executed", "removed", String.valueOf(removed)));
            return true;
        }
        if (sub.equals("status")) {
            sender.sendMessage(Main.getInstance().tr("commands.clearlag.status", "seconds", String.valueOf(clearLagManager.getSecondsRemaining())));
            return true;
        }
        // Any other word only gets the usage text.
        sender.sendMessage(Main.getInstance().tr("commands.clearlag.usage"));
        return true;
    }
}
