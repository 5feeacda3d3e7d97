/*
 * Controls the server whitelist through the main plugin config: whitelist.enabled switches it on,
 * whitelist.players lists entries, and whitelist.message is the kick text. The config list keeps
 * entries as written (trimmed), while the players set holds lowercase copies used for matching, so
 * checks ignore case. The set changes only through reload, addPlayer and removePlayer, so reload
 * must run after the config list is edited elsewhere. Public methods are synchronized so list
 * edits and the set stay in step.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;

public class WhitelistManager {
    private final Main plugin;
    /**
     * Entries may be player names or UUID strings, and isAllowed matches both.
     */
    private final Set<String> players = new LinkedHashSet<>();

    public WhitelistManager(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public synchronized void reload() {
        players.clear();
        for (String player : plugin.getConfig().getStringList("whitelist.players")) {
            String normalized = normalizeName(player);
            // Blank entries are dropped.
            if (!normalized.isBlank()) {
                players.add(normalized);
            }
        }
    }

    public synchronized boolean isEnabled() {
        return plugin.getConfig().getBoolean("whitelist.enabled", false);
    }

    public synchronized void setEnabled(boolean enabled) {
        plugin.getConfig().set("whitelist.enabled", enabled);
        plugin.saveConfig();
    }

    public synchronized List<String> getPlayers() {
        List<String> out = new ArrayList<>();
        for (String player : plugin.getConfig().getStringList("whitelist.players")) {
            if (player != null && !player.isBlank()) {
                out.add(player.trim());
            }
        }
        return out;
    }

    public synchronized boolean addPlayer(String name) {
        String normalized = normalizeName(name);
        // The duplicate check uses the normalized set, so adding "Steve" fails when "steve" is
        // already listed.
        if (normalized.isBlank() || players.contains(normalized)) {
            return false;
        }
        List<String> list = getPlayers();
        // The config keeps the trimmed original casing, and the set gets the lowercase form.
        list.add(name.trim());
        plugin.getConfig().set("whitelist.players", list);
        plugin.saveConfig();
        players.add(normalized);
        return true;
    }

    public synchronized boolean removePlayer(String name) {
        String normalized = normalizeName(name);
        if (normalized.isBlank()) {
            return false;
        }
        List<String> list = new ArrayList<>();
        boolean removed = false;
        // Removes every config entry that normalizes to the name, so both "Steve" and "STEVE" go.
        for (String player : getPlayers()) {
            if (normalizeName(player).equals(normalized)) {
                removed = true;
                continue;
            }
            list.add(player);
        }
        if (!removed) {
            return false;
        }
        plugin.getConfig().set("whitelist.players", list);
        plugin.saveConfig();
        players.remove(normalized);
        return true;
    }

    public synchronized void setMessage(String message) {
        // A null message is stored as an empty string, which getMessage then returns in place of
        // its default.
        plugin.getConfig().set("whitelist.message", message == null ? "" : message);
        plugin.saveConfig();
    }

    public synchronized String getMessage() {
        return plugin.getConfig().getString("whitelist.message", "&cA whitelist do servidor esta ativa.");
    }

    public synchronized boolean isAllowed(String name, UUID uuid) {
        // With the whitelist off, everyone passes.
        if (!isEnabled()) {
            return true;
        }
        String normalizedName = normalizeName(name);
        String normalizedUuid = uuid == null ? "" : normalizeName(uuid.toString());
        // The lowercased name or UUID string must be listed; a null UUID leaves only the name to
        // match.
        return players.contains(normalizedName) || (!normalizedUuid.isBlank() && players.contains(normalizedUuid));
    }

    public synchronized String getKickMessage(String playerName) {
        return ChatColor.translateAlternateColorCodes('&',
            getMessage().replace("{player}", playerName == null ? "" : playerName));
    }

    private String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
