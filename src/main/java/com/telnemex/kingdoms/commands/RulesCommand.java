/*
 * Shows the server rules from config. Players on the Java mod bridge or Bedrock get the rules in
 * their own interface; everyone else, the console included, receives a chat block of divider,
 * title, numbered lines, optional wiki link and divider. All text passes through colorize, which
 * accepts &, § and <#rrggbb> color codes.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RulesCommand implements CommandExecutor {

    /**
     * Parses & codes, &#rrggbb hex and the &x&r&r&g&g&b&b repeated form.
     */
    private static final LegacyComponentSerializer serializer = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final Main plugin;

    public RulesCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player && handleModOrBedrock(player)) return true;

        sender.sendMessage(colorize("&8&m--------------------------------"));
        sender.sendMessage(colorize(plugin.getConfig().getString("texts.regrasTitle", "&6&lREGRAS BASICAS")));

        // Numbering starts at 1 and counts each configured line, so three lines print as 1), 2)
        // and 3).
        int number = 1;
        for (String line : plugin.getConfig().getStringList("texts.regras")) {
            sender.sendMessage(colorize("&e" + (number++) + ") &7" + line));
        }

        String wikiUrl = plugin.getConfig().getString("texts.regrasWikiUrl", "").trim();
        // The wiki block appears only with a non-blank URL, and its title is skipped when
        // configured blank.
        if (!wikiUrl.isBlank()) {
            String wikiTitle = plugin.getConfig().getString("texts.regrasWikiTitle", "&eWiki oficial:");
            if (wikiTitle != null && !wikiTitle.isBlank()) {
                sender.sendMessage(colorize(wikiTitle));
            }
            sender.sendMessage(colorize("&b" + wikiUrl));
        }

        sender.sendMessage(colorize("&8&m--------------------------------"));
        return true;
    }

    /**
     * The mod bridge is tried first; only when openRules returns false is the Bedrock form
     * checked.
     */
    private boolean handleModOrBedrock(Player player) {
        if (plugin.getJavaModBridgeManager() != null
                && plugin.getJavaModBridgeManager().openRules(player, false)) {
            return true;
        }
        if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            plugin.getBedrockFormsManager().openRulesForm(player);
            return true;
        }
        return false;
    }

    private Component colorize(String input) {
        // Null input becomes an empty component; § is rewritten to & so both styles work, and
        // <#FFAA00> becomes &#FFAA00 before parsing.
        String normalized = input == null ? "" : input.replace('§', '&');
        normalized = normalized.replaceAll("(?i)<#([0-9a-f]{6})>", "&#$1");
        return serializer.deserialize(normalized);
    }
}
