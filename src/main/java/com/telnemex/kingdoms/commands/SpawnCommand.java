/*
 * Teleports a player to the lobby spawn unless combat logging blocks the spawn command or the
 * lobby_spawn module is switched off; non-player senders get no reply.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.LobbySpawn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnCommand implements CommandExecutor {
    private final LobbySpawn spawnManager;

    public SpawnCommand(LobbySpawn spawnManager) {
        this.spawnManager = spawnManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            Main plugin = Main.getInstance();
            // A blocked command returns without any message from this class.
            if (plugin != null && plugin.getCombatLogManager() != null
                    && plugin.getCombatLogManager().isCommandBlocked(player, "spawn")) {
                return true;
            }
            if (plugin != null && plugin.getModuleToggleManager() != null
                    && !plugin.getModuleToggleManager().isEnabled("lobby_spawn")) {
                player.sendMessage(plugin.tr("general.system_disabled"));
                return true;
            }
            // A missing manager and a failed teleport both produce the same not-configured
            // message.
            if (spawnManager != null && spawnManager.teleportToLobby(player, true)) {
                player.sendMessage("§aTeleportado para o spawn.");
            } else {
                player.sendMessage("§cSpawn nao configurado.");
            }
        }
        return true;
    }
}
