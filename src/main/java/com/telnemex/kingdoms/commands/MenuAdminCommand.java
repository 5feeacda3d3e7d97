/*
 * Opens the admin form for Bedrock players who pass an admin check. Anyone else gets either a
 * permission message or a Bedrock-only message. When debug logging is enabled, it records the
 * detection result before the decision.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.BedrockFormsManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MenuAdminCommand implements CommandExecutor {

    private final Main plugin;

    public MenuAdminCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        // Access is checked before detection, so non-admins get the permission message even when
        // playing on Bedrock.
        if (!hasAdminAccess(player)) {
            player.sendMessage(plugin.tr("menu.admin_no_permission"));
            return true;
        }

        BedrockFormsManager bedrockMgr = plugin.getBedrockFormsManager();
        boolean bedrockDetected = bedrockMgr != null && bedrockMgr.isBedrockPlayer(player);
        if (plugin.isBedrockDebugLoggingEnabled()) {
            plugin.getLogger().info("[AuraEssentials][MenuDebug][admin-command]"
                    + " player=" + player.getName()
                    + " uuid=" + player.getUniqueId()
                    + " bedrockDetected=" + bedrockDetected
                    + " server=" + plugin.getServer().getName() + "@" + plugin.getServer().getIp() + ":" + plugin.getServer().getPort());
            if (bedrockMgr != null) {
                bedrockMgr.logDebug(player, "menuadmin-command");
            }
        }

        // Java players stop here, and so does every player when no forms manager exists. Past this
        // point bedrockMgr is non-null.
        if (!bedrockDetected) {
            player.sendMessage(plugin.tr("menu.admin_bedrock_only"));
            return true;
        }

        bedrockMgr.openAdminMenuForm(player);
        return true;
    }

    /**
     * Grants access to operators, holders of the admin permission, or players carrying the
     * scoreboard tag "OP". A null player is refused.
     */
    private boolean hasAdminAccess(Player player) {
        return player != null
                && (player.isOp()
                || player.hasPermission("kingdoms.admin")
                || player.getScoreboardTags().contains("OP"));
    }
}
