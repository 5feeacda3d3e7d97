/*
 * Opens the main menu. Bedrock players get a form, and others get the mod bridge screen if it
 * opens. When neither applies, the player is told the mod is required. The Bedrock check comes
 * first, so Bedrock players never reach the mod bridge.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MenuCommand implements CommandExecutor {

    private final Main plugin;

    public MenuCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            plugin.getBedrockFormsManager().openMainMenuForm(player);
            return true;
        }

        // A false result from openMainMenuScreen falls through to the mod-required message.
        if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openMainMenuScreen(player)) {
            return true;
        }

        player.sendMessage(plugin.tr("access.menu_mod_required"));
        return true;
    }
}
