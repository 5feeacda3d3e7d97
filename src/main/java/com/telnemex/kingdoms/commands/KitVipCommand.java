/*
 * Hands out VIP kits under two sets of rules. The owner may name a kit type as an argument.
 * Without an argument the owner gets their own VIP type, or the first configured type, with no
 * claim check. Everyone else needs a VIP type and must pass canClaimKit before giveKit delivers
 * the kit.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.managers.VipManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KitVipCommand implements CommandExecutor {

    private final VipManager kitVipManager;

    public KitVipCommand(VipManager kitVipManager) {
        this.kitVipManager = kitVipManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are ignored with no message.
        if (!(sender instanceof Player player)) {
            return true;
        }

        boolean owner = OwnerPermissions.isOwner(kitVipManager.getPlugin(), player);

        if (args.length > 0) {
            if (!owner) {
                player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.admin_only_type"));
                return true;
            }

            // resolveVipKey returns a blank key when the argument matches no type.
            String typeKey = kitVipManager.resolveVipKey(args[0]);
            if (typeKey.isBlank()) {
                player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.invalid_type"));
                return true;
            }

            if (!kitVipManager.giveVipKit(player, typeKey, false)) {
                player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.invalid_type"));
                return true;
            }

            player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.delivered", "type", kitVipManager.getDisplayName(typeKey)));
            return true;
        }

        // A blank key here means the player has no VIP type.
        String typeKey = kitVipManager.getVipKey(player.getUniqueId());

        if (owner) {
            // Owners without a VIP type fall back to the first configured type
            if (typeKey.isBlank()) {
                // Which type counts as first depends on the order of the collection that
                // getVipKeys returns.
                typeKey = kitVipManager.getVipKeys().stream().findFirst().orElse("");
            }

            if (typeKey.isBlank() || !kitVipManager.giveVipKit(player, typeKey, false)) {
                player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.invalid_type"));
                return true;
            }

            player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.delivered", "type", kitVipManager.getDisplayName(typeKey)));
            return true;
        }

        if (typeKey.isBlank()) {
            player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.vip_only"));
            return true;
        }

        // Only non-owners go through this claim check; the owner paths above skip it.
        if (!kitVipManager.canClaimKit(player.getUniqueId())) {
            player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.already_used"));
            return true;
        }

        // Unlike the owner paths, no type key is passed, so the manager chooses which kit this
        // player receives.
        kitVipManager.giveKit(player);
        player.sendMessage(kitVipManager.getPlugin().tr("commands.kitvip.delivered", "type", kitVipManager.getDisplayName(typeKey)));
        return true;
    }
}
