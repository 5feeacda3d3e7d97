/*
 * Static checks for owner-level rights. isOwner accepts op, kingdoms.admin, a DONO team type or a
 * DONO cargo type, skipping any null manager. hasElevatedAccess also accepts VIP. A null plugin or
 * player always yields false.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;

import org.bukkit.entity.Player;

final class OwnerPermissions {

  private OwnerPermissions() {
  }

  static boolean hasElevatedAccess(Main plugin, Player player) {
    if (plugin == null || player == null) return false;
    return isOwner(plugin, player)
        || (plugin.getVipManager() != null && plugin.getVipManager().hasVip(player.getUniqueId()));
  }

  static boolean isOwner(Main plugin, Player player) {
    if (plugin == null || player == null) return false;
    if (player.isOp() || player.hasPermission("kingdoms.admin")) return true;

    if (plugin.getTeamManager() != null
        && plugin.getTeamManager().getTeamType(player.getUniqueId()) == TeamType.DONO) {
      return true;
    }

    return plugin.getCargoManager() != null
        && plugin.getCargoManager().getCargoType(player.getUniqueId()) == CargoType.DONO;
  }
}
