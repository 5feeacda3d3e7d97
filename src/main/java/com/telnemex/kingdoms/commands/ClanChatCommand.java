/*
 * Relays a player's clan chat message. After checking that the sender is a player with the clan
 * permission, that the clan module is on and that the player's own chat is not switched off, it
 * registers the player with the clan manager. It then joins the arguments into one message and
 * hands it to sendClanChat, showing the result text only when the send fails.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ClanManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClanChatCommand implements CommandExecutor {

    private final Main main;
    private final ClanManager clanManager;

    public ClanChatCommand(Main main, ClanManager clanManager) {
        this.main = main;
        this.clanManager = clanManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(main.tr("general.players_only"));
            return true;
        }
        if (!player.hasPermission("kingdoms.cla")) {
            player.sendMessage(main.tr("clan.chat.no_permission"));
            return true;
        }
        // The module and preference managers are each null-checked, so a missing manager skips
        // that check instead of blocking the command.
        if (main.getModuleToggleManager() != null && !main.getModuleToggleManager().isEnabled("cla")) {
            player.sendMessage(main.tr("general.system_disabled"));
            return true;
        }
        if (main.getPlayerPreferenceManager() != null && main.getPlayerPreferenceManager().isChatDisabled(player)) {
            player.sendMessage("§cSeu chat esta desativado. Use §e/desativar chat§c para ativar novamente.");
            return true;
        }
        clanManager.ensureMember(player);
        if (args.length == 0) {
            player.sendMessage(main.tr("clan.chat.usage"));
            return true;
        }
        // Arguments are rejoined with single spaces, so {"hello","all"} becomes "hello all".
        StringBuilder builder = new StringBuilder();
        for (String word : args) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word);
        }
        ClanManager.ActionResult result = clanManager.sendClanChat(player, builder.toString());
        if (!result.isSuccess()) {
            player.sendMessage(result.message());
        }
        return true;
    }
}
