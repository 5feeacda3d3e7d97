/*
 * Handles /back by swapping the player between their current position and the location held in the
 * shared PlayerLocationStore. Each call checks, in order, the module toggle, the combat-log block,
 * that the stored world is still loaded, and the per-dimension config switch. The old position is
 * stored only after a successful teleport, so the next /back returns there.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.PlayerLocationStore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Teleports the player back to the stored location (death point or place before /spawn), and
 * stores the current one so a second /back returns.
 */
public class BackCommand implements CommandExecutor {

    private final PlayerLocationStore store;

    public BackCommand(PlayerLocationStore store) {
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Main plugin = Main.getInstance();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        // A missing toggle manager lets the command run, and only a "back" module that is switched
        // off stops it.
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("back")) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }
        // When the combat-log check reports a block, the command ends without sending a message of
        // its own.
        if (plugin.getCombatLogManager() != null && plugin.getCombatLogManager().sendCommandBlocked(player, "back")) {
            return true;
        }
        Location target = store.getLocation(player.getUniqueId());
        World world = target == null ? null : target.getWorld();
        // Looking the world up again by name catches a stored location whose world is no longer
        // loaded, even though the Location still holds a World reference.
        if (world == null || Bukkit.getWorld(world.getName()) == null) {
            player.sendMessage(plugin.tr("commands.back.no_location"));
            return true;
        }
        // Each of the three named environments reads its own config switch, which defaults to
        // allowed, and any other environment is always allowed.
        boolean allowed = switch (world.getEnvironment()) {
            case NORMAL -> plugin.getConfig().getBoolean("back.dimensions.overworld", true);
            case NETHER -> plugin.getConfig().getBoolean("back.dimensions.nether", true);
            case THE_END -> plugin.getConfig().getBoolean("back.dimensions.end", true);
            default -> true;
        };
        if (!allowed) {
            player.sendMessage(plugin.tr("commands.back.dimension_disabled", "dimension", SetHomeCommand.getDimensionName(world)));
            return true;
        }
        Location from = player.getLocation();
        // A failed teleport returns early, so the stored location is not overwritten.
        if (!player.teleport(target)) {
            return true;
        }
        store.setLocationCopy(player, from);
        player.sendMessage(plugin.tr("commands.back.teleported"));
        return true;
    }
}
