/*
 * Marks a player's VIP tier for forced expiry: an administrator names a player and a VIP type,
 * VipManager records the expiry against that player's UUID and tier, and a confirmation is sent.
 * Checks run in order: permission, argument count, known player, then known VIP type.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.VipManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ExpirarVipCommand implements CommandExecutor {

    private final VipManager vipManager;

    public ExpirarVipCommand(VipManager vipManager) {
        this.vipManager = vipManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        String usedCommand = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length < 2) {
            // The usage prefix follows the alias typed: Portuguese for /expirarvip and English for
            // any other label.
            String prefix = usedCommand.equals("/expirarvip") ? "Uso: " : "Usage: ";
            sender.sendMessage("§e" + prefix + usedCommand + " <player> <essencia|soberano|invocador>");
            return true;
        }

        // The lookup is by name and can return a player who never joined, so only a player who is
        // online or has play history is accepted.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (target == null || (!target.isOnline() && !target.hasPlayedBefore())) {
            sender.sendMessage(Main.getInstance().tr("commands.expirarvip.player_not_found"));
            return true;
        }

        String vipKey = vipManager.resolveVipKey(args[1]);
        if (vipKey.isBlank()) {
            sender.sendMessage(Main.getInstance().tr("commands.expirarvip.invalid_type"));
            return true;
        }

        // The request is keyed by UUID rather than by the typed name.
        vipManager.setForceExpireOnJoin(target.getUniqueId(), vipKey);
        sender.sendMessage(
                Main.getInstance().tr(
                        "commands.expirarvip.scheduled",
                        "player", target.getName(),
                        "type", vipManager.getDisplayName(vipKey)
                )
        );
        return true;
    }
}
