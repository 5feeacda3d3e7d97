/*
 * Handles the admin setup command. After checking for op or the kingdoms.admin permission, it
 * normalizes the first argument and routes it through a fixed chain of keyword checks. The targets
 * are module toggles, scoreboard control, Discord link settings, pending-change and panel actions
 * owned by the panel manager, a config reload, or the onboarding menu. Module names pass through
 * normalize, then resolveModuleAlias, then findModule, so accented, spaced or aliased input
 * reaches the same registry key. Discord settings are written to the plugin config and saved
 * immediately, and token and channel changes also restart the Discord runtime. Unrecognized input
 * falls through to the help listing.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ModuleRegistry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando de setup para modulos e configuracoes.
 * Tambem pode abrir o painel interativo via painel/panel/web.
 */
public class AuraSetupCommand implements CommandExecutor {

    /**
     * Template token that counts as unset: isTokenConfigured treats it like an empty token, and
     * setDiscordToken refuses to save it, compared ignoring case.
     */
    private static final String PLACEHOLDER_TOKEN = "COLE_SEU_TOKEN_AQUI";

    private final Main plugin;

    public AuraSetupCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Ops pass even without the permission node. Every path in this method returns true, so
        // Bukkit never prints the command's registered usage text.
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        // With no arguments, an in-game sender gets the onboarding menu. A console sender, or any
        // sender when the onboarding manager is absent, gets the help text instead.
        if (args.length == 0) {
            if (sender instanceof Player player && plugin.getSetupOnboardingManager() != null) {
                plugin.getSetupOnboardingManager().openSetupMenu(player);
            } else {
                showHelp(sender, label);
            }
            return true;
        }

        // Keywords are compared after normalize, so 'STATUS' or ' Módulos ' match as 'status' and
        // 'modulos'. The order of the checks below matters: a module whose key equals one of these
        // keywords can only be reached through toggle, enable or disable.
        String action = normalize(args[0]);
        if (action.equals("help") || action.equals("ajuda") || action.equals("?")) {
            showHelp(sender, label);
            return true;
        }

        if (action.equals("status") || action.equals("lista") || action.equals("list") || action.equals("modulos") || action.equals("modules")) {
            showModules(sender, args);
            return true;
        }

        if (action.equals("toggle") || action.equals("modulo") || action.equals("module")) {
            handleToggle(sender, label, args);
            return true;
        }

        // A bare on or off word acts as enable or disable with the module in args[1], as in 'ligar
        // loja'. The same isOnValue test decides which of the two is meant.
        if (isOnValue(action) || isOffValue(action)) {
            handleSet(sender, label, args, isOnValue(action));
            return true;
        }

        // Because 'discord' is claimed here, '<label> discord off' reaches handleDiscord and gets
        // its usage message. To switch the module, use 'toggle discord off' or 'off discord'.
        if (action.equals("discord")) {
            handleDiscord(sender, label, args);
            return true;
        }

        // Each of the four panel actions first checks that the panel manager exists. Listing,
        // applying and rejecting pending changes and creating the link code are delegated entirely
        // to that manager.
        if (action.equals("alteracoes") || action.equals("changes") || action.equals("pendentes") || action.equals("pending")) {
            if (plugin.getAuraPanelManager() == null) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.panel_unavailable"));
                return true;
            }
            plugin.getAuraPanelManager().showPendingChanges(sender);
            return true;
        }

        if (action.equals("aplicar") || action.equals("apply") || action.equals("confirmar") || action.equals("aceitar")) {
            if (plugin.getAuraPanelManager() == null) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.panel_unavailable"));
                return true;
            }
            plugin.getAuraPanelManager().applyPendingChanges(sender);
            return true;
        }

        if (action.equals("rejeitar") || action.equals("reject") || action.equals("descartar")) {
            if (plugin.getAuraPanelManager() == null) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.panel_unavailable"));
                return true;
            }
            plugin.getAuraPanelManager().rejectPendingChanges(sender);
            return true;
        }

        if (action.equals("painel") || action.equals("panel") || action.equals("web")) {
            if (plugin.getAuraPanelManager() == null) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.panel_unavailable"));
                return true;
            }
            plugin.getAuraPanelManager().createLinkCode(sender);
            return true;
        }

        if (action.equals("reload") || action.equals("recarregar")) {
            reloadConfiguration(sender);
            return true;
        }

        // Everything after 'language' is joined with spaces and passed without normalizing, so
        // multi-word values survive intact. With no value the setup menu is reopened, and a
        // missing onboarding manager ends the command with no reply.
        if (action.equals("language")) {
            if (!(sender instanceof Player player)) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.in_game_only"));
                return true;
            }
            if (plugin.getSetupOnboardingManager() == null) return true;
            if (args.length < 2) {
                plugin.getSetupOnboardingManager().openSetupMenu(player);
                return true;
            }
            plugin.getSetupOnboardingManager().setLanguage(player,
                    String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            return true;
        }

        if (action.equals("border")) {
            if (!(sender instanceof Player player)) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.in_game_only"));
                return true;
            }
            if (plugin.getSetupOnboardingManager() == null) return true;
            if (args.length < 2) {
                plugin.getSetupOnboardingManager().openSetupMenu(player);
                return true;
            }
            // Only a recognized on-word enables the border. Any other value, including a typo,
            // passes false.
            plugin.getSetupOnboardingManager().setBorder(player, isOnValue(normalize(args[1])));
            return true;
        }

        if (action.equals("scoreboard") || action.equals("placar")) {
            // 'scoreboard' alone or 'scoreboard status' shows the current state. Any other second
            // word must parse as on or off, otherwise the invalid-state message is sent.
            if (args.length >= 2 && !normalize(args[1]).equals("status")) {
                Boolean enabled = parseToggle(args[1]);
                if (enabled == null) {
                    sendPrefixedMessage(sender, plugin.tr("aurasetup.invalid_state"));
                    return true;
                }
                setScoreboard(sender, enabled);
            } else {
                showScoreboardStatus(sender);
            }
            return true;
        }

        // Last resort is a module named directly, as in 'shop off', which resolves through the
        // alias table to 'loja'. A known module without a second argument, or with an unparsable
        // one, falls through to help.
        ModuleRegistry.ModuleDescriptor directModule = findModule(args[0]);
        if (directModule != null && args.length >= 2) {
            Boolean enabled = parseToggle(args[1]);
            if (enabled != null) {
                setModuleState(sender, directModule, enabled);
                return true;
            }
        }

        showHelp(sender, label);
        return true;
    }

    /**
     * Every help line is filled with the label the sender actually typed, so the lines show
     * whichever label or alias was used.
     */
    private void showHelp(CommandSender sender, String label) {
        sendPrefixedMessage(sender, plugin.tr("aurasetup.help_header"));
        sender.sendMessage(plugin.tr("aurasetup.help_status", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_toggle", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_enable_disable", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_scoreboard", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_discord_status", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_discord_token", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_discord_channel", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_discord_hours", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_changes", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_apply_reject", "label", label));
        sender.sendMessage(plugin.tr("aurasetup.help_panel", "label", label));
    }

    /**
     * With a module argument, this reports that one module's state and description. Without one,
     * it lists every registered module and then a scoreboard line, which comes from a separate
     * manager and is printed only when that manager exists.
     */
    private void showModules(CommandSender sender, String[] args) {
        if (plugin.getModuleToggleManager() == null) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.module_manager_unavailable"));
            return;
        }

        if (args.length >= 2) {
            if (isScoreboardModule(args[1])) {
                showScoreboardStatus(sender);
                return;
            }
            ModuleRegistry.ModuleDescriptor descriptor = findModule(args[1]);
            if (descriptor == null) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.module_not_found", "module", args[1]));
                sender.sendMessage(plugin.tr("aurasetup.available_modules", "modules", String.join(", ", listModuleKeys())));
                return;
            }

            boolean enabled = plugin.getModuleToggleManager().isEnabled(descriptor.key());
            sendPrefixedMessage(sender, plugin.tr("aurasetup.module_status", "title", descriptor.title(), "key", descriptor.key(), "state", stateLabel(enabled)));
            sender.sendMessage("\u00A77" + descriptor.description());
            return;
        }

        sendPrefixedMessage(sender, plugin.tr("aurasetup.modules_header"));
        for (ModuleRegistry.ModuleDescriptor descriptor : plugin.getModuleToggleManager().getModules()) {
            boolean enabled = plugin.getModuleToggleManager().isEnabled(descriptor.key());
            sender.sendMessage("\u00A78- \u00A7f" + descriptor.key() + " \u00A77" + descriptor.title() + ": " + stateLabel(enabled));
        }
        if (plugin.getScoreboardSidebarManager() != null) {
            sender.sendMessage("\u00A78- \u00A7fscoreboard \u00A77Scoreboard global: " + stateLabel(plugin.getScoreboardSidebarManager().isEnabled()));
        }
    }

    /**
     * Sets the explicit state when a third argument is given, otherwise flips the current state.
     * An unparsable third argument is rejected rather than treated as a flip. Scoreboard is
     * checked first because its own manager controls it, not the module toggle manager. With no
     * scoreboard manager, current reads as false, so a bare toggle requests enable and
     * setScoreboard then reports it unavailable.
     */
    private void handleToggle(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.toggle_usage", "label", label));
            return;
        }
        if (isScoreboardModule(args[1])) {
            Boolean explicit = args.length >= 3 ? parseToggle(args[2]) : null;
            if (args.length >= 3 && explicit == null) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.invalid_state"));
                return;
            }
            boolean current = plugin.getScoreboardSidebarManager() != null && plugin.getScoreboardSidebarManager().isEnabled();
            setScoreboard(sender, explicit != null ? explicit : !current);
            return;
        }
        ModuleRegistry.ModuleDescriptor descriptor = findModule(args[1]);
        if (descriptor == null) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.module_not_found", "module", args[1]));
            sender.sendMessage(plugin.tr("aurasetup.available_modules", "modules", String.join(", ", listModuleKeys())));
            return;
        }

        Boolean explicit = args.length >= 3 ? parseToggle(args[2]) : null;
        if (args.length >= 3 && explicit == null) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.invalid_state"));
            return;
        }

        // Reached only after findModule returned a descriptor, which it does only when the toggle
        // manager exists.
        boolean current = plugin.getModuleToggleManager().isEnabled(descriptor.key());
        setModuleState(sender, descriptor, explicit != null ? explicit : !current);
    }

    /**
     * enabled reflects which keyword matched in onCommand, and the usage message names enable or
     * disable to match.
     */
    private void handleSet(CommandSender sender, String label, String[] args, boolean enabled) {
        if (args.length < 2) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.set_usage", "label", label, "action", enabled ? "enable" : "disable"));
            return;
        }
        if (isScoreboardModule(args[1])) {
            setScoreboard(sender, enabled);
            return;
        }
        ModuleRegistry.ModuleDescriptor descriptor = findModule(args[1]);
        if (descriptor == null) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.module_not_found", "module", args[1]));
            sender.sendMessage(plugin.tr("aurasetup.available_modules", "modules", String.join(", ", listModuleKeys())));
            return;
        }
        setModuleState(sender, descriptor, enabled);
    }

    /**
     * before is read ahead of setEnabled so the reply can say the module already had the requested
     * state or has now changed to it. A false return from setEnabled sends only the failure
     * message.
     */
    private void setModuleState(CommandSender sender, ModuleRegistry.ModuleDescriptor descriptor, boolean enabled) {
        if (plugin.getModuleToggleManager() == null) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.module_manager_unavailable"));
            return;
        }

        boolean before = plugin.getModuleToggleManager().isEnabled(descriptor.key());
        if (!plugin.getModuleToggleManager().setEnabled(descriptor.key(), enabled)) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.module_change_failed"));
            return;
        }
        sendPrefixedMessage(sender, plugin.tr("aurasetup.module_changed", "title", descriptor.title(), "changed", plugin.tr(before == enabled ? "aurasetup.already_was" : "aurasetup.now_is"), "state", stateLabel(enabled)));
    }

    private void handleDiscord(CommandSender sender, String label, String[] args) {
        // A missing subcommand defaults to status, and unknown subcommands show the Discord usage
        // line.
        String type = args.length >= 2 ? normalize(args[1]) : "status";
        switch (type) {
            case "status" -> showDiscordStatus(sender);
            case "token" -> setDiscordToken(sender, label, args);
            case "canal", "channel", "controle", "controlchannel" -> setDiscordChannel(sender, label, args);
            case "horas", "hours", "tempo" -> setDiscordHours(sender, label, args);
            case "obrigar", "force", "forceonjoin" -> setDiscordForceOnJoin(sender, label, args);
            default -> sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_usage", "label", label));
        }
    }

    /**
     * The module counts as enabled when no toggle manager exists. hoursEnabled falls back to
     * requiredAfterHours > 0 when its own flag is absent: 12 with no flag shows '12h', while 0
     * shows the disabled text. A channel of 0 or less is shown as not defined.
     */
    private void showDiscordStatus(CommandSender sender) {
        boolean enabled = plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("discord");
        String token = plugin.getConfig().getString("discordLink.botToken", "");
        long channel = plugin.getConfig().getLong("discordLink.controlChannelId", 0L);
        boolean hoursEnabled = plugin.getConfig().getBoolean("discordLink.requiredAfterHoursEnabled", plugin.getConfig().getInt("discordLink.requiredAfterHours", 0) > 0);
        int hours = plugin.getConfig().getInt("discordLink.requiredAfterHours", 0);

        sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_status_header", "state", stateLabel(enabled)));
        sender.sendMessage(plugin.tr("aurasetup.discord_status_token", "value", isTokenConfigured(token) ? plugin.tr("aurasetup.configured") : plugin.tr("aurasetup.pending")));
        sender.sendMessage(plugin.tr("aurasetup.discord_status_channel", "value", channel > 0 ? String.valueOf(channel) : plugin.tr("aurasetup.not_defined")));
        sender.sendMessage(plugin.tr("aurasetup.discord_status_force", "value", stateLabel(plugin.getConfig().getBoolean("discordLink.forceOnJoin", false))));
        sender.sendMessage(plugin.tr("aurasetup.discord_status_hours", "value", hoursEnabled ? hours + "h" : plugin.tr("aurasetup.disabled_text")));
    }

    private void setDiscordToken(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_token_usage", "label", label));
            return;
        }
        // Arguments are joined with no separator, so a token split by stray spaces is rebuilt as
        // one piece. A clear word such as 'remover' is checked on the normalized form, and it
        // empties the key instead of being saved as the token.
        String token = String.join("", Arrays.copyOfRange(args, 2, args.length)).trim();
        if (isClearValue(normalize(token))) {
            plugin.getConfig().set("discordLink.botToken", "");
            plugin.saveConfig();
            applyDiscordRuntime();
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_token_removed"));
            return;
        }
        // An empty result or the template token is refused before anything is saved.
        if (token.isBlank() || PLACEHOLDER_TOKEN.equalsIgnoreCase(token)) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_token_invalid"));
            return;
        }
        plugin.getConfig().set("discordLink.botToken", token);
        plugin.saveConfig();
        applyDiscordRuntime();
        sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_token_saved"));
    }

    private void setDiscordChannel(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_channel_usage", "label", label));
            return;
        }
        String raw = args[2].trim();
        if (isClearValue(normalize(raw))) {
            plugin.getConfig().set("discordLink.controlChannelId", 0L);
            plugin.saveConfig();
            applyDiscordRuntime();
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_channel_removed"));
            return;
        }
        try {
            // parseUnsignedLong accepts values up to 2^64-1, but those above Long.MAX_VALUE come
            // back negative. For example, 18446744073709551615 gives -1 and fails the check below,
            // as 0 does. A leading minus or any non-digit throws and lands in the catch.
            long channel = Long.parseUnsignedLong(raw);
            if (channel <= 0L) {
                sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_channel_invalid"));
                return;
            }
            plugin.getConfig().set("discordLink.controlChannelId", channel);
            plugin.saveConfig();
            applyDiscordRuntime();
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_channel_saved", "id", String.valueOf(channel)));
        } catch (Exception e) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_channel_invalid"));
        }
    }

    private void setDiscordHours(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_hours_usage", "label", label));
            return;
        }
        try {
            // Negative input is clamped to 0, which switches the requirement off: '-3' saves 0
            // hours with the flag false. Both keys are written together so the flag and the hour
            // count agree. Values too large for an int throw and land in the catch.
            int hours = Math.max(0, Integer.parseInt(args[2].trim()));
            plugin.getConfig().set("discordLink.requiredAfterHoursEnabled", hours > 0);
            plugin.getConfig().set("discordLink.requiredAfterHours", hours);
            plugin.saveConfig();
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_hours_updated", "value", hours > 0 ? hours + "h" : plugin.tr("aurasetup.disabled_text")));
        } catch (Exception e) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_hours_invalid"));
        }
    }

    private void setDiscordForceOnJoin(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_force_usage", "label", label));
            return;
        }
        // Only a recognized on or off word is stored; anything else gets the short invalid-state
        // message.
        Boolean enabled = parseToggle(args[2]);
        if (enabled == null) {
            sendPrefixedMessage(sender, plugin.tr("aurasetup.invalid_state_short"));
            return;
        }
        plugin.getConfig().set("discordLink.forceOnJoin", enabled);
        plugin.saveConfig();
        sendPrefixedMessage(sender, plugin.tr("aurasetup.discord_force_updated", "state", stateLabel(enabled)));
    }

    /**
     * Bukkit's reloadConfig runs before the managers are told to reload. Each manager step is
     * skipped when that manager is absent.
     */
    private void reloadConfiguration(CommandSender sender) {
        plugin.reloadConfig();
        if (plugin.getModuleToggleManager() != null) {
            plugin.getModuleToggleManager().reload();
            plugin.getModuleToggleManager().refresh();
        }
        if (plugin.getAuraPanelManager() != null) {
            plugin.getAuraPanelManager().loadConfig();
        }
        sendPrefixedMessage(sender, plugin.tr("aurasetup.reload_done"));
    }

    /**
     * Does nothing unless the toggle manager exists and the discord module is on. The runtime is
     * switched off first and back on only when a real token is saved, so a cleared or template
     * token leaves it off.
     */
    private void applyDiscordRuntime() {
        if (plugin.getModuleToggleManager() != null && plugin.getModuleToggleManager().isEnabled("discord")) {
            plugin.setDiscordRuntimeEnabled(false);
            if (isTokenConfigured(plugin.getConfig().getString("discordLink.botToken", ""))) {
                plugin.setDiscordRuntimeEnabled(true);
            }
        }
    }

    /**
     * Returns null for blank input or a missing manager. The normalized, alias-resolved query is
     * first tried as a key. Failing that, every module is scanned and compared by normalized key
     * or title, so a title typed with spaces or accents also matches; the first match wins.
     */
    private ModuleRegistry.ModuleDescriptor findModule(String raw) {
        if (plugin.getModuleToggleManager() == null || raw == null || raw.isBlank()) return null;
        String query = normalize(raw);
        query = resolveModuleAlias(query);

        ModuleRegistry.ModuleDescriptor byKey = plugin.getModuleToggleManager().findByKey(query);
        if (byKey != null) return byKey;

        for (ModuleRegistry.ModuleDescriptor descriptor : plugin.getModuleToggleManager().getModules()) {
            if (normalize(descriptor.key()).equals(query) || normalize(descriptor.title()).equals(query)) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * scoreboard is appended because this command can control it even when it is not a registered
     * module. The contains check keeps it from being listed twice, and the list is empty when the
     * toggle manager is missing.
     */
    private List<String> listModuleKeys() {
        List<String> keys = new ArrayList<>();
        if (plugin.getModuleToggleManager() == null) return keys;
        for (ModuleRegistry.ModuleDescriptor descriptor : plugin.getModuleToggleManager().getModules()) {
            keys.add(descriptor.key());
        }
        if (!keys.contains("scoreboard")) keys.add("scoreboard");
        return keys;
    }

    /**
     * Maps English and Portuguese synonyms onto registry keys and expects already-normalized
     * input. For example, 'Missões' normalizes to 'missoes', which maps to 'missao'. Unmatched
     * queries pass through unchanged, so exact keys still work.
     */
    private String resolveModuleAlias(String query) {
        return switch (query) {
            case "shop", "loja" -> "loja";
            case "missions", "mission", "missoes", "quests", "quest" -> "missao";
            case "discordlink", "vinculo", "vincular" -> "discord";
            case "clear_lag", "clearlag", "clear" -> "clearlag";
            case "blocked", "blockeditems", "itens_bloqueados", "itensbloqueados" -> "blocked_items";
            case "combat", "combat_log", "combatlogs" -> "combatlog";
            case "duelo", "duel" -> "duelo";
            case "cla", "clan" -> "cla";
            case "cargo", "vips", "ranks", "vip" -> "vip_cargo";
            case "pix", "saldo", "economia", "money" -> "saldo_pix";
            case "homes", "home" -> "sethome";
            case "warp", "warps" -> "warp";
            case "skin", "skins" -> "skin";
            case "autopickup", "autopick" -> "autopickup";
            case "scoreboard", "placar" -> "scoreboard";
            default -> query;
        };
    }

    /**
     * Normalizes and resolves aliases first, so 'Placar', 'placar' and 'scoreboard' all count.
     */
    private boolean isScoreboardModule(String raw) {
        return "scoreboard".equals(resolveModuleAlias(normalize(raw)));
    }

    private void showScoreboardStatus(CommandSender sender) {
        if (plugin.getScoreboardSidebarManager() == null) {
            sender.sendMessage(plugin.tr("scoreboard.unavailable"));
            return;
        }
        String state = plugin.tr(plugin.getScoreboardSidebarManager().isEnabled() ? "scoreboard.state_on" : "scoreboard.state_off");
        sendPrefixedMessage(sender, plugin.tr("aurasetup.scoreboard_status", "state", state));
    }

    /**
     * Reads before ahead of the change, as setModuleState does, so the reply can tell 'already
     * was' from 'now is'.
     */
    private void setScoreboard(CommandSender sender, boolean enabled) {
        if (plugin.getScoreboardSidebarManager() == null) {
            sender.sendMessage(plugin.tr("scoreboard.unavailable"));
            return;
        }
        boolean before = plugin.getScoreboardSidebarManager().isEnabled();
        plugin.getScoreboardSidebarManager().setEnabled(enabled);
        sendPrefixedMessage(sender, plugin.tr("aurasetup.scoreboard_updated", "changed", plugin.tr(before == enabled ? "aurasetup.already_was" : "aurasetup.now_is"), "state", plugin.tr(enabled ? "scoreboard.state_on" : "scoreboard.state_off")));
    }

    /**
     * Returns true, false, or null for an unrecognized word. The null result lets callers tell bad
     * input apart from an explicit off.
     */
    private Boolean parseToggle(String raw) {
        String value = normalize(raw);
        if (isOnValue(value)) return true;
        if (isOffValue(value)) return false;
        return null;
    }

    /**
     * Expects normalized input, so accented spellings have already been reduced to plain letters.
     */
    private boolean isOnValue(String value) {
        return value.equals("on") || value.equals("enable") || value.equals("enabled") || value.equals("ativar")
                || value.equals("ativo") || value.equals("ligar") || value.equals("true") || value.equals("sim");
    }

    private boolean isOffValue(String value) {
        return value.equals("off") || value.equals("disable") || value.equals("disabled") || value.equals("desativar")
                || value.equals("desligar") || value.equals("false") || value.equals("nao") || value.equals("não");
    }

    /**
     * Words that mean 'remove the stored value' for the token and channel settings; checked on
     * normalized input.
     */
    private boolean isClearValue(String value) {
        return value.equals("limpar") || value.equals("clear") || value.equals("remove") || value.equals("remover")
                || value.equals("none") || value.equals("null") || value.equals("vazio");
    }

    /**
     * Null is treated as empty. A token counts as configured only if it is non-blank after
     * trimming and is not the template.
     */
    private boolean isTokenConfigured(String token) {
        String val = token == null ? "" : token.trim();
        return !val.isBlank() && !PLACEHOLDER_TOKEN.equalsIgnoreCase(val);
    }

    private void sendPrefixedMessage(CommandSender sender, String message) {
        sender.sendMessage("\u00A7d[AuraSetup] " + message);
    }

    private String stateLabel(boolean enabled) {
        return enabled ? plugin.tr("aurasetup.state_enabled") : plugin.tr("aurasetup.state_disabled");
    }

    /**
     * Builds the comparison key used for every keyword and module name. It trims and lowercases
     * with Locale.ROOT, decomposes to NFD and drops combining marks to remove accents, replaces
     * each run of other characters with one underscore, then strips leading and trailing
     * underscores. Example: '  Itens Bloqueados! ' becomes 'itens bloqueados!', then
     * 'itens_bloqueados_', then 'itens_bloqueados'. Null becomes an empty string.
     */
    private String normalize(String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        String normalized = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
    }
}
