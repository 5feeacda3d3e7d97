/*
 * Stores one TeamType per player UUID in teams.yml, plus "pending" teams keyed by lowercased
 * player name that are consumed once. From cargo, VIP and team state it builds chat prefixes and
 * name colours, and it rebuilds scoreboard teams so that each online player sits in a personal
 * "pv_" team styled with a prefix, suffix and colour, and gets a matching tab-list name. Writes
 * set a dirty flag and save right away; a failed save leaves the flag set so saveIfNeeded can try
 * again. setTeam and resetTeam refresh scoreboards at once and again two ticks later, and
 * NicknameManager calls refreshPlayer and refreshAll the same way. Teams are passed through
 * TeamType.normalizeForSmp on load, read and write.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.PrefixComponents;
import com.telnemex.kingdoms.TeamType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class TeamManager {

    /**
     * Gray text added to a vanished player's scoreboard suffix and tab-list name.
     */
    private static final Component vanishSuffix = Component.text(" [Modo Vanish]", NamedTextColor.GRAY);

    private final Main plugin;
    private final File teamsFile;
    /**
     * Not final because loadTeams assigns it after making sure the file exists.
     */
    private FileConfiguration teamsConfig;

    /**
     * True while in-memory config changes have not been written; set before each save and cleared
     * only by a successful save.
     */
    private boolean dirty = false;

    private final ConcurrentHashMap<UUID, TeamType> teamByUuid = new ConcurrentHashMap<>();

    public TeamManager(Main plugin) {
        this.plugin = plugin;
        this.teamsFile = new File(plugin.getDataFolder(), "teams.yml");
        loadTeams();
    }

    private void loadTeams() {
        // Creates an empty teams.yml on first run; creation errors are ignored, and
        // loadConfiguration then gives an empty configuration.
        if (!teamsFile.exists()) {
            try {
                teamsFile.getParentFile().mkdirs();
                teamsFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        this.teamsConfig = YamlConfiguration.loadConfiguration(teamsFile);

        // The "pendingByName" section is a top-level key too; it fails UUID.fromString and is
        // skipped by the catch along with bad UUIDs and unknown team names.
        for (String key : teamsConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                TeamType team = TeamType.normalizeForSmp(TeamType.valueOf(teamsConfig.getString(key + ".team", "NONE")));
                teamByUuid.put(uuid, team);
            } catch (Exception ignored) {
            }
        }
    }

    public TeamType getTeamType(UUID uuid) {
        // Players with no entry count as NONE; normalizing on read as well as on load means stored
        // values are always given in normalized form.
        return TeamType.normalizeForSmp(teamByUuid.getOrDefault(uuid, TeamType.NONE));
    }

    public void setPendingTeam(String playerName, TeamType team) {
        if (playerName == null || playerName.isBlank() || team == null) return;
        team = TeamType.normalizeForSmp(team);
        // The pending entry is keyed by trimmed, lowercased name, so "Steve " and "steve" address
        // the same entry.
        teamsConfig.set("pendingByName." + pendingKey(playerName), team.name());
        dirty = true;
        saveFile();
    }

    public void clearPendingTeam(String playerName) {
        if (playerName == null || playerName.isBlank()) return;
        teamsConfig.set("pendingByName." + pendingKey(playerName), null);
        dirty = true;
        saveFile();
    }

    // Reads the pending team stored for a player name and removes it.
    public TeamType consumePendingTeam(String playerName) {
        if (playerName == null || playerName.isBlank()) return null;

        String path = "pendingByName." + pendingKey(playerName);
        // Nothing is removed when there is no entry; a blank entry is left in the file and returns
        // null.
        String raw = teamsConfig.getString(path, null);
        if (raw == null || raw.isBlank()) return null;

        TeamType team = null;
        try {
            team = TeamType.normalizeForSmp(TeamType.valueOf(raw));
        } catch (Exception ignored) {
        }

        // The entry is removed even when its text is not a TeamType name, so a bad value is
        // dropped after one read.
        teamsConfig.set(path, null);
        dirty = true;
        saveFile();

        return TeamType.normalizeForSmp(team);
    }

    public Component getPrefixComponent(UUID uuid) {
        return buildPrefix(uuid);
    }

    private TeamType normalizeTeam(TeamType team) {
        return TeamType.normalizeForSmp(team);
    }

    public NamedTextColor getNameColor(UUID uuid) {
        // When a cargo manager exists, it alone decides the colour and the lines below are
        // skipped.
        if (plugin.getCargoManager() != null) {
            return plugin.getCargoManager().getNameTextColor(uuid);
        }

        // Reached only without a cargo manager, so cargo below is NONE: a DONO team gives YELLOW
        // and every other case gives WHITE.
        TeamType team = normalizeTeam(getTeamType(uuid));
        boolean isVip = plugin.getVipManager().hasVip(uuid);
        CargoType cargo = plugin.getCargoManager() != null
                ? plugin.getCargoManager().getCargoType(uuid)
                : CargoType.NONE;

        if (cargo == CargoType.DONO || team == TeamType.DONO) return NamedTextColor.YELLOW;
        if (isVip) return NamedTextColor.WHITE;

        if (cargo == null || cargo.isNone()) return NamedTextColor.WHITE;
        if (cargo == CargoType.MEMBRO) return NamedTextColor.WHITE;

        return cargo.nameColor();
    }

    /**
     * Legacy-string version of buildPrefix; both check the same cases in the same order.
     */
    public String getPrefixString(UUID uuid) {
        TeamType team = normalizeTeam(getTeamType(uuid));
        boolean isVip = plugin.getVipManager().hasVip(uuid);

        CargoType cargo = plugin.getCargoManager() != null
                ? plugin.getCargoManager().getCargoType(uuid)
                : CargoType.NONE;

        String cargoPrefix = plugin.getCargoManager() == null
                ? ""
                : plugin.getCargoManager().getChatPrefix(uuid);

        TeamType scale = (cargo == CargoType.DONO) ? team : TeamType.NONE;

        // Priority: DONO cargo, then VIP, then any non-blank cargo chat prefix, then the no-team
        // prefix for NONE or MEMBRO cargo, and finally the cargo's own prefix.
        if (cargo == CargoType.DONO) return "\ue800 ";
        if (isVip) return "\ue803 ";
        if (!cargoPrefix.isBlank()) return cargoPrefix;
        if (cargo == null || cargo.isNone()) return "\ue802 ";
        if (cargo == CargoType.MEMBRO) return "\ue802 ";

        return cargo.legacyPrefixForTeam(scale);
    }

    private Component buildPrefix(UUID uuid) {
        TeamType team = normalizeTeam(getTeamType(uuid));
        boolean isVip = plugin.getVipManager().hasVip(uuid);

        CargoType cargo = plugin.getCargoManager() != null
                ? plugin.getCargoManager().getCargoType(uuid)
                : CargoType.NONE;

        String cargoPrefix = plugin.getCargoManager() == null
                ? ""
                : plugin.getCargoManager().getChatPrefix(uuid);

        TeamType scale = (cargo == CargoType.DONO) ? team : TeamType.NONE;

        if (cargo == CargoType.DONO) return PrefixComponents.DONO_PREFIX;
        if (isVip) return PrefixComponents.VIP_PREFIX;
        // A non-blank cargoPrefix can only come from a present cargo manager, so calling it again
        // here is not reached without one.
        if (!cargoPrefix.isBlank()) return plugin.getCargoManager().getChatPrefixComponent(uuid);

        if (cargo == null || cargo.isNone()) return PrefixComponents.NO_TEAM_PREFIX;
        if (cargo == CargoType.MEMBRO) return PrefixComponents.NO_TEAM_PREFIX;

        return cargo.prefixForTeam(scale);
    }

    public static NamedTextColor getTeamColor(TeamType team) {
        if (team == TeamType.DONO) return NamedTextColor.YELLOW;
        return NamedTextColor.WHITE;
    }

    public void setTeam(UUID uuid, TeamType team) {
        team = TeamType.normalizeForSmp(team);
        TeamType current = getTeamType(uuid);
        // Compared after normalizing, so setting a team that normalizes to the current one writes
        // nothing and refreshes nothing.
        if (current == team) return;

        teamByUuid.put(uuid, team);
        teamsConfig.set(uuid.toString() + ".team", team.name());
        dirty = true;
        saveFile();

        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            refreshPlayer(online);
            refreshAll();
            try {
                online.updateCommands();
            } catch (Throwable ignored) {
            }

            // Repeats the full refresh two ticks later; offline players are not refreshed at all,
            // and their new team applies when a later refresh covers them.
            Bukkit.getScheduler().runTaskLater(plugin, this::refreshAll, 2L);
        }
    }

    public void resetTeam(UUID uuid) {
        // Reads the raw stored value without normalizing, unlike getTeamType.
        TeamType current = teamByUuid.getOrDefault(uuid, TeamType.NONE);
        if (current == TeamType.NONE) return;

        teamByUuid.put(uuid, TeamType.NONE);
        teamsConfig.set(uuid.toString() + ".team", TeamType.NONE.name());
        dirty = true;
        saveFile();

        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            refreshPlayer(online);
            refreshAll();
            try {
                online.updateCommands();
            } catch (Throwable ignored) {
            }

            Bukkit.getScheduler().runTaskLater(plugin, this::refreshAll, 2L);
        }
    }

    private void saveFile() {
        try {
            teamsConfig.save(teamsFile);
            dirty = false;
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar teams.yml: " + e.getMessage());
        }
    }

    public void saveIfNeeded() {
        if (dirty) saveFile();
    }

    private String pendingKey(String playerName) {
        return playerName.trim().toLowerCase(Locale.ROOT);
    }

    public void initScoreboardTeams(org.bukkit.scoreboard.Scoreboard sb) {
        if (sb == null) return;

        // Registers any missing fixed teams and every non-none cargo team, and resets their prefix
        // and colour on each call.
        applyTeamStyle(sb, "vip_sem_time", PrefixComponents.VIP_NO_TEAM_PREFIX, getTeamColor(TeamType.NONE));
        applyTeamStyle(sb, "dono", PrefixComponents.DONO_PREFIX, getTeamColor(TeamType.DONO));
        applyTeamStyle(sb, "sem_time", PrefixComponents.NO_TEAM_PREFIX, getTeamColor(TeamType.NONE));

        for (CargoType cargo : CargoType.values()) {
            if (cargo.isNone()) continue;
            applyTeamStyle(sb, cargo.scoreboardTeam(TeamType.NONE), cargo.prefixForTeam(TeamType.NONE), cargo.nameColor());
        }
    }

    public void refreshScoreboard(org.bukkit.scoreboard.Scoreboard sb) {
        if (sb == null) return;

        initScoreboardTeams(sb);

        // Empty managed and per-player teams before re-adding every online player.
        for (org.bukkit.scoreboard.Team team : sb.getTeams()) {
            String name = team.getName();
            // The managed list is rebuilt for every team on the board; teams this class does not
            // manage keep their entries.
            if (getManagedTeamNames().contains(name) || name.startsWith("pv_")) {
                // Entries are copied first so removing them does not change the collection being
                // looped over.
                for (String entry : new ArrayList<>(team.getEntries())) {
                    team.removeEntry(entry);
                }
            }
        }

        // Every online player is put back, not only the one that changed, so one refresh fixes the
        // whole board.
        for (Player online : Bukkit.getOnlinePlayers()) {
            updatePlayerTeam(sb, online);
        }
    }

    public void refreshPlayer(Player player) {
        if (player == null) return;

        org.bukkit.scoreboard.Scoreboard sb = player.getScoreboard();
        // Falls back to the server's main scoreboard when the player has none.
        if (sb == null && Bukkit.getScoreboardManager() != null) {
            sb = Bukkit.getScoreboardManager().getMainScoreboard();
        }
        if (sb == null) return;

        // Rebuilds the entire scoreboard the player is viewing, so other players on that board are
        // refreshed too.
        refreshScoreboard(sb);

        try {
            player.playerListName(buildPlayerListName(player));
        } catch (Throwable ignored) {
        }
    }

    private void updatePlayerTeam(org.bukkit.scoreboard.Scoreboard sb, Player player) {
        if (sb == null || player == null) return;

        String playerName = player.getName();
        // Each player gets a separate team so prefix, suffix and colour can differ per player;
        // adding the name moves it out of any other team on this board.
        String personalTeamName = teamNameFor(player.getUniqueId());

        org.bukkit.scoreboard.Team personalTeam = sb.getTeam(personalTeamName);
        if (personalTeam == null) {
            personalTeam = sb.registerNewTeam(personalTeamName);
        }

        // Without a PrefixVisualManager, the visual falls back to buildPrefix, an empty suffix and
        // getNameColor.
        PrefixVisualManager.PrefixVisual visual = plugin.getPrefixVisualManager() == null
                ? new PrefixVisualManager.PrefixVisual(buildPrefix(player.getUniqueId()), Component.empty(), getNameColor(player.getUniqueId()))
                : plugin.getPrefixVisualManager().getVisual(player);

        personalTeam.prefix(visual.prefix());
        personalTeam.suffix(appendVanishTag(player, visual.suffix()));
        personalTeam.color(visual.nameColor());
        personalTeam.addEntry(playerName);
    }

    public void refreshAll() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players sharing one scoreboard cause it to be rebuilt once per such player.
            org.bukkit.scoreboard.Scoreboard sb = online.getScoreboard();
            if (sb == null && Bukkit.getScoreboardManager() != null) {
                sb = Bukkit.getScoreboardManager().getMainScoreboard();
            }
            refreshScoreboard(sb);

            try {
                online.playerListName(buildPlayerListName(online));
            } catch (Throwable ignored) {
            }
        }
    }

    private List<String> getManagedTeamNames() {
        List<String> managedNames = new ArrayList<>();
        managedNames.add("vip_sem_time");
        managedNames.add("dono");
        managedNames.add("sem_time");
        managedNames.addAll(CargoType.managedScoreboardTeams());
        return managedNames;
    }

    private void applyTeamStyle(org.bukkit.scoreboard.Scoreboard sb, String name, Component prefix, NamedTextColor color) {
        org.bukkit.scoreboard.Team team = sb.getTeam(name);
        if (team == null) {
            team = sb.registerNewTeam(name);
        }

        team.prefix(prefix);
        team.color(color);
    }

    // Per-player team name: "pv_" plus the last 13 characters of the dashless UUID.
    private String teamNameFor(UUID uuid) {
        // A dashless UUID has 32 hex characters; keeping the last 13 gives names like "pv_" + 13
        // characters = 16 characters in total.
        String clean = uuid == null ? "00000000000000" : uuid.toString().replace("-", "");
        return clean.length() <= 13 ? ("pv_" + clean) : ("pv_" + clean.substring(clean.length() - 13));
    }

    private Component buildPlayerListName(Player player) {
        if (player == null) return Component.empty();

        Component listName;
        if (plugin.getPrefixVisualManager() != null) {
            listName = plugin.getPrefixVisualManager().getListName(player);
        } else {
            listName = Component.text(player.getName());
        }

        return appendVanishTag(player, listName);
    }

    private Component appendVanishTag(Player player, Component component) {
        Component output = component == null ? Component.empty() : component;
        // The tag is added only when a vanish manager exists and reports the player as vanished; a
        // null component becomes an empty one first.
        if (plugin.getVanishManager() == null || !plugin.getVanishManager().isVanished(player.getUniqueId())) {
            return output;
        }
        return output.append(vanishSuffix);
    }
}
