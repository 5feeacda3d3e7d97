/*
 * Teleports a player with elevated access onto the surface of the column they stand in, in the
 * overworld only. The highest motion-blocking block at the player's block x and z is looked up,
 * and the player is placed one block above it at the column's centre with yaw and pitch kept. Each
 * refusal sends a translated message and returns true: not a player, no elevated access, wrong
 * dimension, no block found, or no room below the height limit.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TopCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }

        Main plugin = Main.getInstance();
        if (plugin == null) {
            player.sendMessage(Main.getInstance().tr("general.command_unavailable"));
            return true;
        }

        if (!OwnerPermissions.hasElevatedAccess(plugin, player)) {
            player.sendMessage(plugin.tr("commands.topo.vip_or_owner_only"));
            return true;
        }

        World world = player.getWorld();
        // Nether and End are refused because their ceilings make the highest block a poor surface.
        if (world.getEnvironment() != World.Environment.NORMAL) {
            player.sendMessage(plugin.tr("commands.topo.overworld_only"));
            return true;
        }

        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        // MOTION_BLOCKING skips non-solid plants such as grass but counts fluids, so a player over
        // an ocean lands on the water surface.
        Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
        if (top == null || top.getType() == Material.AIR) {
            player.sendMessage(plugin.tr("commands.topo.not_found"));
            return true;
        }

        // Example: a top block at y=72 puts the feet at 73. With a max height of 320 and a top
        // block at 319, y becomes 320 and the failed message is sent instead.
        int y = top.getY() + 1;
        if (y >= world.getMaxHeight()) {
            player.sendMessage(plugin.tr("commands.topo.failed"));
            return true;
        }

        // Adding 0.5 centres the player in the block column; for example x=-12 becomes -11.5.
        player.teleport(new Location(world, x + 0.5, y, z + 0.5, player.getLocation().getYaw(), player.getLocation().getPitch()));
        player.sendMessage(plugin.tr("commands.topo.teleported"));
        return true;
    }
}
