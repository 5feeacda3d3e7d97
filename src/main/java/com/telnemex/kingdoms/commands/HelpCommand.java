/*
 * Shows server help. A player is first offered a graphical menu, through the Java mod bridge and
 * then Bedrock forms. Only when neither opens does the sender get chat text built from the "texts"
 * config section. Every line passes through toComponent, so config text may use '&', '§' or
 * <#rrggbb> colour codes.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HelpCommand implements CommandExecutor {

    /**
     * Reads '&' codes plus hex colours, in both the "&#rrggbb" form and the repeated
     * "&x&r&r&g&g&b&b" form.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final Main plugin;

    public HelpCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player && tryOpenAlternateMenu(player)) {
            return true;
        }

        sender.sendMessage(toComponent("&8&m--------------------------------"));
        sender.sendMessage(toComponent(plugin.getConfig().getString("texts.ajudaTitle", "&6&lAJUDA DO SERVIDOR")));

        for (String line : plugin.getConfig().getStringList("texts.ajuda")) {
            sender.sendMessage(toComponent("&7" + line));
        }

        // The wiki block appears only when a non-blank URL is configured: an optional title, then
        // the URL in aqua. An empty title just omits the heading.
        String wikiUrl = plugin.getConfig().getString("texts.ajudaWikiUrl", "").trim();
        if (!wikiUrl.isBlank()) {
            String title = plugin.getConfig().getString("texts.ajudaWikiTitle", "&eWiki oficial:");
            if (title != null && !title.isBlank()) {
                sender.sendMessage(toComponent(title));
            }
            sender.sendMessage(toComponent("&b" + wikiUrl));
        }

        sender.sendMessage(toComponent("&8&m--------------------------------"));
        return true;
    }

    /**
     * Returns true when a menu opened, which suppresses the chat text. A Bedrock player gets the
     * main form whenever the bridge did not handle them.
     */
    private boolean tryOpenAlternateMenu(Player player) {
        if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openMenu(player, true)) {
            return true;
        }
        if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            plugin.getBedrockFormsManager().openMainMenuForm(player);
            return true;
        }
        return false;
    }

    private Component toComponent(String input) {
        // Null becomes an empty component. "<#FFAA00>Hi" is rewritten to "&#FFAA00Hi" so the
        // serializer can parse it, and the hex is matched case-insensitively.
        String normalized = input == null ? "" : input
                .replace('§', '&')
                .replaceAll("(?i)<#([0-9a-f]{6})>", "&#$1");
        return LEGACY_SERIALIZER.deserialize(normalized);
    }
}
