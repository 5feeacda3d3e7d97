/*
 * Admin command that creates a new cargo from a display name and reports the resulting key with a
 * next-step hint. Without arguments it prints usage text rewritten to show the alias the sender
 * actually typed.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.CargoManager;
import com.telnemex.kingdoms.managers.TeamDefinition;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class CreateRankCommand implements CommandExecutor {

    private final Main main;
    private final CargoManager rankManager;

    public CreateRankCommand(Main main, CargoManager rankManager) {
        this.main = main;
        this.rankManager = rankManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(main.tr("general.no_permission"));
            return true;
        }
        // Any of the three command names in the usage template is replaced with the typed label,
        // lowercased and prefixed with a slash: typing /CreateCargo shows /createcargo in every
        // spot.
        String usedLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length == 0) {
            sender.sendMessage(main.tr("commands.criarcargo.usage")
                    .replace("/criarcargo", usedLabel)
                    .replace("/createrank", usedLabel)
                    .replace("/createcargo", usedLabel));
            return true;
        }

        // Every argument is joined into the display name, which may contain spaces. A null
        // result from createCargo is reported as a failure.
        String displayName = String.join(" ", args).trim();
        TeamDefinition created = rankManager.createCargo(displayName);
        if (created == null) {
            sender.sendMessage(main.tr("commands.criarcargo.failed"));
            return true;
        }

        // Both messages take the name and key from the returned TeamDefinition rather than from
        // the typed text, so the sender sees the key the manager produced.
        sender.sendMessage(main.tr("commands.criarcargo.created",
                "name", created.displayName(), "key", created.key()));
        sender.sendMessage(main.tr("commands.criarcargo.next_step", "key", created.key()));
        return true;
    }
}
