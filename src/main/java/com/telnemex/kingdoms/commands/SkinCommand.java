/*
 * Routes the skin command to SkinManager in a fixed order. A first argument of reset or resetar
 * clears a skin: the sender's own with no further argument, or another player's for admins. A
 * single other argument sets the sender's own skin, and two arguments let an admin set another
 * player's skin. Assignment reports back through success and error callbacks, which send the
 * resulting messages. Admin status, meaning op or kingdoms.admin, also lifts the self-change
 * limit.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.SkinManager;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SkinCommand implements CommandExecutor {
    private final Main plugin;
    private final SkinManager skinManager;

    public SkinCommand(Main plugin, SkinManager skinManager) {
        this.plugin = plugin;
        this.skinManager = skinManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean isAdmin = sender.isOp() || sender.hasPermission("kingdoms.admin");

        // The reset keyword is checked first, so a one-word skin named reset can't be requested.
        // For example, "/skin reset Steve" resets Steve rather than giving anyone a skin called
        // reset.
        if (args.length >= 1 && (args[0].equalsIgnoreCase("resetar") || args[0].equalsIgnoreCase("reset"))) {
            if (args.length == 1) {
                if (sender instanceof Player player) {
                    // Self reset passes false as clearSkin's second argument, while the admin
                    // reset below passes true; the player's skin is refreshed right after
                    // clearing.
                    skinManager.clearSkin(player.getUniqueId(), false);
                    skinManager.refreshPlayerSkin(player);
                    player.sendMessage(plugin.tr("commands.skin.self_reset"));
                    return true;
                }
                sender.sendMessage(plugin.tr("commands.skin.reset_usage"));
                return true;
            }

            if (!isAdmin) {
                sender.sendMessage(plugin.tr("general.no_permission"));
                return true;
            }

            String targetName = args[1];
            Player onlineTarget = Bukkit.getPlayerExact(targetName);
            OfflinePlayer target = onlineTarget != null ? onlineTarget : Bukkit.getOfflinePlayer(targetName);
            // Offline names that never joined are rejected, so a mistyped name is reported instead
            // of being passed to the manager.
            if (target == null || (onlineTarget == null && !target.hasPlayedBefore())) {
                sender.sendMessage(plugin.tr("commands.skin.player_not_found"));
                return true;
            }

            skinManager.clearSkin(target.getUniqueId(), true);
            // Only an online target is refreshed and notified; for an offline one, clearSkin is
            // the only call made.
            if (onlineTarget != null && onlineTarget.isOnline()) {
                skinManager.refreshPlayerSkin(onlineTarget);
                onlineTarget.sendMessage(plugin.tr("commands.skin.admin_reset_notice"));
            }
            String displayName = onlineTarget != null ? onlineTarget.getName() : (target.getName() != null ? target.getName() : targetName);
            sender.sendMessage(plugin.tr("commands.skin.admin_reset_success", "player", displayName));
            return true;
        }

        if (args.length == 1) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.tr("commands.skin.usage_short"));
                return true;
            }
            // The limit applies only when all three hold: the sender is not an admin,
            // skin.limitSelfChange is on (default true), and isSelfUsed is true for the player.
            if (!isAdmin && plugin.getConfig().getBoolean("skin.limitSelfChange", true) && skinManager.isSelfUsed(player.getUniqueId())) {
                player.sendMessage(plugin.tr("commands.skin.self_limit"));
                return true;
            }
            String skinName = args[0];
            player.sendMessage(plugin.tr("commands.skin.loading_self", "skin", skinName));
            // Non-admins pass true as the third argument and admins pass false. Results are sent
            // from the callbacks, so the loading line always comes before them.
            skinManager.assignSkin(player.getUniqueId(), skinName, !isAdmin,
                    info -> player.sendMessage(plugin.tr("commands.skin.updated_self", "skin", info.getSkinName())),
                    error -> player.sendMessage(error));
            return true;
        }

        if (args.length >= 2) {
            if (!isAdmin) {
                sender.sendMessage(plugin.tr("general.no_permission"));
                return true;
            }
            String targetName = args[0];
            String skinName = args[1];
            Player onlineTarget = Bukkit.getPlayerExact(targetName);
            OfflinePlayer target = onlineTarget != null ? onlineTarget : Bukkit.getOfflinePlayer(targetName);
            if (target == null || (onlineTarget == null && !target.hasPlayedBefore())) {
                sender.sendMessage(plugin.tr("commands.skin.player_not_found"));
                return true;
            }
            String displayName = onlineTarget != null ? onlineTarget.getName() : (target.getName() != null ? target.getName() : targetName);
            sender.sendMessage(plugin.tr("commands.skin.loading_other", "skin", skinName, "player", displayName));
            // Admin changes to other players always pass false as the third argument. The target's
            // online status is checked inside the success callback when it runs, not only at
            // lookup time.
            skinManager.assignSkin(target.getUniqueId(), skinName, false,
                    info -> {
                        sender.sendMessage(plugin.tr("commands.skin.updated_other", "player", displayName, "skin", info.getSkinName()));
                        if (onlineTarget != null && onlineTarget.isOnline()) {
                            onlineTarget.sendMessage(plugin.tr("commands.skin.updated_notice", "skin", info.getSkinName()));
                        }
                    },
                    error -> sender.sendMessage(error));
            return true;
        }

        // Reached only with no arguments, since every count of one or more is handled above.
        sender.sendMessage(plugin.tr("commands.skin.usage_full"));
        return true;
    }
}
