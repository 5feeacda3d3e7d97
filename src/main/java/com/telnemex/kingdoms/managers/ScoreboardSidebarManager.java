/*
 * Every 40 ticks, a timer calls updateSidebar for each online player. updateSidebar either clears
 * the sidebar, when the global or personal switch is off, or makes sure the player's scoreboard
 * carries the sidebar objective and then writes the lines from buildLines as descending scores. A
 * board without the objective is replaced with a new board for that player, and TeamManager
 * rebuilds its teams. clearSidebar reverses this by moving the player back to the main scoreboard,
 * and shutdown does so for everyone. buildLines fills placeholders from other managers, each of
 * which may be absent.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Shows each player a sidebar built from the translation list scoreboard.lines. Every player with
 * a sidebar gets a scoreboard of their own; TeamManager then rebuilds its name-tag teams on it.
 * The global switch is the config key scoreboard.enabled; a player's own choice is kept in their
 * persistent data.
 */
public class ScoreboardSidebarManager implements Listener {

    /**
     * The objective name is how updateSidebar and clearSidebar recognise a board made here.
     */
    private static final String OBJECTIVE = "aura_sidebar";
    private static final long UPDATE_TICKS = 40L;
    /**
     * Up to two decimals with grouping: 1234.5 shows as "1,234.5" in an English locale.
     */
    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.##");

    private final Main plugin;
    private final NamespacedKey hiddenKey;
    private BukkitTask task;

    public ScoreboardSidebarManager(Main plugin) {
        this.plugin = plugin;
        this.hiddenKey = new NamespacedKey(plugin, "scoreboard_hidden");
    }

    public void start() {
        // Cancels any earlier timer, so repeated start calls do not stack updates.
        if (task != null) task.cancel();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, UPDATE_TICKS, UPDATE_TICKS);
    }

    public void refresh() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateSidebar(player);
        }
    }

    /** Stops the updates and puts everyone back on the main scoreboard. */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            clearSidebar(player);
        }
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("scoreboard.enabled", true);
    }

    public void setEnabled(boolean enabled) {
        plugin.getConfig().set("scoreboard.enabled", enabled);
        plugin.saveConfig();
        // Applies the switch to everyone online at once instead of waiting for the next timer
        // pass.
        refresh();
    }

    /** Personal preference; players who are offline count as enabled. */
    public boolean isEnabled(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // Only the presence of the marker counts; its byte value is never read.
        return player == null || !player.getPersistentDataContainer().has(hiddenKey, PersistentDataType.BYTE);
    }

    public void setEnabled(UUID uuid, boolean enabled) {
        Player player = Bukkit.getPlayer(uuid);
        // The preference lives on the Player object, so an offline player cannot be changed.
        if (player == null) return;
        if (enabled) {
            player.getPersistentDataContainer().remove(hiddenKey);
        } else {
            player.getPersistentDataContainer().set(hiddenKey, PersistentDataType.BYTE, (byte) 1);
        }
        updateSidebar(player);
    }

    public void updateSidebar(Player player) {
        if (player == null || !player.isOnline()) return;
        if (!isEnabled() || !isEnabled(player.getUniqueId())) {
            clearSidebar(player);
            return;
        }
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return;
        Scoreboard board = player.getScoreboard();
        // Any board without the objective, the main one included, is swapped for a new board for
        // this player.
        Objective objective = board.getObjective(OBJECTIVE);
        if (objective == null) {
            board = manager.getNewScoreboard();
            objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY, Component.empty());
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            player.setScoreboard(board);
            // Name-tag teams live on each scoreboard: the new one needs every player's team, and
            // the other players' scoreboards may still lack this player's.
            if (plugin.getTeamManager() != null) {
                plugin.getTeamManager().refreshAll();
            }
        }
        // The title is set again on every pass, so a language change shows on the next refresh.
        objective.displayName(LegacyComponentSerializer.legacySection().deserialize(plugin.tr("scoreboard.title")));
        List<String> lines = buildLines(player);
        Set<String> entries = new HashSet<>();
        // Scores count down so the first line sits on top: three lines get 3, 2 and 1.
        for (int i = 0; i < lines.size(); i++) {
            // Score entries must be unique, so repeated lines get invisible reset codes appended.
            String entry = lines.get(i);
            // Two empty lines become "" and "" followed by a reset code, each a distinct entry.
            while (!entries.add(entry)) {
                entry += ChatColor.RESET;
            }
            objective.getScore(entry).setScore(lines.size() - i);
        }
        // Drops entries from earlier passes whose text has changed, so old lines do not linger.
        for (String old : board.getEntries()) {
            if (!entries.contains(old)) {
                board.resetScores(old);
            }
        }
    }

    private void clearSidebar(Player player) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // Does nothing unless the player is on a board made here, so boards set by others stay in
        // place.
        if (manager == null || player.getScoreboard().getObjective(OBJECTIVE) == null) return;
        player.setScoreboard(manager.getMainScoreboard());
        if (plugin.getTeamManager() != null) {
            plugin.getTeamManager().refreshPlayer(player);
        }
    }

    private List<String> buildLines(Player player) {
        UUID uuid = player.getUniqueId();
        String name = plugin.getNicknameManager() == null ? player.getName() : plugin.getNicknameManager().getDisplayName(player);
        String cargo = plugin.getCargoManager() == null ? "" : plugin.getCargoManager().getDisplayName(uuid);
        String vip = plugin.getVipManager() != null && plugin.getVipManager().hasVip(uuid)
                ? plugin.getVipManager().getVipDisplayName(uuid)
                : plugin.tr("scoreboard.no_vip");
        // Without an economy manager the balance shows as 0.
        String money = MONEY_FORMAT.format(plugin.getEconomyManager() == null ? 0D : plugin.getEconomyManager().getBalance(uuid));
        String clan = plugin.getClanManager() == null || plugin.getClanManager().getClanTag(uuid) == null
                ? plugin.tr("scoreboard.no_clan")
                : LegacyComponentSerializer.legacySection().serialize(plugin.getClanManager().getTagComponent(uuid)).trim();
        VanishManager vanish = plugin.getVanishManager();
        // Vanished players are left out of the count unless this viewer may see vanished players.
        long online = Bukkit.getOnlinePlayers().stream()
                .filter(other -> vanish == null || !vanish.isVanished(other.getUniqueId()) || vanish.canSeeVanished(player))
                .count();
        List<String> lines = new ArrayList<>();
        for (String line : plugin.trList("scoreboard.lines")) {
            lines.add(line.replace("{player}", name)
                    .replace("{cargo}", cargo)
                    .replace("{vip}", vip)
                    .replace("{money}", money)
                    .replace("{clan}", clan)
                    .replace("{online}", String.valueOf(online)));
        }
        return lines;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Runs at MONITOR, after other join handlers, so the first sidebar appears right away
        // instead of after the next timer pass.
        updateSidebar(event.getPlayer());
    }
}
