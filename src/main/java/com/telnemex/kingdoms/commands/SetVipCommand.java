/*
 * Assigns or removes a VIP tier for a player named by an admin, in this order: permission,
 * argument count, target lookup, tier validation, then storage. Names of players never seen get a
 * pending change stored under the name in VipManager. Known players get the tier set by UUID,
 * their kit usage reset when a tier is granted, and a notice if they are online.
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

public class SetVipCommand implements CommandExecutor {
    private final VipManager vipManager;

    public SetVipCommand(VipManager vipManager) {
        this.vipManager = vipManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        // The label is lowercased, so "/SetVip" and "/setvip" both give "/setvip". That label
        // switches the word Usage to Uso, giving "§eUso: /setvip <player> ..."; any other alias
        // keeps Usage.
        String usageLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length < 2) {
            sender.sendMessage(("§eUsage: " + usageLabel + " <player> <essencia|soberano|invocador|none>")
                    .replace("Usage", usageLabel.equals("/setvip") ? "Uso" : "Usage"));
            return true;
        }

        String targetName = args[0];
        // An exact online match is preferred; otherwise the name is looked up as an offline
        // player.
        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        OfflinePlayer target = onlineTarget != null ? onlineTarget : Bukkit.getOfflinePlayer(targetName);
        if (target == null) {
            sender.sendMessage(Main.getInstance().tr("commands.setvip.player_not_found"));
            return true;
        }

        // Removal skips resolveVipKey and findVip entirely; any other argument must resolve to a
        // known tier, or the command stops with invalid_type.
        boolean removing = vipManager.isNone(args[1]);
        String key = removing ? "" : vipManager.resolveVipKey(args[1]);
        if (!removing && vipManager.findVip(key) == null) {
            sender.sendMessage(Main.getInstance().tr("commands.setvip.invalid_type"));
            return true;
        }

        // Players who never joined get the change stored by name until they log in
        boolean pending = onlineTarget == null && !target.hasPlayedBefore();
        String displayName = removing ? "NONE" : vipManager.getDisplayName(key);

        if (pending) {
            if (removing) {
                vipManager.clearPendingVip(targetName);
                sender.sendMessage(Main.getInstance().tr("commands.setvip.pending_removed", "player", targetName));
            } else {
                vipManager.setPendingVip(targetName, key);
                sender.sendMessage(Main.getInstance().tr("commands.setvip.updated_on_join", "player", targetName, "type", displayName));
            }
            return true;
        }

        if (target.getUniqueId() == null) {
            sender.sendMessage(Main.getInstance().tr("commands.setvip.player_not_found"));
            return true;
        }

        // Any pending change stored under the typed name is cleared before the tier is written by
        // UUID.
        vipManager.clearPendingVip(targetName);
        vipManager.setVip(target.getUniqueId(), key);
        // Kit usage is reset only when granting a tier, not when removing one.
        if (!removing) {
            vipManager.resetKitUsage(target.getUniqueId());
        }

        // Falls back to the typed name when the stored player has no name.
        String name = target.getName() != null ? target.getName() : targetName;
        if (onlineTarget != null) {
            sender.sendMessage(Main.getInstance().tr("commands.setvip.updated", "player", name, "type", displayName));
            onlineTarget.sendMessage(Main.getInstance().tr("commands.setvip.notice", "type", displayName));
        } else if (target.hasPlayedBefore()) {
            sender.sendMessage(Main.getInstance().tr("commands.setvip.updated", "player", name, "type", displayName));
        } else {
            sender.sendMessage(Main.getInstance().tr("commands.setvip.updated_on_join", "player", name, "type", displayName));
        }
        return true;
    }
}
