/*
 * Lets an operator, or a player holding kingdoms.admin or kingdoms.setspawn, store their current
 * position as the lobby spawn through LobbySpawn; console senders only get the players-only
 * message.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.LobbySpawn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetSpawnCommand implements CommandExecutor {
    private final Main plugin;
    private final LobbySpawn spawnManager;

    public SetSpawnCommand(Main plugin, LobbySpawn spawnManager) {
        this.plugin = plugin;
        this.spawnManager = spawnManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            if (!player.isOp() && !player.hasPermission("kingdoms.admin") && !player.hasPermission("kingdoms.setspawn")) {
                player.sendMessage(plugin.tr("general.no_permission"));
                return true;
            }

            // The manager can be absent, so it is checked before use instead of risking a
            // NullPointerException.
            if (spawnManager == null) {
                player.sendMessage("§cSistema de lobby/spawn indisponivel.");
                return true;
            }
            // getLocation carries yaw and pitch as well as coordinates, so the stored spawn keeps
            // the admin's facing direction.
            spawnManager.setSpawnLocation(player.getLocation());
            player.sendMessage("§aSpawn definido exatamente na sua posicao atual.");
        } else {
            sender.sendMessage(plugin.tr("general.players_only"));
        }
        // Always true, so Bukkit never prints the declared usage text for this command.
        return true;
    }
}
