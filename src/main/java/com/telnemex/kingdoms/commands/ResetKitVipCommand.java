/*
 * Resets a player's VIP kit state through VipManager, looking the target up by name whether online
 * or not. Access needs the kingdoms.admin permission or, for a player sender, owner status.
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
import org.bukkit.entity.Player;

public class ResetKitVipCommand implements CommandExecutor {
    private final VipManager vipManager;

    public ResetKitVipCommand(VipManager vipManager) {
        this.vipManager = vipManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kingdoms.admin") &&
                !(sender instanceof Player p && OwnerPermissions.isOwner(vipManager.getPlugin(), p))) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        // Both known command names in the usage text are replaced with the label actually typed,
        // lowercased, so an alias shows itself.
        String usedLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length < 1) {
            sender.sendMessage(Main.getInstance().tr("commands.resetkitvip.usage")
                    .replace("/resetkitvip", usedLabel)
                    .replace("/resetvipkit", usedLabel));
            return true;
        }

        // getOfflinePlayer by name returns an object even for names that never joined, so the
        // reset runs for whatever UUID it carries.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (target.getUniqueId() == null) {
            sender.sendMessage(Main.getInstance().tr("commands.resetkitvip.invalid_player"));
            return true;
        }

        vipManager.resetKit(target.getUniqueId());
        sender.sendMessage(Main.getInstance().tr("commands.resetkitvip.done", "player", target.getName()));
        return true;
    }
}
