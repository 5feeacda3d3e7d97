/*
 * Player-only command that lets a player with kingdoms.autopickup, kingdoms.admin or op switch
 * their own auto-pickup through the shared manager. Before any change it checks two server-wide
 * rules from the manager, in order: a forced-on setting blocks every change, and a disabled player
 * toggle blocks the rest. 'status' skips both checks. With no argument it flips the state and
 * reports whatever state the manager's toggle returns.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.managers.AutoPickupManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AutoPickupCommand implements CommandExecutor {
    private final AutoPickupManager autoPickupManager;

    public AutoPickupCommand(AutoPickupManager autoPickupManager) {
        this.autoPickupManager = autoPickupManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders are refused because the setting is stored per player UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(autoPickupManager.plugin().tr("general.players_only"));
            return true;
        }

        if (!player.hasPermission("kingdoms.autopickup")
                && !player.hasPermission("kingdoms.admin") && !player.isOp()) {
            player.sendMessage(autoPickupManager.plugin().tr("general.no_permission"));
            return true;
        }

        if (args.length == 0) {
            if (autoPickupManager.isForceEnabledForAll()) {
                player.sendMessage(autoPickupManager.plugin().tr("autopickup.forced"));
                return true;
            }
            if (!autoPickupManager.isPlayerToggleAllowed()) {
                player.sendMessage(autoPickupManager.plugin().tr("autopickup.locked"));
                return true;
            }
            // The reply uses the state returned by toggle, not a value computed here.
            sendAutoPickupState(player, autoPickupManager.toggle(player));
            return true;
        }

        // Subcommands are matched case-insensitively, and Portuguese and English words are both
        // accepted.
        switch (args[0].trim().toLowerCase()) {
            case "ligar", "on" -> {
                if (autoPickupManager.isForceEnabledForAll()) {
                    player.sendMessage(autoPickupManager.plugin().tr("autopickup.forced"));
                    return true;
                }
                if (!autoPickupManager.isPlayerToggleAllowed()) {
                    player.sendMessage(autoPickupManager.plugin().tr("autopickup.locked"));
                    return true;
                }
                autoPickupManager.setEnabledFor(player.getUniqueId(), true);
                sendAutoPickupState(player, true);
                return true;
            }
            case "desligar", "off" -> {
                if (autoPickupManager.isForceEnabledForAll()) {
                    player.sendMessage(autoPickupManager.plugin().tr("autopickup.forced"));
                    return true;
                }
                if (!autoPickupManager.isPlayerToggleAllowed()) {
                    player.sendMessage(autoPickupManager.plugin().tr("autopickup.locked"));
                    return true;
                }
                autoPickupManager.setEnabledFor(player.getUniqueId(), false);
                sendAutoPickupState(player, false);
                return true;
            }
            case "status" -> {
                // Status text comes entirely from the manager and bypasses the forced and locked
                // checks.
                player.sendMessage(autoPickupManager.getStatusMessage(player));
                return true;
            }
            default -> {
                player.sendMessage(autoPickupManager.plugin().tr("autopickup.usage", "label", label));
                return true;
            }
        }
    }

    /**
     * The extra info line is sent only when enabling.
     */
    private void sendAutoPickupState(Player player, boolean enabled) {
        if (enabled) {
            player.sendMessage(autoPickupManager.plugin().tr("autopickup.enabled"));
            player.sendMessage(autoPickupManager.plugin().tr("autopickup.info"));
        } else {
            player.sendMessage(autoPickupManager.plugin().tr("autopickup.disabled"));
        }
    }
}
