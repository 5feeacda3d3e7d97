/*
 * Lets a player view or toggle their personal sidebar scoreboard preference. No argument or
 * "status" reports both the personal and the server-wide state. Portuguese or English on/off words
 * set the preference through the sidebar manager and then report again.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ScoreboardSidebarManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ScoreboardCommand implements CommandExecutor {

    private final Main plugin;
    private final ScoreboardSidebarManager scoreboardManager;

    public ScoreboardCommand(Main plugin, ScoreboardSidebarManager scoreboardManager) {
        this.plugin = plugin;
        this.scoreboardManager = scoreboardManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        if (!player.hasPermission("kingdoms.scoreboard")) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        // Without a manager nothing else can run, so every subcommand stops here.
        if (scoreboardManager == null) {
            player.sendMessage(plugin.tr("scoreboard.unavailable"));
            return true;
        }
        if (args.length == 0) {
            sendStatus(player);
            return true;
        }

        // The first argument is trimmed and lower-cased, so " ON " is accepted. Extra arguments
        // are ignored, and unknown words show the usage with the typed label.
        switch (args[0].trim().toLowerCase()) {
            case "ligar", "on", "ativar", "enable" -> {
                scoreboardManager.setEnabled(player.getUniqueId(), true);
                player.sendMessage(plugin.tr("scoreboard.enabled"));
                sendStatus(player);
            }
            case "desligar", "off", "desativar", "disable" -> {
                scoreboardManager.setEnabled(player.getUniqueId(), false);
                player.sendMessage(plugin.tr("scoreboard.disabled"));
                sendStatus(player);
            }
            case "status" -> sendStatus(player);
            default -> player.sendMessage(plugin.tr("scoreboard.usage", "label", label));
        }
        return true;
    }

    /**
     * Shows the personal and global states side by side, each translated to the on/off text. A
     * warning line is added whenever the global switch is off, whatever the personal setting.
     */
    private void sendStatus(Player player) {
        String personal = plugin.tr(scoreboardManager.isEnabled(player.getUniqueId()) ? "scoreboard.state_on" : "scoreboard.state_off");
        String global = plugin.tr(scoreboardManager.isEnabled() ? "scoreboard.state_on" : "scoreboard.state_off");
        player.sendMessage(plugin.tr("scoreboard.status", "personal", personal, "global", global));
        if (!scoreboardManager.isEnabled()) {
            player.sendMessage(plugin.tr("scoreboard.global_disabled"));
        }
    }
}
