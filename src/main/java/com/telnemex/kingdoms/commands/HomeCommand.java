/*
 * Teleports a player to one of their saved homes by name, or, given no name, tries to open a homes
 * menu through the Java mod bridge and then a Bedrock form. A combat-log check runs before
 * anything else and can stop the command. Before the teleport, isDimensionEnabled checks the
 * config flag for the home's environment, so a home can exist in a dimension that is switched off.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.HomeManager;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HomeCommand implements CommandExecutor {

    private final Main plugin;
    private final HomeManager homeManager;

    public HomeCommand(Main plugin, HomeManager homeManager) {
        this.plugin = plugin;
        this.homeManager = homeManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only")); return true;
        }

        // The managers are null-checked so the command still works when they are not available; a
        // true result from the combat check ends the command here.
        if (plugin.getCombatLogManager() != null && plugin.getCombatLogManager().sendCommandBlocked(player, "home")) {
            return true;
        }

        if (args.length < 1) {
            if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openHomesMenu(player)) {
                return true;
            }

            if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                plugin.getBedrockFormsManager().openHomesForm(player);
                return true;
            }

            // Returning false, which happens only when neither menu opened, makes Bukkit show the
            // usage text registered for the command.
            return false;
        }

        // Only the first argument is used as the home name; any extra words are ignored.
        Location location = homeManager.getHome(player.getUniqueId(), args[0]);
        if (location == null) {
            player.sendMessage(plugin.tr("commands.home.not_found")); return true;
        }

        if (!isDimensionEnabled(location.getWorld())) {
            player.sendMessage(plugin.tr("commands.home.dimension_disabled", "dimension", SetHomeCommand.getDimensionName(location.getWorld())));
            return true;
        }

        player.teleport(location);
        player.sendMessage(plugin.tr("commands.home.teleported", "home", args[0])); return true;
    }

    /**
     * A null world, or an environment other than the three listed, is allowed. Each config flag
     * defaults to true, so a missing key leaves that dimension enabled.
     */
    private boolean isDimensionEnabled(World world) {
        if (world == null) {
            return true;
        }

        return switch (world.getEnvironment()) {
            case NORMAL -> plugin.getConfig().getBoolean("homes.useDimensions.overworld", true);
            case NETHER -> plugin.getConfig().getBoolean("homes.useDimensions.nether", true);
            case THE_END -> plugin.getConfig().getBoolean("homes.useDimensions.end", true);
            default -> true;
        };
    }
}
