/*
 * Builds chat lines, tab-list names and name tags from one template per target, kept in a
 * concurrent map that the constructor fills from config, using each target's default when the
 * stored value is blank. Each render translates & codes, swaps each placeholder for section-coded
 * text serialised from the team, clan and nickname managers, then parses the whole line once. Name
 * tags are split at the first {name} into prefix and suffix. setTemplate changes the map and the
 * in-memory config, marks the config dirty and refreshes teams; saveIfNeeded writes the file
 * later.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Renders the chat line, tab-list name and name tag of a player from editable templates kept in
 * config.yml under prefixVisual.templates. Templates take & colour codes and the placeholders
 * {prefix}, {name}, {player}, {clan} and, in chat, {message}. Rendering may run on the async chat
 * thread, so it only reads thread-safe state of the other managers, looked up at render time.
 */
public class PrefixVisualManager {

    /**
     * The key is both the config path segment and the lookup key; title and subtitle are only
     * shown in the layout list.
     */
    public enum Target {
        CHAT("chat", "Chat", "Linha de chat: prefixo, nome e mensagem", "{prefix}{name}&7: &f{message}"),
        TAB("tab", "Lista de jogadores", "Nome mostrado na lista do Tab", "{prefix}{name}"),
        NAMETAG("nametag", "Nome acima da cabeca", "O texto antes de {name} vira prefixo e o depois vira sufixo", "{prefix}{name}");

        private final String key;
        private final String title;
        private final String subtitle;
        private final String defaultTemplate;

        Target(String key, String title, String subtitle, String defaultTemplate) {
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
            this.defaultTemplate = defaultTemplate;
        }

        public String key() {
            return key;
        }

        /** Returns null for unknown keys. */
        public static Target fromKey(String key) {
            // Matching trims and ignores case; a null key is treated as "" and matches no target.
            for (Target target : values()) {
                if (target.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return target;
                }
            }
            return null;
        }
    }

    public record PrefixVisual(Component prefix, Component suffix, NamedTextColor nameColor) {
    }

    public record Layout(Target target, String title, String subtitle, String template) {
        public Target getTarget() {
            return target;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTemplate() {
            return template;
        }
    }

    /**
     * Only these five names are replaced; any other text in braces stays as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(prefix|name|player|clan|message)}");
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    private final Main plugin;
    /**
     * The constructor stores an entry for every Target, so reads never get null.
     */
    private final Map<Target, String> templates = new ConcurrentHashMap<>();
    /**
     * Set by setTemplate and cleared by saveIfNeeded, so several edits lead to one config write.
     */
    private boolean dirty = false;

    public PrefixVisualManager(Main plugin) {
        this.plugin = plugin;
        for (Target target : Target.values()) {
            String stored = plugin.getConfig().getString(configPath(target), "");
            templates.put(target, stored == null || stored.isBlank() ? target.defaultTemplate : stored);
        }
    }

    public PrefixVisual getVisual(Player player) {
        // For "{clan} {prefix}{name} &7*" the prefix renders from "{clan} {prefix}" and the suffix
        // from " &7*". Without {name} the whole template is the prefix. Colours before {name} do
        // not carry into the suffix, which is rendered on its own.
        String template = templates.get(Target.NAMETAG);
        int split = template.indexOf("{name}");
        String before = split < 0 ? template : template.substring(0, split);
        String after = split < 0 ? "" : template.substring(split + "{name}".length());
        return new PrefixVisual(render(player, before, null), render(player, after, null), nameColor(player.getUniqueId()));
    }

    public Component getListName(Player player) {
        return render(player, templates.get(Target.TAB), null);
    }

    /** Whole chat line; runs on the async chat thread. */
    public Component renderChat(Player source, Component message) {
        // The message component is serialised into the line, so its colours are kept, but & codes
        // typed in it are not translated.
        return render(source, templates.get(Target.CHAT), message);
    }

    /** Chat line body without the channel prefix, which the caller prepends. */
    public Component formatChat(Player sender, Component colored) {
        // Renders the same template and message the same way as renderChat.
        return render(sender, templates.get(Target.CHAT), colored);
    }

    public List<Layout> getLayouts() {
        List<Layout> layouts = new ArrayList<>();
        for (Target target : Target.values()) {
            layouts.add(new Layout(target, target.title, target.subtitle, templates.get(target)));
        }
        return layouts;
    }

    public List<String> getPlaceholders(Target target) {
        // Returns a new list each call; {message} is offered only for the chat target.
        List<String> placeholders = new ArrayList<>(List.of("{prefix}", "{name}", "{player}", "{clan}"));
        if (target == Target.CHAT) {
            placeholders.add("{message}");
        }
        return placeholders;
    }

    /** A blank template restores the default. */
    public void setTemplate(Target target, String template) {
        // A null target does nothing. The config file is not written here; it waits for
        // saveIfNeeded.
        if (target == null) return;
        String value = template == null || template.isBlank() ? target.defaultTemplate : template;
        templates.put(target, value);
        plugin.getConfig().set(configPath(target), value);
        dirty = true;
        if (plugin.getTeamManager() != null) {
            plugin.getTeamManager().refreshAll();
        }
    }

    public void saveIfNeeded() {
        if (!dirty) return;
        plugin.saveConfig();
        dirty = false;
    }

    /**
     * Colour codes of the template carry over into the placeholders that follow them, so the
     * whole line is built as legacy text and parsed once.
     */
    private Component render(Player player, String template, Component message) {
        // quoteReplacement keeps $ and backslash in names or messages from being read as group
        // references by appendReplacement. For "&7{player}" and player Steve, the text becomes
        // "§7Steve" before parsing.
        if (template == null || template.isEmpty()) {
            return Component.empty();
        }
        String translated = ChatColor.translateAlternateColorCodes('&', template);
        Matcher matcher = PLACEHOLDER.matcher(translated);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(placeholder(player, matcher.group(1), message)));
        }
        matcher.appendTail(out);
        return SECTION.deserialize(out.toString());
    }

    private String placeholder(Player player, String name, Component message) {
        // Missing managers give empty strings. {player} is the account name without colour, while
        // {name} is the display name in the team colour.
        UUID uuid = player.getUniqueId();
        TeamManager teamManager = plugin.getTeamManager();
        return switch (name) {
            case "prefix" -> teamManager == null ? "" : SECTION.serialize(teamManager.getPrefixComponent(uuid));
            case "name" -> SECTION.serialize(Component.text(displayName(player), nameColor(uuid)));
            case "player" -> player.getName();
            case "clan" -> plugin.getClanManager() == null ? "" : SECTION.serialize(plugin.getClanManager().getTagComponent(uuid));
            case "message" -> message == null ? "" : SECTION.serialize(message);
            default -> "";
        };
    }

    private String displayName(Player player) {
        // Falls back to the account name when no nickname manager exists.
        NicknameManager nicknameManager = plugin.getNicknameManager();
        return nicknameManager == null ? player.getName() : nicknameManager.getDisplayName(player);
    }

    private NamedTextColor nameColor(UUID uuid) {
        // White when no team manager exists.
        return plugin.getTeamManager() == null ? NamedTextColor.WHITE : plugin.getTeamManager().getNameColor(uuid);
    }

    private String configPath(Target target) {
        // Gives "prefixVisual.templates.chat" for CHAT.
        return "prefixVisual.templates." + target.key;
    }
}
