/*
 * Keeps each player's rank id, the custom rank definitions and per-rank name colors in memory, and
 * mirrors them to cargos.yml in the plugin data folder. The constructor loads the file once.
 * Mutating methods update the maps and the in-memory YAML, then call save() to rebuild the
 * definitions and nameColors sections and write the file, and then refresh the affected players.
 * Ids pass through resolveId, which maps built-in CargoType input, the "bronze" alias and custom
 * keys or names to one canonical key, with blank meaning no rank. Lookups try custom definitions
 * first, then built-in types, then defaults.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CargoManager {
    /**
     * Turns '&'-style color codes in stored visual text into Adventure components for chat.
     */
    private static final LegacyComponentSerializer legacySerializer =
            LegacyComponentSerializer.legacyAmpersand();

    private final Main plugin;
    private final File cargosFile;
    /**
     * In-memory copy of cargos.yml. The setters write player entries into it directly, while
     * save() rebuilds the definitions and nameColors sections from the maps.
     */
    private FileConfiguration config;

    /**
     * Maps a player UUID to a canonical id as returned by resolveId; a player with no rank has no
     * entry rather than a blank value.
     */
    private final ConcurrentHashMap<UUID, String> playerCargos = new ConcurrentHashMap<>();
    /**
     * Custom ranks by normalized key, in insertion order, so tab completion and the saved file
     * list them in the order they were loaded or created.
     */
    private final LinkedHashMap<String, TeamDefinition> definitions = new LinkedHashMap<>();
    /**
     * Name colors for ids that have no custom definition, such as built-in types, "vip" or
     * "membro", keyed by normalizeInput output.
     */
    private final ConcurrentHashMap<String, String> nameColors = new ConcurrentHashMap<>();

    public CargoManager(Main plugin) {
        this.plugin = plugin;
        this.cargosFile = new File(plugin.getDataFolder(), "cargos.yml");
        load();
    }

    private void load() {
        // A missing file is created empty before loading; a failure to create it is ignored and
        // loading still goes ahead.
        if (!cargosFile.exists()) {
            try {
                cargosFile.getParentFile().mkdirs();
                cargosFile.createNewFile();
            } catch (IOException ignored) {}
        }
        this.config = YamlConfiguration.loadConfiguration(cargosFile);
        // Definitions must load before players, because stored player ids are resolved through
        // resolveId, which only knows custom keys already in definitions; a player on a custom
        // rank would otherwise resolve to blank and be dropped.
        loadDefinitions();
        loadNameColors();
        loadPlayers();
    }

    private void loadDefinitions() {
        definitions.clear();

        ConfigurationSection section = config.getConfigurationSection("definitions");
        if (section == null) return;

        for (String rawKey : section.getKeys(false)) {
            String key = TeamDefinition.normalizeKey(rawKey);
            // built-in cargo types cannot be redefined
            if (key.isBlank() || CargoType.fromInput(key) != null) continue;

            // Missing fields fall back in a chain: displayName to the raw YAML key, visualText to
            // the display name, nameColor to "white".
            String displayName = section.getString(rawKey + ".displayName", rawKey);
            String visualText = section.getString(rawKey + ".visualText", displayName);
            String color = section.getString(rawKey + ".nameColor", "white");

            TeamDefinition definition = new TeamDefinition(key, displayName, visualText, color);
            definitions.put(key, definition);
        }
    }

    private void loadNameColors() {
        nameColors.clear();

        ConfigurationSection section = config.getConfigurationSection("nameColors");
        if (section == null) return;

        for (String rawKey : section.getKeys(false)) {
            String key = normalizeInput(rawKey);
            if (key.isBlank()) continue;

            String color = section.getString(rawKey, "white");
            nameColors.put(key, TeamDefinition.sanitizeColor(color));
        }
    }

    private void loadPlayers() {
        playerCargos.clear();
        ConfigurationSection playersSection = config.getConfigurationSection("players");
        if (playersSection == null) {
            // older layout: player UUIDs stored at the root of the file, copied under "players"
            // so the first save keeps them in the layout read from then on
            for (String key : config.getKeys(false)) {
                // Non-UUID root keys, such as nameColors, make UUID.fromString throw and are
                // skipped by the catch below.
                if ("definitions".equalsIgnoreCase(key)) continue;
                try {
                    UUID uuid = UUID.fromString(key);
                    // The stored id is resolved again, so an id that no longer matches any
                    // built-in or custom rank becomes blank and the player is not loaded.
                    String cargoId = sanitizeCargoId(config.getString(key + ".cargo", ""));
                    if (!cargoId.isBlank()) {
                        playerCargos.put(uuid, cargoId);
                        config.set("players." + uuid + ".cargo", cargoId);
                    }
                } catch (Exception ignored) {}
            }
            return;
        }
        for (String key : playersSection.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // Same resolution as the older layout: entries whose id no longer resolves are
                // left out of the map but stay in the YAML.
                String cargoId = sanitizeCargoId(playersSection.getString(key + ".cargo", ""));
                if (!cargoId.isBlank()) {
                    playerCargos.put(uuid, cargoId);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * The keys of custom ranks are never built-in CargoType inputs, so a player holding a custom
     * rank gets CargoType.NONE here; use getCargoId or getDefinition to tell those players apart.
     */
    public CargoType getCargoType(UUID uuid) {
        CargoType type = CargoType.fromInput(getCargoId(uuid));
        return type == null ? CargoType.NONE : type;
    }

    public String getCargoId(UUID uuid) {
        if (uuid == null) return "";
        // The stored id is resolved on every read, so an id that has stopped resolving reads as
        // blank even while the map still holds it.
        return sanitizeCargoId(playerCargos.get(uuid));
    }

    public TeamDefinition getDefinition(UUID uuid) {
        return getDefinitionById(getCargoId(uuid));
    }

    public TeamDefinition getDefinitionById(String id) {
        String resolved = resolveId(id);
        // Built-in ids resolve but are never keys in definitions, so they also return null here.
        if (resolved.isBlank()) return null;
        return definitions.get(resolved);
    }

    public Collection<TeamDefinition> getDefinitions() {
        // A read-only live view over the map, so it reflects later creations and deletions.
        return Collections.unmodifiableCollection(definitions.values());
    }

    public List<String> getTabCompletions() {
        // Built-in values come first with blanks and "none" removed, then the custom keys, and
        // "none" is appended once at the end.
        List<String> values = new ArrayList<>(CargoType.tabValues());
        values.removeIf(value -> value == null || value.isBlank() || "none".equalsIgnoreCase(value));

        for (TeamDefinition definition : definitions.values()) {
            values.add(definition.key());
        }

        values.add("none");
        return values;
    }

    /**
     * Resolution order: blank input gives "", then the bronze alias, then built-in CargoType input
     * (NONE gives ""), then an exact normalized custom key, then any definition whose name matches
     * the raw input; anything else gives "". Example: " Bronze " trims to match the alias and
     * returns "ferro" before CargoType is consulted.
     */
    public String resolveId(String input) {
        if (input == null || input.isBlank()) return "";

        // "bronze" is an alias of the built-in "ferro" cargo
        if ("bronze".equalsIgnoreCase(input.trim())) {
            return "ferro";
        }

        CargoType builtIn = CargoType.fromInput(input);
        if (builtIn != null) {
            return builtIn.isNone() ? "" : builtIn.id();
        }

        String normalized = TeamDefinition.normalizeKey(input);
        if (normalized.isBlank()) return "";
        if (definitions.containsKey(normalized)) return normalized;

        // If several definitions match the name, the first one in insertion order wins.
        for (TeamDefinition definition : definitions.values()) {
            if (definition.matchesName(input)) {
                return definition.key();
            }
        }

        return "";
    }

    public synchronized TeamDefinition createCargo(String input) {
        String displayName = input == null ? "" : input.trim();
        if (displayName.isBlank()) return null;

        // Color codes are stripped before the key is derived, so formatting never ends up in the
        // key; the raw input, codes included, becomes the visual text.
        String cleanedName = stripColorCodes(displayName);
        String baseKey = TeamDefinition.normalizeKey(cleanedName);
        if (baseKey.isBlank()) baseKey = "cargo";

        String key = baseKey;
        // If the base key is taken, the loop tries base_2, base_3 and so on. Built-in ids count as
        // taken, so a custom rank never shadows a CargoType.
        int suffix = 2;
        while (CargoType.fromInput(key) != null || definitions.containsKey(key)) {
            key = baseKey + "_" + suffix++;
        }

        TeamDefinition definition = new TeamDefinition(key, cleanedName, displayName);
        definitions.put(key, definition);
        save();
        return definition;
    }

    public synchronized boolean updateDisplayName(String identifier, String newDisplayName) {
        String resolved = resolveId(identifier);
        // Built-in and unknown ids have no definition, so they return false here.
        TeamDefinition definition = definitions.get(resolved);
        if (definition == null) return false;

        String sanitizedName = newDisplayName == null ? "" : newDisplayName.trim();
        if (sanitizedName.isBlank()) return false;

        // The visual text keeps the color codes, while the plain display name has them stripped.
        definition.setFormattedName(sanitizedName);
        definition.setDisplayName(stripColorCodes(sanitizedName));
        save();

        // Players holding this rank are refreshed so their prefix and sidebar show the new name.
        for (var entry : playerCargos.entrySet()) {
            if (resolved.equals(entry.getValue())) {
                refreshPlayer(entry.getKey(), CargoType.fromInput(resolved));
            }
        }

        return true;
    }

    /**
     * Creates or updates a custom rank. Either text fills in for the other: a blank display name
     * is taken from the visual text with its codes stripped, and a blank visual text copies the
     * display name.
     */
    public synchronized TeamDefinition saveCargo(String requestedId, String requestedDisplayName, String requestedVisualText) {
        String key = TeamDefinition.normalizeKey(requestedId);
        String displayName = requestedDisplayName == null ? "" : requestedDisplayName.trim();
        String visualText = requestedVisualText == null ? "" : requestedVisualText.trim();

        if (displayName.isBlank()) {
            displayName = stripColorCodes(visualText);
        }
        if (visualText.isBlank()) {
            visualText = displayName;
        }
        // placeholder ids are replaced by one derived from the display name
        if (key.isBlank() || key.matches("novo_cargo(_\\d+)?")) {
            key = TeamDefinition.normalizeKey(displayName);
        }
        // Returns null without saving if no usable key or text is left, or if the key is a
        // built-in type.
        if (key.isBlank() || CargoType.fromInput(key) != null || displayName.isBlank() || visualText.isBlank()) {
            return null;
        }

        TeamDefinition definition = definitions.get(key);
        // An existing definition is updated in place, so its name color is kept.
        if (definition == null) {
            definition = new TeamDefinition(key, displayName, visualText);
            definitions.put(key, definition);
        } else {
            definition.setDisplayName(displayName);
            definition.setFormattedName(visualText);
        }

        save();

        for (var entry : playerCargos.entrySet()) {
            if (key.equals(entry.getValue())) {
                refreshPlayer(entry.getKey(), CargoType.fromInput(key));
            }
        }

        return definition;
    }

    public synchronized boolean deleteCargo(String identifier) {
        String resolved = resolveId(identifier);
        // Unknown input resolves to "", which is never a key, so the method returns false without
        // changes.
        TeamDefinition removed = definitions.remove(resolved);
        if (removed == null) return false;

        List<UUID> affected = new ArrayList<>();
        // Matching UUIDs are collected first and removed in a second pass, so the map is not
        // changed while it is being scanned.
        for (var entry : new ArrayList<>(playerCargos.entrySet())) {
            if (resolved.equals(entry.getValue())) {
                affected.add(entry.getKey());
            }
        }

        for (UUID uuid : affected) {
            playerCargos.remove(uuid);
            // Clearing the YAML entry is needed because save() rewrites only the definitions and
            // nameColors sections, not players.
            config.set("players." + uuid + ".cargo", null);
        }

        save();

        // Refreshing with NONE runs after the file is written. It also moves any holder who was on
        // the DONO team off it.
        for (UUID uuid : affected) {
            refreshPlayer(uuid, CargoType.NONE);
        }

        return true;
    }

    public void setCargoType(UUID uuid, CargoType type) {
        // A null type clears the player's rank.
        setCargo(uuid, type == null ? "" : type.id());
    }

    public void setCargo(UUID uuid, String requested) {
        if (uuid == null) return;

        String cargoId = resolveId(requested);
        // The comparison uses resolved ids, so asking for "bronze" when the player already has
        // "ferro" changes nothing and skips the save and refresh.
        if (getCargoId(uuid).equals(cargoId)) return;

        // Input that does not resolve, a typo included, removes the player's rank rather than
        // being rejected.
        if (cargoId.isBlank()) {
            playerCargos.remove(uuid);
            config.set("players." + uuid + ".cargo", null);
        } else {
            playerCargos.put(uuid, cargoId);
            config.set("players." + uuid + ".cargo", cargoId);
        }

        save();
        refreshPlayer(uuid, CargoType.fromInput(cargoId));
    }

    public String getDisplayName(UUID uuid) {
        return getDisplayNameById(getCargoId(uuid));
    }

    /**
     * Fallback chain: blank id gives the translated member name, a custom definition gives its
     * display name, and a built-in type gives formatTypeName.
     */
    public String getDisplayNameById(String requested) {
        String cargoId = resolveId(requested);
        if (cargoId.isBlank()) return defaultRankName();

        TeamDefinition definition = definitions.get(cargoId);
        if (definition != null) return definition.displayName();

        CargoType type = CargoType.fromInput(cargoId);
        return type == null ? defaultRankName() : formatTypeName(type);
    }

    public String getVisualPrefix(UUID uuid) {
        return getVisualPrefixById(getCargoId(uuid));
    }

    public String getVisualPrefixById(String requested) {
        String cargoId = resolveId(requested);
        // Blank ids and NONE both return the same fixed glyph string; custom ranks return their
        // visual text; other built-in types use their legacy prefix for TeamType.NONE, trimmed.
        if (cargoId.isBlank()) return "\uE802";

        TeamDefinition definition = definitions.get(cargoId);
        if (definition != null) return definition.getFormattedName();

        CargoType type = CargoType.fromInput(cargoId);
        if (type == null || type.isNone()) {
            return "\uE802";
        }

        return type.legacyPrefixForTeam(TeamType.NONE).trim();
    }

    public String getChatPrefix(UUID uuid) {
        // Only custom ranks produce a chat prefix; built-in ranks return "" here.
        TeamDefinition definition = getDefinition(uuid);
        if (definition == null) return "";

        String visual = definition.getFormattedName();
        // The trailing space separates the prefix from the player name that follows it.
        return visual == null || visual.isBlank() ? "" : visual.trim() + " ";
    }

    public Component getChatPrefixComponent(UUID uuid) {
        String prefix = getChatPrefix(uuid);
        return prefix.isBlank() ? Component.empty() : legacySerializer.deserialize(prefix);
    }

    public String getNameColor(UUID uuid) {
        // Example: a player with no rank who has VIP takes the "vip" color; one without VIP takes
        // the "membro" color; any other player takes the color of their own id.
        String cargoId = getCargoId(uuid);
        // players without a cargo but with VIP use the "vip" name color
        if (cargoId.isBlank() && uuid != null
                && plugin.getVipManager() != null
                && plugin.getVipManager().hasVip(uuid)) {
            cargoId = "vip";
        }
        // other players without a cargo show as the member rank
        if (cargoId.isBlank()) cargoId = "membro";
        return getNameColorById(cargoId);
    }

    /**
     * A custom definition's color wins over any nameColors entry with the same key; an empty key
     * or unknown id gives "white".
     */
    public String getNameColorById(String requested) {
        String key = normalizeInput(requested);
        if (key.isBlank()) return "white";

        TeamDefinition definition = definitions.get(key);
        if (definition != null) {
            return TeamDefinition.sanitizeColor(definition.getColor());
        }

        return TeamDefinition.sanitizeColor(nameColors.getOrDefault(key, "white"));
    }

    public NamedTextColor getNameTextColor(UUID uuid) {
        return toNamedTextColor(getNameColor(uuid));
    }

    public String getLegacyColorCode(UUID uuid) {
        return toLegacyColorCode(getNameColor(uuid));
    }

    /**
     * Any non-blank key is accepted, including ids such as "vip" that are not ranks. Custom keys
     * store the color on their definition, and all other keys go to nameColors. The method returns
     * false only for blank input.
     */
    public synchronized boolean setNameColor(String requested, String colorId) {
        String key = normalizeInput(requested);
        if (key.isBlank()) return false;

        String sanitized = TeamDefinition.sanitizeColor(colorId);
        TeamDefinition definition = definitions.get(key);
        if (definition != null) {
            definition.setColor(sanitized);
        } else {
            nameColors.put(key, sanitized);
        }
        save();
        refreshCargo(key);
        return true;
    }

    /**
     * save() has no dirty check, so this always rewrites the file.
     */
    public void saveIfNeeded() {
        save();
    }

    /**
     * The team sync runs for offline players too: a DONO cargo puts the player on the DONO team,
     * and any other cargo, null included, resets a player currently on that team. The display
     * refreshes run only for online players.
     */
    private void refreshPlayer(UUID uuid, CargoType cargo) {
        if (plugin.getTeamManager() != null) {
            if (cargo == CargoType.DONO) {
                plugin.getTeamManager().setTeam(uuid, TeamType.DONO);
            } else if (plugin.getTeamManager().getTeamType(uuid) == TeamType.DONO) {
                plugin.getTeamManager().resetTeam(uuid);
            }
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null || plugin.getTeamManager() == null) return;

        plugin.getTeamManager().refreshPlayer(player);
        // Every player is refreshed as well as this one, since other players' views of this
        // player's team entry also change.
        plugin.getTeamManager().refreshAll();

        if (plugin.getScoreboardSidebarManager() != null) {
            plugin.getScoreboardSidebarManager().updateSidebar(player);
        }

        try {
            player.updateCommands();
        } catch (Throwable ignored) {}

        // refresh once more a little later
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            plugin.getTeamManager().refreshAll();
            if (plugin.getScoreboardSidebarManager() != null) {
                plugin.getScoreboardSidebarManager().updateSidebar(player);
            }
            try {
                player.updateCommands();
            } catch (Throwable ignored) {}
        }, 10L);
    }

    private void save() {
        // Both sections are cleared and rebuilt from the maps, so deleted ranks and colors
        // disappear from the file; player entries stay as the setters wrote them.
        config.set("definitions", null);

        ConfigurationSection definitionsSection = config.createSection("definitions");
        for (TeamDefinition definition : definitions.values()) {
            String key = definition.key();
            definitionsSection.set(key + ".displayName", definition.displayName());
            definitionsSection.set(key + ".visualText", definition.getFormattedName());
            definitionsSection.set(key + ".nameColor", definition.getColor());
        }

        config.set("nameColors", null);
        ConfigurationSection colors = config.createSection("nameColors");
        for (var entry : nameColors.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) continue;
            colors.set(entry.getKey(), TeamDefinition.sanitizeColor(entry.getValue()));
        }

        try {
            // A write failure is only logged; the in-memory state keeps the change, and the next
            // save tries again.
            config.save(cargosFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar cargos.yml: " + e.getMessage());
        }
    }

    /**
     * Converts null or blank input to "" before resolving, so callers always get a non-null id.
     */
    private String sanitizeCargoId(String requested) {
        if (requested == null || requested.isBlank()) return "";

        String resolved = resolveId(requested);
        return resolved == null ? "" : resolved;
    }

    /**
     * DESIGNER, DEV, FERRO and DONO have fixed names. Other types are built from their id:
     * underscores become spaces and each word is capitalised, so an id "head_guard" would give
     * "Head Guard".
     */
    private String formatTypeName(CargoType type) {
        if (type == null || type.isNone()) return defaultRankName();
        if (type == CargoType.DESIGNER) return "Designer";
        if (type == CargoType.DEV) return "Dev";
        if (type == CargoType.FERRO) return "Bronze";
        if (type == CargoType.DONO) return ownerRankName();

        String spaced = type.id().replace('_', ' ');
        if (spaced.isBlank()) return defaultRankName();

        StringBuilder builder = new StringBuilder();
        for (String part : spaced.split("\\s+")) {
            if (part.isBlank()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.isEmpty() ? defaultRankName() : builder.toString();
    }

    private String defaultRankName() {
        // A translation that is missing, blank or returned as the key itself falls back to the
        // English name.
        String translated = plugin.tr("bridge.rank.member");
        return translated == null || translated.isBlank() || translated.equals("bridge.rank.member")
                ? "Member"
                : translated;
    }

    private String ownerRankName() {
        String translated = plugin.tr("bridge.rank.owner");
        return translated == null || translated.isBlank() || translated.equals("bridge.rank.owner")
                ? "Owner"
                : translated;
    }

    /**
     * Removes &#rrggbb hex codes, &x&r&r&g&g&b&b hex codes and single & or § codes. If nothing is
     * left, the trimmed original is returned, so "&c&l" stays "&c&l" rather than becoming blank.
     */
    private String stripColorCodes(String input) {
        String cleaned = input
                .replaceAll("(?i)&#[0-9a-f]{6}", "")
                .replaceAll("(?i)&x(?:&[0-9a-f]){6}", "")
                .replaceAll("(?i)&[0-9A-FK-OR]", "")
                .replaceAll("(?i)§[0-9A-FK-OR]", "")
                .trim();
        return cleaned.isBlank() ? input.trim() : cleaned;
    }

    /**
     * Refreshes everyone whose name color depends on this id: its holders, online VIPs for "vip",
     * and online players with no rank or "membro" for "membro", matching the fallbacks in
     * getNameColor. A player can be refreshed twice.
     */
    private void refreshCargo(String cargoId) {
        for (var entry : playerCargos.entrySet()) {
            if (cargoId.equals(entry.getValue())) {
                refreshPlayer(entry.getKey(), CargoType.fromInput(cargoId));
            }
        }

        if ("vip".equals(cargoId) && plugin.getVipManager() != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (plugin.getVipManager().hasVip(player.getUniqueId())) {
                    refreshPlayer(player.getUniqueId(), getCargoType(player.getUniqueId()));
                }
            }
        }
        if ("membro".equals(cargoId)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                String playerCargo = getCargoId(player.getUniqueId());
                if (playerCargo.isBlank() || "membro".equals(playerCargo)) {
                    refreshPlayer(player.getUniqueId(), getCargoType(player.getUniqueId()));
                }
            }
        }
    }

    /**
     * Unlike resolveId, this neither checks that a custom key exists nor matches display names,
     * and it keeps "vip", so colors can be set for ids that are not ranks.
     */
    private String normalizeInput(String requested) {
        if (requested == null || requested.isBlank()) return "";

        String trimmed = requested.trim();
        if ("vip".equalsIgnoreCase(trimmed)) {
            return "vip";
        }

        CargoType builtIn = CargoType.fromInput(trimmed);
        if (builtIn != null) {
            return builtIn.isNone() ? "" : builtIn.id();
        }

        return TeamDefinition.normalizeKey(trimmed);
    }

    private NamedTextColor toNamedTextColor(String colorId) {
        // Only these color names are recognised: "green" and "lime" share GREEN, "purple" and
        // "light_purple" share LIGHT_PURPLE, and anything else is white.
        return switch (TeamDefinition.sanitizeColor(colorId)) {
            case "red" -> NamedTextColor.RED;
            case "gold" -> NamedTextColor.GOLD;
            case "yellow" -> NamedTextColor.YELLOW;
            case "green", "lime" -> NamedTextColor.GREEN;
            case "aqua" -> NamedTextColor.AQUA;
            case "blue" -> NamedTextColor.BLUE;
            case "purple", "light_purple" -> NamedTextColor.LIGHT_PURPLE;
            default -> NamedTextColor.WHITE;
        };
    }

    private String toLegacyColorCode(String colorId) {
        // Mirrors toNamedTextColor, giving the legacy '&' code for the same colors.
        return switch (TeamDefinition.sanitizeColor(colorId)) {
            case "red" -> "&c";
            case "gold" -> "&6";
            case "yellow" -> "&e";
            case "green", "lime" -> "&a";
            case "aqua" -> "&b";
            case "blue" -> "&9";
            case "purple", "light_purple" -> "&d";
            default -> "&f";
        };
    }
}
