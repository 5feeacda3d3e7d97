/*
 * Handles a player-only command that changes the caller's password through AuthManager after a
 * chain of checks. An argument must be present, the name must not be a Bedrock name and the
 * account must be registered. The player must also be logged in and not awaiting, and any Discord
 * link requirement must be met. Each failed check sends its own message and stops.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PasswordCommand implements CommandExecutor {
    private final Main plugin;
    private final AuthManager authManager;

    public PasswordCommand(Main plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("commands.mudarsenha.players_only"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.tr("commands.mudarsenha.usage"));
            return true;
        }

        if (authManager.isBedrockName(player.getName())) {
            player.sendMessage(plugin.tr("commands.mudarsenha.bedrock_skip"));
            return true;
        }

        if (!authManager.isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.tr("commands.mudarsenha.not_registered"));
            return true;
        }
        // Being authenticated is not enough, since a player still marked as awaiting is also told
        // to log in first.
        if (!authManager.isAuthenticated(player.getUniqueId()) || authManager.isAwaiting(player.getUniqueId())) {
            player.sendMessage(plugin.tr("commands.mudarsenha.login_first"));
            return true;
        }

        if (plugin.getDiscordLinkGateManager() != null && plugin.getDiscordLinkGateManager().isLinkRequired(player)) {
            player.sendMessage(plugin.tr("commands.mudarsenha.discord_first"));
            return true;
        }

        // Only args[0] becomes the new password and extra words are ignored. The boolean from
        // changePassword alone picks the success or failure text.
        boolean changed = authManager.changePassword(player.getUniqueId(), args[0]);
        if (changed) {
            player.sendMessage(plugin.tr("commands.mudarsenha.success"));
        } else {
            player.sendMessage(plugin.tr("commands.mudarsenha.failed"));
        }
        return true;
    }
}
