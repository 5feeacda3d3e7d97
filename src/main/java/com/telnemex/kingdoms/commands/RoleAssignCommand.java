/*
 * Handles an admin command that gives a named online player a role, or clears it, through the role
 * manager, then tells both the sender and the target. The flow runs in order: a permission check,
 * an argument check that prints usage adapted to the typed alias, a lookup by exact player name,
 * resolution of the role id, and setCargo. After that come the messages and, when a Bedrock forms
 * manager exists, a form update for the target.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.CargoManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RoleAssignCommand implements CommandExecutor {
    private final CargoManager roleManager;

    public RoleAssignCommand(CargoManager roleManager) {
        this.roleManager = roleManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Either operator status or the kingdoms.admin permission is enough; anyone else gets the
        // no-permission message and nothing changes.
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }
        // The usage text swaps in the alias actually typed, so one translation key serves both
        // /entregarcargo and /setrank; for /setrank the words jogador and cargo are also replaced
        // with player and rank.
        String commandLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length < 2) {
            String usage = Main.getInstance().tr("commands.entregarcargo.usage")
                    .replace("/entregarcargo", commandLabel)
                    .replace("/setrank", commandLabel);
            if (commandLabel.equals("/setrank")) usage = usage.replace("jogador", "player").replace("cargo", "rank");
            sender.sendMessage(usage);
            return true;
        }
        // Only an exact, currently online player name matches, so an offline player counts as not
        // found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Main.getInstance().tr("commands.entregarcargo.player_not_found"));
            return true;
        }
        String roleId = roleManager.resolveId(args[1]);
        // A blank resolved id is rejected unless the raw argument is none, remover or membro, so
        // those three words go on with a blank id while any other unknown name stops here.
        if (roleId.isBlank() && !"none".equalsIgnoreCase(args[1]) && !"remover".equalsIgnoreCase(args[1]) && !"membro".equalsIgnoreCase(args[1])) {
            sender.sendMessage(Main.getInstance().tr("commands.entregarcargo.invalid_role"));
            return true;
        }
        // The type comes from the resolved id before setCargo runs; a null type gets the same
        // messages as a regular role, and only a type whose isNone is true gets the removal
        // messages.
        CargoType type = CargoType.fromInput(roleId);
        roleManager.setCargo(target.getUniqueId(), roleId);
        if (type == null) {
            String roleName = roleManager.getDisplayNameById(roleId);
            sender.sendMessage(Main.getInstance().tr("commands.entregarcargo.assigned", "role", roleName, "player", target.getName()));
            target.sendMessage(Main.getInstance().tr("commands.entregarcargo.assigned_notice", "role", roleName));
            if (Main.getInstance().getBedrockFormsManager() != null) {
                Main.getInstance().getBedrockFormsManager().sendRoleUpdate(target, roleName, roleManager.getVisualPrefixById(roleId));
            }
        } else if (type.isNone()) {
            sender.sendMessage(Main.getInstance().tr("commands.entregarcargo.removed", "player", target.getName()));
            target.sendMessage(Main.getInstance().tr("commands.entregarcargo.removed_notice"));
            if (Main.getInstance().getBedrockFormsManager() != null) {
                // For a removal, the form update uses the display name and prefix looked up for an
                // empty id.
                Main.getInstance().getBedrockFormsManager().sendRoleUpdate(target, roleManager.getDisplayNameById(""), roleManager.getVisualPrefixById(""));
            }
        } else {
            String roleName = roleManager.getDisplayNameById(roleId);
            sender.sendMessage(Main.getInstance().tr("commands.entregarcargo.assigned", "role", roleName, "player", target.getName()));
            target.sendMessage(Main.getInstance().tr("commands.entregarcargo.assigned_notice", "role", roleName));
            if (Main.getInstance().getBedrockFormsManager() != null) {
                Main.getInstance().getBedrockFormsManager().sendRoleUpdate(target, roleName, roleManager.getVisualPrefixById(roleId));
            }
        }
        return true;
    }
}
