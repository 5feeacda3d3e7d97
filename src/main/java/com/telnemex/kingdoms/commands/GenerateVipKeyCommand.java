/*
 * Creates a redeemable VIP key for an administrator. The first argument is resolved to a VIP type,
 * the second is parsed into a validity rule, and VipKeyManager then creates the key and returns
 * its code. The sender receives the code, a summary of type and validity, and a hint on how to use
 * the key; any failed step stops with its own message.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.VipKeyManager;
import com.telnemex.kingdoms.managers.VipManager;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class GenerateVipKeyCommand implements CommandExecutor {

    private final VipKeyManager vipKeyManager;
    private final VipManager vipManager;

    public GenerateVipKeyCommand(VipKeyManager vipKeyManager, VipManager vipManager) {
        this.vipKeyManager = vipKeyManager;
        this.vipManager = vipManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        String usedCommand = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length < 2) {
            // The Portuguese prefix is used only for the /gerarchave alias. The usage lists the
            // accepted validity forms: infinite, a duration in days, hours or minutes, or a date
            // and time.
            String prefix = usedCommand.equals("/gerarchave") ? "Uso: " : "Usage: ";
            sender.sendMessage("§e"
                    + prefix
                    + usedCommand
                    + " <essencia|soberano|invocador> <infinito|30d|12h|90m|yyyy-MM-dd_HH:mm>");
            return true;
        }

        String vipKey = vipManager.resolveVipKey(args[0]);
        if (vipKey.isBlank()) {
            sender.sendMessage(Main.getInstance().tr("commands.gerarchave.invalid_type"));
            return true;
        }

        // parseValidity is static and returns null for text it cannot read, which is reported as
        // an invalid validity.
        VipKeyManager.ValidityRule validity = VipKeyManager.parseValidity(args[1]);
        if (validity == null) {
            sender.sendMessage(Main.getInstance().tr("commands.gerarchave.invalid_validity"));
            return true;
        }

        String code = vipKeyManager.createKey(vipKey, validity);
        // A null code means the key could not be created, and nothing more is sent.
        if (code == null) {
            sender.sendMessage(Main.getInstance().tr("commands.gerarchave.failed"));
            return true;
        }

        String display = vipManager.getDisplayName(vipKey);
        sender.sendMessage(Main.getInstance().tr("commands.gerarchave.generated", "code", code));
        sender.sendMessage(Main.getInstance().tr(
                "commands.gerarchave.summary",
                "type", display,
                "validity", VipKeyManager.describeValidity(validity)
        ));
        sender.sendMessage(Main.getInstance().tr("commands.gerarchave.use", "code", code));
        return true;
    }
}
