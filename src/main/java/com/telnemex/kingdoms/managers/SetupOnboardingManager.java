/*
 * Walks an admin through two questions in a fixed order, language and then border. Each answer
 * writes its flag, saves config.yml and calls startOnboarding again, which shows the next prompt
 * or marks the setup completed. The choices are sent as chat buttons that run /aurasetup commands.
 * openSetupMenu shows both choices whatever the progress.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.text.Normalizer;
import java.util.Locale;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The owner's first-run setup in chat: language first (usable before login), then the world
 * border. Progress lives in setup.onboarding.* of config.yml.
 */
public class SetupOnboardingManager {

    private static final String ENABLED = "setup.onboarding.enabled";
    private static final String COMPLETED = "setup.onboarding.completed";
    private static final String LANGUAGE_ANSWERED = "setup.onboarding.languagePromptAnswered";
    private static final String BORDER_ANSWERED = "setup.onboarding.borderPromptAnswered";

    private final Main plugin;

    public SetupOnboardingManager(Main plugin) {
        this.plugin = plugin;
    }

    /** True for an admin while the first-run setup is on and not completed, from the join on. */
    public boolean isOnboarding(Player player) {
        FileConfiguration config = plugin.getConfig();
        // With both keys missing the defaults apply (enabled true, completed false), so any op or
        // kingdoms.admin holder is onboarding.
        return player != null && (player.isOp() || player.hasPermission("kingdoms.admin"))
                && config.getBoolean(ENABLED, true) && !config.getBoolean(COMPLETED, false);
    }

    /** Shows the first unanswered prompt, or marks the setup completed when both are answered. */
    public void startOnboarding(Player player) {
        if (!isOnboarding(player)) {
            return;
        }
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean(LANGUAGE_ANSWERED, false)) {
            sendLanguagePrompt(player);
        } else if (!config.getBoolean(BORDER_ANSWERED, false)) {
            // /aurasetup border is refused before login, so the buttons would not work yet.
            if (plugin.getAuthManager() != null && plugin.getAuthManager().isAwaiting(player.getUniqueId())
                    && !plugin.getAuthManager().isAuthenticated(player.getUniqueId())) {
                player.sendMessage(plugin.tr("setup.border_after_login"));
            } else {
                sendBorderPrompt(player);
            }
        } else {
            // Completion is only recorded here, once both answered flags are set.
            config.set(COMPLETED, true);
            plugin.saveConfig();
            player.sendMessage(plugin.tr("setup.completed"));
        }
    }

    public void openSetupMenu(Player player) {
        player.sendMessage(plugin.tr("setup.menu_header"));
        // With no language key set, the menu shows pt-BR.
        player.sendMessage(plugin.tr("setup.menu_language", "language", plugin.getConfig().getString("language", "pt-BR")));
        sendLanguageButtons(player);
        player.sendMessage(plugin.tr("setup.menu_border", "state", stateLabel(plugin.getConfig().getBoolean("borders.enabled", false))));
        sendBorderButtons(player);
    }

    /** Accepts codes in any case with - or _, and names such as portugues, brasil, english, ingles. */
    public void setLanguage(Player player, String rawLanguage) {
        // NFD splits accented letters into base letter plus mark, the marks are removed, and
        // non-letters are stripped: "Inglês" becomes "ingles", "pt_BR" becomes "ptbr", "en-US"
        // becomes "enus".
        String key = Normalizer.normalize(rawLanguage == null ? "" : rawLanguage, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        String code = key.equals("pt") || key.equals("ptbr") || key.startsWith("portugu") || key.startsWith("brasil") ? "pt-BR"
                : key.equals("en") || key.equals("enus") || key.startsWith("english") || key.startsWith("ingles") ? "en-US"
                : null;
        // Unrecognised input, an empty one included, gets an error and the prompt again; the
        // answered flag stays unset.
        if (code == null) {
            player.sendMessage(plugin.tr("setup.invalid_language", "input", rawLanguage));
            sendLanguagePrompt(player);
            return;
        }
        plugin.getConfig().set("language", code);
        plugin.getConfig().set(LANGUAGE_ANSWERED, true);
        plugin.saveConfig();
        // The language is reloaded before the confirmation, so that message already uses the new
        // language.
        plugin.reloadLanguageRuntime();
        player.sendMessage(plugin.tr("setup.language_set", "language", code));
        // Moves on to the border prompt or to completion.
        startOnboarding(player);
    }

    public void setBorder(Player player, boolean enabled) {
        // The answered flag is set for both on and off, so either answer ends this step.
        plugin.getConfig().set("borders.enabled", enabled);
        plugin.getConfig().set(BORDER_ANSWERED, true);
        plugin.saveConfig();
        // Without a border manager only the config changes.
        if (plugin.getBorderManager() != null) {
            if (enabled) {
                plugin.getBorderManager().applyBorders();
            } else {
                plugin.getBorderManager().resetBorders();
            }
        }
        player.sendMessage(plugin.tr("setup.border_set", "state", stateLabel(enabled)));
        startOnboarding(player);
    }

    private void sendLanguagePrompt(Player player) {
        player.sendMessage(plugin.tr("setup.language_prompt"));
        sendLanguageButtons(player);
    }

    private void sendBorderPrompt(Player player) {
        player.sendMessage(plugin.tr("setup.border_prompt"));
        sendBorderButtons(player);
    }

    private void sendLanguageButtons(Player player) {
        sendButton(player, plugin.tr("setup.language_option", "language", "Portugues (pt-BR)"), "/aurasetup language pt-BR");
        sendButton(player, plugin.tr("setup.language_option", "language", "English (en-US)"), "/aurasetup language en-US");
    }

    private void sendBorderButtons(Player player) {
        sendButton(player, plugin.tr("setup.border_option_on"), "/aurasetup border on");
        sendButton(player, plugin.tr("setup.border_option_off"), "/aurasetup border off");
    }

    private void sendButton(Player player, String text, String command) {
        // Section colour codes in the translated text become a component, and clicking it runs the
        // command as the player.
        player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(text).clickEvent(ClickEvent.runCommand(command)));
    }

    private String stateLabel(boolean enabled) {
        return plugin.tr(enabled ? "aurasetup.state_enabled" : "aurasetup.state_disabled");
    }
}
