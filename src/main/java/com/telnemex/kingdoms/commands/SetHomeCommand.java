/*
 * Handles the set-home command for players. With no name, it tries a mod-client screen, then a
 * Bedrock form, then the usage text. With a name, it checks the current world's dimension against
 * config switches and asks HomeManager to store the player's location under that name. The two
 * static helpers take the plugin as a parameter and are public, so the dimension rule and display
 * names can be used without an instance of this class.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.HomeManager;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetHomeCommand implements CommandExecutor {
    private final Main plugin;
    private final HomeManager homeManager;

    public SetHomeCommand(Main plugin, HomeManager homeManager) {
        this.plugin = plugin;
        this.homeManager = homeManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        if (args.length < 1) {
            // Without a home name, mod or Bedrock clients get their own UI instead of the usage text
            if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openSetHomeScreen(player)) {
                return true;
            }
            if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                plugin.getBedrockFormsManager().openSetHomeForm(player);
                return true;
            }
            player.sendMessage(plugin.tr("commands.sethome.usage"));
            return true;
        }

        World world = player.getWorld();
        if (!isWorldEnabled(world)) {
            // The message names the dimension, e.g. "Nether" for a nether world, or the world's
            // own name for any other environment.
            player.sendMessage(plugin.tr("commands.sethome.dimension_disabled", "dimension", getDimensionName(world)));
            return true;
        }

        // The name is passed exactly as typed, with no case change; a false result from setHome is
        // shown as the limit message.
        if (homeManager.setHome(player.getUniqueId(), args[0], player.getLocation())) {
            player.sendMessage(plugin.tr("commands.sethome.defined", "home", args[0]));
        } else {
            player.sendMessage(plugin.tr("commands.sethome.limit"));
        }
        return true;
    }

    private boolean isWorldEnabled(World world) {
        return isDimensionEnabled(plugin, world);
    }

    /**
     * Anything unclear defaults to allowed: a null plugin or world gives true, as does any
     * environment other than the three listed, and each key defaults to true when absent, so
     * homes.setDimensions.end must be set to false to block the End.
     */
    public static boolean isDimensionEnabled(Main plugin, World world) {
        if (plugin == null || world == null) {
            return true;
        }
        return switch (world.getEnvironment()) {
            case NETHER -> plugin.getConfig().getBoolean("homes.setDimensions.nether", true);
            case THE_END -> plugin.getConfig().getBoolean("homes.setDimensions.end", true);
            case NORMAL -> plugin.getConfig().getBoolean("homes.setDimensions.overworld", true);
            default -> true;
        };
    }

    public static String getDimensionName(World world) {
        // A null world gives an empty name rather than throwing.
        if (world == null) {
            return "";
        }
        return switch (world.getEnvironment()) {
            case NETHER -> "Nether";
            case THE_END -> "End";
            case NORMAL -> "Overworld";
            default -> world.getName();
        };
    }
}
