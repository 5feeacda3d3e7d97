/*
 * Teleports a player to a named warp. A blocked combat check ends the command with no message from
 * this class. With no arguments, the Java mod menu is tried, then the Bedrock form; if neither
 * opens, the command returns false. The warp named by the first argument is looked up, and
 * lobby_login is kept for op or kingdoms.admin.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.TeamManager;
import com.telnemex.kingdoms.managers.WarpManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WarpCommand implements CommandExecutor {
  private final Main plugin;
  private final WarpManager warpManager;

  public WarpCommand(Main plugin, WarpManager warpManager, TeamManager teamManager) {
    this.plugin = plugin;
    this.warpManager = warpManager;
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (sender instanceof Player player) {

      // Em combate (tagged), bloqueia o uso e o menu completamente.
      if (this.plugin.getCombatLogManager() != null
          && this.plugin.getCombatLogManager().isCommandBlocked(player, "warp")) {
        return true;
      }

      if (args.length < 1) {
        if (this.plugin.getJavaModBridgeManager() != null && this.plugin.getJavaModBridgeManager().openWarpMenu(player)) {
          return true;
        }
        // Bedrock: abre o menu de warps.
        if (this.plugin.getBedrockFormsManager() != null && this.plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
          this.plugin.getBedrockFormsManager().openWarpForm(player);
          return true;
        }
        // Returning false makes Bukkit send the command's configured usage message.
        return false;
      }

      WarpManager.Warp warp = this.warpManager.getWarp(args[0]);
      if (warp == null) {
        player.sendMessage(this.plugin.tr("commands.warp.not_found"));
        return true;
      }
      // The name is lowercased before comparing, so any capitalisation of lobby_login is
      // restricted.
      if (warp.name.toLowerCase().equals("lobby_login")
          && !player.isOp() && !player.hasPermission("kingdoms.admin")) {
        player.sendMessage(this.plugin.tr("commands.warp.internal_only"));
        return true;
      }
      // Teleports to the warp's stored location, then confirms with the warp's stored name filled
      // into the message.
      player.teleport(warp.location);
      player.sendMessage(this.plugin.tr("commands.warp.teleported", "warp", warp.name));
      return true;
    } 

    // Non-player senders, such as the console, only get the players-only message.
    sender.sendMessage(this.plugin.tr("general.players_only"));
    return true;
  }
}
