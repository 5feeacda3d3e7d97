/*
 * Turns flight permission on or off for the player running the command, after an access check that
 * also consults the Java mod bridge. With no argument the current state is flipped. With one
 * argument, recognized words set the state, and anything else still flips it.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FlyCommand implements CommandExecutor {

    private final Main plugin;

    public FlyCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        if (!hasFlyAccess(player)) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        boolean nextState;
        if (args.length == 0) {
            nextState = !player.getAllowFlight();
        } else {
            nextState = parseToggle(args[0], !player.getAllowFlight());
        }

        player.setAllowFlight(nextState);
        // Revoking flight also ends any flight in progress, so the player falls instead of staying
        // airborne.
        if (!nextState) {
            player.setFlying(false);
        }
        player.sendMessage(nextState ? "§aFly ativado." : "§eFly desativado.");
        return true;
    }

    /**
     * Accepts English and Portuguese words regardless of case; for example, "LIGAR" gives true,
     * while "maybe" or a blank argument returns the fallback, which the caller sets to the flipped
     * state.
     */
    private boolean parseToggle(String raw, boolean fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }

        String normalized = raw.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "on", "ativar", "ligar", "true", "sim" -> true;
            case "off", "desativar", "desligar", "false", "nao" -> false;
            default -> fallback;
        };
    }

    /**
     * Operators, kingdoms.admin, kingdoms.fly and the OP scoreboard tag each grant access; if none
     * applies, the mod bridge can grant it when it is present.
     */
    private boolean hasFlyAccess(Player player) {
        if (player == null) {
            return false;
        }
        if (player.isOp() || player.hasPermission("kingdoms.admin") || player.hasPermission("kingdoms.fly") || player.getScoreboardTags().contains("OP")) {
            return true;
        }
        return plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().hasModAdminAccess(player);
    }
}
