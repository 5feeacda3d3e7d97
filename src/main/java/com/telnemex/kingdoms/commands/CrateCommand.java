/*
 * Handles /caixa by passing the first argument to CrateManager. A player with no arguments is
 * shown their keys before any permission check, and every other use needs op or kingdoms.admin.
 * Subcommands with too few arguments, unknown subcommands and a non-numeric amount all break out
 * of the switch to the shared usage message at the end.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.CrateManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /caixa: alone it shows the player's keys; staff can create a crate on the targeted block, remove
 * it, set its rewards from the inventory and give keys.
 */
public class CrateCommand implements CommandExecutor {

    private final Main plugin;
    private final CrateManager crateManager;

    public CrateCommand(Main plugin, CrateManager crateManager) {
        this.plugin = plugin;
        this.crateManager = crateManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments a player sees their own keys (also the NPC "chaves" action).
        if (args.length == 0 && sender instanceof Player player) {
            crateManager.showKeys(player);
            return true;
        }
        // A non-player sender with no arguments also reaches this point and, if allowed, ends at
        // the usage message.
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "darchave", "givekey" -> {
                // Needs a player and a crate name; the amount in args[3] is optional and defaults
                // to 1.
                if (args.length < 3) {
                    break;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(plugin.tr("crate.player_not_found", "player", args[1]));
                    return true;
                }
                int amount = 1;
                if (args.length > 3) {
                    try {
                        // Clamped to 1 to 64, so "0" gives 1 and "100" gives 64, while a
                        // non-number breaks out to the usage message.
                        amount = Math.max(1, Math.min(64, Integer.parseInt(args[3])));
                    } catch (NumberFormatException ignored) {
                        break;
                    }
                }
                // A false result from giveKeys is reported as an unknown crate.
                sender.sendMessage(crateManager.giveKeys(target, args[2], amount)
                        ? plugin.tr("crate.keys_given", "player", target.getName(), "amount", String.valueOf(amount), "crate", args[2])
                        : plugin.tr("crate.not_found", "crate", args[2]));
                return true;
            }
            case "remover", "remove" -> {
                if (args.length < 2) {
                    break;
                }
                sender.sendMessage(crateManager.removeCrate(args[1])
                        ? plugin.tr("crate.removed", "crate", args[1])
                        : plugin.tr("crate.not_found", "crate", args[1]));
                return true;
            }
            case "criar", "create", "premios", "rewards" -> {
                if (args.length < 2) {
                    break;
                }
                // Both branches need a player: rewards reads the player's inventory and create
                // reads the block they look at.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(plugin.tr("general.players_only"));
                    return true;
                }
                if (sub.equals("premios") || sub.equals("rewards")) {
                    // The full inventory contents are passed in. A negative result is reported as
                    // crate not found, and any other result is shown as the amount saved.
                    int saved = crateManager.setRewards(args[1], player.getInventory().getContents());
                    sender.sendMessage(saved < 0
                            ? plugin.tr("crate.not_found", "crate", args[1])
                            : plugin.tr("crate.rewards_saved", "crate", args[1], "amount", String.valueOf(saved)));
                    return true;
                }
                // Only a block within 5 blocks along the line of sight is used, and null means
                // nothing is targeted in that range.
                Block target = player.getTargetBlockExact(5);
                if (target == null) {
                    sender.sendMessage(plugin.tr("crate.no_target"));
                    return true;
                }
                sender.sendMessage(crateManager.createCrate(args[1], target)
                        ? plugin.tr("crate.created", "crate", args[1])
                        : plugin.tr("crate.create_failed", "crate", args[1]));
                return true;
            }
            default -> {
            }
        }
        // Every break ends here, and the label actually typed is echoed, so an alias shows in the
        // usage.
        sender.sendMessage(plugin.tr("crate.usage", "cmd", "/" + label));
        return true;
    }
}
