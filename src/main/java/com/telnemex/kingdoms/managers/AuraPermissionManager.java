package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.listeners.CommandAccessListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Permission groups edited on the panel, kept in aura-permissions.yml. Each group (key, label,
 * allowedCommands, visibleCommands) applies to players by key: "default" to everyone,
 * "vip" to VIPs, a team name (dono, azul, ...) or a cargo id. The seeded default group holds
 * CommandAccessListener's built-in lists.
 */
public class AuraPermissionManager {

    private final Main plugin;
    private final File file;
    /** The groups exactly as the panel sent them, so getPanelEntries round-trips unchanged. */
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private final Map<String, Set<String>> allowed = new HashMap<>();
    private final Map<String, Set<String>> visible = new HashMap<>();
    private boolean dirty;

    public AuraPermissionManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "aura-permissions.yml");
        for (Map<?, ?> group : YamlConfiguration.loadConfiguration(file).getMapList("groups")) {
            groups.add(copy(group));
        }
        if (groups.isEmpty()) {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("key", "default");
            group.put("label", "Jogadores");
            // The seed copies CommandAccessListener's lists once; later changes to them do not
            // reach a saved file.
            group.put("allowedCommands", CommandAccessListener.allowedCommands.stream().sorted().toList());
            group.put("visibleCommands", CommandAccessListener.visibleCommands.stream().sorted().toList());
            groups.add(group);
            // If the file holds no groups, for example after the panel applied an empty list, this
            // default is seeded again on load.
            dirty = true;
        }
        index();
    }

    /** A command of a switched-off module is refused, so the gate tells the player it is disabled. */
    public boolean canUseCommand(Player player, String baseName) {
        // Both checks must pass: a group grant and the command's module being switched on.
        return granted(allowed, player, baseName) && plugin.getModuleToggleManager().isCommandEnabled(baseName);
    }

    public boolean canSeeCommand(Player player, String baseName) {
        return granted(visible, player, baseName);
    }

    public List<Map<String, Object>> getPanelEntries() {
        // This is the live list, so a change made through it is not indexed until applyGroups
        // runs.
        return groups;
    }

    /** Replaces every group with the panel's list and refreshes the players online. */
    public int applyGroups(List<Map<String, Object>> newGroups) {
        groups.clear();
        for (Map<String, Object> group : newGroups) {
            if (group != null) {
                groups.add(copy(group));
            }
        }
        index();
        dirty = true;
        // Runs after index so the resent command lists use the new tables.
        plugin.getServer().getOnlinePlayers().forEach(this::refreshPermissions);
        return groups.size();
    }

    /** Groups are resolved on every check, so this only resends the player's command list. */
    public void refreshPermissions(Player player) {
        player.updateCommands();
    }

    public void saveIfNeeded() {
        if (!dirty) {
            return;
        }
        YamlConfiguration data = new YamlConfiguration();
        data.set("groups", groups);
        try {
            data.save(file);
            // dirty is cleared only after a successful write, so a failed save is tried again on
            // the next call.
            dirty = false;
        } catch (IOException exception) {
            plugin.getLogger().warning("Falha ao salvar aura-permissions.yml: " + exception.getMessage());
        }
    }

    private Set<String> groupsOf(Player player) {
        UUID id = player.getUniqueId();
        Set<String> keys = new HashSet<>();
        keys.add("default");
        // Team and cargo keys are lower-cased to match the lower-cased keys from index.
        keys.add(plugin.getTeamManager().getTeamType(id).name().toLowerCase(Locale.ROOT));
        keys.add(plugin.getCargoManager().getCargoId(id).toLowerCase(Locale.ROOT));
        if (plugin.getVipManager().hasVip(id)) {
            keys.add("vip");
        }
        return keys;
    }

    private boolean granted(Map<String, Set<String>> table, Player player, String name) {
        for (String group : groupsOf(player)) {
            // Grants are a union: any one of the player's groups listing the name is enough, and
            // nothing denies.
            if (table.getOrDefault(group, Set.of()).contains(name)) {
                return true;
            }
        }
        return false;
    }

    private void index() {
        allowed.clear();
        visible.clear();
        for (Map<String, Object> group : groups) {
            // A group without a key is ignored; groups sharing a key merge their command sets.
            String key = String.valueOf(group.getOrDefault("key", "")).trim().toLowerCase(Locale.ROOT);
            if (!key.isEmpty()) {
                allowed.computeIfAbsent(key, k -> new HashSet<>()).addAll(names(group.get("allowedCommands")));
                visible.computeIfAbsent(key, k -> new HashSet<>()).addAll(names(group.get("visibleCommands")));
            }
        }
    }

    /** Lower-cased entries without a leading slash, as CommandAccessListener passes base names. */
    private static Set<String> names(Object value) {
        Set<String> names = new HashSet<>();
        // A value that is not a list grants nothing.
        if (value instanceof List<?> list) {
            for (Object entry : list) {
                String name = String.valueOf(entry).trim().toLowerCase(Locale.ROOT);
                // "/Home" becomes "home"; only one leading slash is stripped.
                names.add(name.startsWith("/") ? name.substring(1) : name);
            }
        }
        return names;
    }

    private static Map<String, Object> copy(Map<?, ?> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        // Keys become strings and values are kept as given.
        source.forEach((key, value) -> copy.put(String.valueOf(key), value));
        return copy;
    }
}
