/*
 * Sends the Java resource pack to the player who runs the command. Players whose names the auth
 * manager recognises as Bedrock names are refused, and so is everyone when the pack manager is
 * missing or disabled. The boolean returned by sendPackTo picks the sent or failed message, and
 * every branch returns true.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ResourcePackCommand implements CommandExecutor {
    private final Main plugin;

    public ResourcePackCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        // Bedrock players are turned away before the Java pack manager is consulted, and a missing
        // auth manager skips this check entirely.
        if (plugin.getAuthManager() != null && plugin.getAuthManager().isBedrockName(player.getName())) {
            player.sendMessage(plugin.tr("resource_pack.bedrock_managed"));
            return true;
        }
        if (plugin.getJavaResourcePackManager() == null || !plugin.getJavaResourcePackManager().isEnabled()) {
            player.sendMessage(plugin.tr("resource_pack.disabled"));
            return true;
        }
        boolean sent = plugin.getJavaResourcePackManager().sendPackTo(player, true);
        player.sendMessage(plugin.tr(sent ? "resource_pack.sent" : "resource_pack.failed"));
        return true;
    }
}
