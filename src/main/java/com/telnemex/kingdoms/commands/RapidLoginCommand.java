/*
 * Lets an operator log in an online, not yet authenticated player without a password. It finds the
 * target by exact name, asks AuthManager to force the login with a trust window taken from config,
 * and on success restores the target's inventory through AuthManager and removes blindness before
 * telling both players.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class RapidLoginCommand implements CommandExecutor {

    private final Main plugin;
    private final AuthManager authManager;

    public RapidLoginCommand(Main plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player admin)) {
            sender.sendMessage(plugin.tr("commands.rapidologin.players_only"));
            return true;
        }

        // Only operator status counts here; no permission node is checked.
        if (!admin.isOp()) {
            admin.sendMessage(plugin.tr("commands.rapidologin.ops_only"));
            return true;
        }

        // Returning false makes Bukkit show the usage text registered for the command.
        if (args.length < 1) {
            return false;
        }

        // getPlayerExact matches only online players, by their full name ignoring case.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            admin.sendMessage(plugin.tr("commands.rapidologin.player_not_found", "player", args[0]));
            return true;
        }

        if (authManager.isAuthenticated(target.getUniqueId())) {
            admin.sendMessage(plugin.tr("commands.rapidologin.already_authenticated"));
            return true;
        }

        // The config value is in seconds; with the default 300 this passes 300000 milliseconds.
        long trustedMillis = plugin.getConfig().getLong("trustedDurationSeconds", 300L) * 1000L;
        boolean forced = authManager.rapidLoginForce(target.getName(), admin, trustedMillis);
        if (forced) {
            authManager.restoreInventory(target);
            target.removePotionEffect(PotionEffectType.BLINDNESS);
            admin.sendMessage(plugin.tr("commands.rapidologin.success_admin", "player", target.getName()));
            target.sendMessage(plugin.tr("commands.rapidologin.success_target"));
        } else {
            // A false result from rapidLoginForce is reported with the not-found message.
            admin.sendMessage(plugin.tr("commands.rapidologin.player_not_found", "player", target.getName()));
        }

        return true;
    }
}
