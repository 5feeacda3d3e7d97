/*
 * Handles a player-only command that sets or clears a display nickname through NicknameManager and
 * turns each NickResult into a message. Access is checked before the arguments are read, and reset
 * words are caught before any set attempt. Every reply after the sender check goes through
 * localize, so a missing translation still yields built-in Portuguese text with color codes
 * applied.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.NicknameManager;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class NicknameCommand implements CommandExecutor {

    private final Main plugin;
    private final NicknameManager nicknameManager;

    public NicknameCommand(Main plugin, NicknameManager nicknameManager) {
        this.plugin = plugin;
        this.nicknameManager = nicknameManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        // A null manager is treated like a denied player, so the command still answers instead of
        // failing.
        if (nicknameManager == null || !nicknameManager.canUseNickname(player)) {
            player.sendMessage(localize(
                    "commands.mudarnick.vip_or_owner_only",
                    "&cApenas VIP ou DONO pode usar /mudarnick."));
            return true;
        }

        // Exactly one argument is required, so a nickname can never contain spaces.
        if (args.length != 1) {
            player.sendMessage(localize("commands.mudarnick.usage", "&eUso: /mudarnick <apelido> ou /mudarnick resetar"));
            return true;
        }

        String rawNickname = args[0].trim();
        // Because reset words are tested first, none of them (reset, resetar, limpar, clear, off
        // or remover, in any case) can be chosen as a nickname.
        if (isResetArgument(rawNickname)) {
            nicknameManager.clearNickname(player);
            player.sendMessage(localize("commands.mudarnick.reset", "&eSeu apelido foi removido."));
            return true;
        }

        // setNickname checks permission again and can itself report CLEARED. The CHANGED message
        // reads the stored display name back instead of echoing the raw input.
        NicknameManager.NickResult result = nicknameManager.setNickname(player, rawNickname);
        switch (result) {
            case CHANGED -> player.sendMessage(localize(
                    "commands.mudarnick.changed",
                    "&aSeu apelido agora e &f{nick}&a.",
                    "nick",
                    nicknameManager.getDisplayNameOrName(player)));
            case CLEARED -> player.sendMessage(localize("commands.mudarnick.reset", "&eSeu apelido foi removido."));
            case TAKEN -> player.sendMessage(localize("commands.mudarnick.taken", "&cEsse apelido ja esta em uso."));
            case NO_PERMISSION -> player.sendMessage(localize(
                    "commands.mudarnick.vip_or_owner_only",
                    "&cApenas VIP ou DONO pode usar /mudarnick."));
            case INVALID -> player.sendMessage(localize(
                    "commands.mudarnick.invalid",
                    "&cApelido invalido. Use {allowed}.",
                    "allowed",
                    nicknameManager.getNicknameRules()));
            // Any other result is ignored and the player gets no reply.
            default -> {
            }
        }
        return true;
    }

    private boolean isResetArgument(String arg) {
        if (arg == null) {
            return false;
        }

        String lower = arg.toLowerCase(Locale.ROOT);
        return lower.equals("reset")
                || lower.equals("resetar")
                || lower.equals("limpar")
                || lower.equals("clear")
                || lower.equals("off")
                || lower.equals("remover");
    }

    // Uses the built-in fallback text when the translation lookup just echoes the key back.
    private String localize(String key, String fallbackPt, String... replacements) {
        String translated = plugin.tr(key, replacements);
        if (!key.equals(translated)) {
            return translated;
        }

        String fallback = fallbackPt;
        // Replacements are read as key/value pairs; an odd trailing key is skipped and a null
        // value becomes empty. Example: the fallback "&aSeu apelido agora e &f{nick}&a." with the
        // pair nick, Zed gives "&aSeu apelido agora e &fZed&a.", and the & codes then become color
        // codes.
        if (replacements != null) {
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                fallback = fallback.replace("{" + replacements[i] + "}", replacements[i + 1] == null ? "" : replacements[i + 1]);
            }
        }

        return ChatColor.translateAlternateColorCodes('&', fallback);
    }
}
