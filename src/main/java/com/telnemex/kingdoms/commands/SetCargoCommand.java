/*
 * Sets or clears a player's role, for operators or holders of kingdoms.admin. The role name is
 * resolved to an id through the role manager, the target is found online or offline, the id is
 * stored and the sender is told. An online target is also notified and, when Bedrock forms are
 * available, sent the new label and prefix.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.CargoManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SetCargoCommand implements CommandExecutor {

    private final Main plugin;
    private final CargoManager roleManager;

    public SetCargoCommand(Main plugin, CargoManager roleManager) {
        this.plugin = plugin;
        this.roleManager = roleManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        if (roleManager == null) {
            sender.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }

        // An optional leading "chave" or "key" shifts the arguments by one. "/setcargo key vip
        // Steve" and "/setcargo vip Steve" both read role "vip" and player "Steve".
        int offset = 0;
        if (args.length > 0 && ("chave".equalsIgnoreCase(args[0]) || "key".equalsIgnoreCase(args[0]))) {
            offset = 1;
        }
        // A role and a player must follow the optional keyword; extra arguments are ignored.
        if (args.length - offset < 2) {
            sender.sendMessage(plugin.tr("commands.set.usage", "cmd", "/" + label.toLowerCase(Locale.ROOT), "cmd2", "/setchave"));
            return true;
        }

        String requestedRole = args[offset].trim();
        String cargoId = resolveRole(requestedRole);
        // A null id from the manager is treated like an unresolved name.
        if (cargoId == null) {
            cargoId = "";
        }
        // An unresolved name is accepted only as "none" or "remover", in which case the empty id
        // is passed on to setCargo.
        if (cargoId.isBlank() && !isRemoveRole(requestedRole)) {
            sender.sendMessage(plugin.tr("commands.set.invalid_role"));
            return true;
        }

        OfflinePlayer target = findPlayer(args[offset + 1].trim());
        if (target == null) {
            sender.sendMessage(plugin.tr("commands.set.player_not_found"));
            return true;
        }

        roleManager.setCargo(target.getUniqueId(), cargoId);
        String roleLabel = roleManager.getDisplayNameById(cargoId);
        if (target.isOnline() && target.getPlayer() != null) {
            target.getPlayer().sendMessage(plugin.tr("commands.set.notice", "role", roleLabel));
            if (plugin.getBedrockFormsManager() != null) {
                plugin.getBedrockFormsManager().sendRoleUpdate(target.getPlayer(), roleLabel, roleManager.getVisualPrefixById(cargoId));
            }
        }
        sender.sendMessage(plugin.tr("commands.set.updated", "player", playerName(target), "role", roleLabel));
        return true;
    }

    /**
     * Prefers an exact online name. Otherwise, in offline mode any looked-up profile is returned,
     * while in online mode the profile must have played before or carry the same name, ignoring
     * case.
     */
    private OfflinePlayer findPlayer(String target) {
        if (target == null || target.isBlank()) {
            return null;
        }

        Player online = Bukkit.getPlayerExact(target);
        if (online != null) {
            return online;
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(target);
        if (offline == null) {
            return null;
        }
        if (!Bukkit.getOnlineMode()) {
            return offline;
        }
        if (offline.hasPlayedBefore()) {
            return offline;
        }
        String name = offline.getName();
        return name != null && name.equalsIgnoreCase(target) ? offline : null;
    }

    /**
     * Falls back to the UUID text when the name is unknown or blank.
     */
    private String playerName(OfflinePlayer target) {
        if (target == null) {
            return "Unknown";
        }
        String name = target.getName();
        return name == null || name.isBlank() ? target.getUniqueId().toString() : name;
    }

    /**
     * Blank input gives the empty id, and "bronze" is treated as "ferro" before the manager
     * resolves it.
     */
    private String resolveRole(String input) {
        if (roleManager == null || input == null || input.isBlank()) {
            return "";
        }
        String normalized = input.trim();
        if ("bronze".equalsIgnoreCase(normalized)) {
            normalized = "ferro";
        }
        return roleManager.resolveId(normalized);
    }

    private boolean isRemoveRole(String input) {
        return input != null && ("none".equalsIgnoreCase(input.trim()) || "remover".equalsIgnoreCase(input.trim()));
    }
}
