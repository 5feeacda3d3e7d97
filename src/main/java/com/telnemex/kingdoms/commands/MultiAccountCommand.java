/*
 * Handles an admin command for the per-IP multi-account limit in MultiAccountManager: it turns the
 * limit on or off, shows the status and bypass list, reloads settings, and adds or removes bypass
 * nicknames. Every path first requires kingdoms.admin, and all replies come from translation keys.
 * The one-word subcommands are matched first, and only after them is a second argument required,
 * so allow and remove are the only branches that read a nickname.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.MultiAccountManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MultiAccountCommand implements CommandExecutor {

    private final MultiAccountManager multiAccountManager;

    public MultiAccountCommand(MultiAccountManager multiAccountManager) {
        this.multiAccountManager = multiAccountManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }
        // getUsage compares against the lowercased alias, so typing /MultiAccount still yields
        // English usage text.
        String usageLabel = "/" + label.toLowerCase(Locale.ROOT);

        if (args.length == 0) {
            sender.sendMessage(getUsage(usageLabel, "commands.multiconta.usage"));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("on")) {
            multiAccountManager.setEnabled(true);
            sender.sendMessage(Main.getInstance().tr("commands.multiconta.enabled"));
            return true;
        }

        if (sub.equals("off")) {
            multiAccountManager.setEnabled(false);
            sender.sendMessage(Main.getInstance().tr("commands.multiconta.disabled"));
            return true;
        }

        // The status line shows the current on/off state and the per-IP maximum. The bypass list
        // follows as a count plus comma-joined names, or as a separate message when it is empty.
        if (sub.equals("listar") || sub.equals("list")) {
            List<String> allowed = multiAccountManager.listBypassNicknames();
            sender.sendMessage(Main.getInstance().tr("commands.multiconta.status",
                    "state", multiAccountManager.isEnabled()
                    ? Main.getInstance().tr("commands.multiconta.state_enabled")
                    : Main.getInstance().tr("commands.multiconta.state_disabled"),
                    "max", String.valueOf(multiAccountManager.getMaxAccountsPerIp())));
            if (allowed.isEmpty()) {
                sender.sendMessage(Main.getInstance().tr("commands.multiconta.none"));
            } else {
                sender.sendMessage(Main.getInstance().tr("commands.multiconta.allowed",
                        "count", String.valueOf(allowed.size()),
                        "names", String.join(", ", allowed)));
            }
            return true;
        }

        if (sub.equals("recarregar") || sub.equals("reload")) {
            multiAccountManager.reloadSettings();
            sender.sendMessage(Main.getInstance().tr("commands.multiconta.reloaded"));
            return true;
        }

        // Any other first word reaches this check, so /multiconta foo shows the manage usage,
        // while /multiconta foo bar falls through to the invalid-subcommand message at the end.
        if (args.length < 2) {
            sender.sendMessage(getUsage(usageLabel, "commands.multiconta.manage_usage"));
            return true;
        }

        // The nickname is trimmed before the empty check, and its case is passed to the manager
        // unchanged.
        String nick = args[1].trim();
        if (nick.isEmpty()) {
            sender.sendMessage(Main.getInstance().tr("commands.multiconta.invalid_nick"));
            return true;
        }

        if (sub.equals("liberar") || sub.equals("allow")) {
            // A false result is reported as already listed, and a false from removal below is
            // reported as not listed.
            boolean added = multiAccountManager.addBypassNickname(nick);
            if (added) {
                sender.sendMessage(Main.getInstance().tr("commands.multiconta.added", "nick", nick));
            } else {
                sender.sendMessage(Main.getInstance().tr("commands.multiconta.already_added"));
            }
            return true;
        }

        if (sub.equals("remover") || sub.equals("remove")) {
            boolean removed = multiAccountManager.removeBypassNickname(nick);
            if (removed) {
                sender.sendMessage(Main.getInstance().tr("commands.multiconta.removed", "nick", nick));
            } else {
                sender.sendMessage(Main.getInstance().tr("commands.multiconta.not_added"));
            }
            return true;
        }

        sender.sendMessage(Main.getInstance().tr("commands.multiconta.invalid_subcommand"));
        return true;
    }

    // Rewrites the usage text to the alias actually typed; the English alias also gets English subcommands.
    private String getUsage(String label, String key) {
        String usage = Main.getInstance().tr(key)
                .replace("/multiconta", label)
                .replace("/multiaccount", label);
        // Example: with usage text "/multiconta listar" and the alias typed as /multiaccount, the
        // first replace gives "/multiaccount listar" and this block turns it into "/multiaccount
        // list". Under /multiconta the Portuguese words stay.
        if (label.equals("/multiaccount")) {
            usage = usage
                    .replace("listar", "list")
                    .replace("liberar", "allow")
                    .replace("remover", "remove")
                    .replace("recarregar", "reload");
        }
        return usage;
    }
}
