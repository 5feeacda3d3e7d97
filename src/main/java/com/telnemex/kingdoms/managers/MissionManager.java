/*
 * Loads mission definitions from missions.yml into an ordered in-memory map, writing built-in rows
 * to the file first when it is absent. It also tracks one active mission per player, with its
 * progress, expiry time and per-mission cooldown timestamps. Player state is read lazily from
 * mission-progress.yml on first access, held in a map, and written back into the shared progress
 * configuration on quit or save. start() schedules a tick every 20 server ticks that fails
 * timed-out missions and autosaves while the dirty flag is set; shutdown() cancels it and saves.
 * activateMission and addProgress do nothing unless start() has run.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.missions.MissionCategory;
import com.telnemex.kingdoms.missions.MissionDefinition;
import com.telnemex.kingdoms.missions.MissionDefinition.ObjectiveType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Missions: the definitions in missions.yml, and each player's active mission, progress, time
 * limit and repeat cooldowns, kept in mission-progress.yml and loaded per session.
 */
public class MissionManager {

    // id;category;objective;target;name;amount;reward, written when missions.yml does not exist
    private static final String[] DEFAULT_MISSIONS = {
            "zumbis;MOBS;KILL_ENTITY;ZOMBIE;Cacador de Zumbis;10;150",
            "esqueletos;MOBS;KILL_ENTITY;SKELETON;Ossos Quebrados;10;150",
            "creepers;MOBS;KILL_ENTITY;CREEPER;Sem Explosoes;5;200",
            "carvao;MINERACAO;BREAK_BLOCK;COAL_ORE;Minerador de Carvao;20;100",
            "ferro;MINERACAO;BREAK_BLOCK;IRON_ORE;Minerador de Ferro;12;200",
            "diamante;MINERACAO;BREAK_BLOCK;DIAMOND_ORE;Cacador de Diamantes;3;400",
            "trigo;PLANTACAO;HARVEST;WHEAT;Colheita de Trigo;32;100",
            "cenouras;PLANTACAO;HARVEST;CARROTS;Colheita de Cenouras;32;100",
            "aboboras;PLANTACAO;HARVEST;PUMPKIN;Colheita de Aboboras;10;120"
    };
    /**
     * Turns the section-sign colour codes in translated text into an Adventure component, which
     * sendActionBar needs.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final Main plugin;
    private final File missionsFile;
    private final File progressFile;
    /**
     * Loaded once in the constructor and holds every stored player's section; storeState rewrites
     * a section and save() writes the whole file.
     */
    private final FileConfiguration progressConfig;
    /**
     * Replaced on each loadMissions, so it always mirrors the file as last read.
     */
    private FileConfiguration missionsConfig;
    /**
     * Insertion order follows the keys in missions.yml, so getMissions and getMissionIds list
     * missions in file order; keys keep the file's case.
     */
    private final Map<String, MissionDefinition> missions = new LinkedHashMap<>();
    /**
     * Holds an entry for every UUID queried through state() until handleQuit removes it, not only
     * for online players.
     */
    private final Map<UUID, PlayerState> states = new HashMap<>();
    private boolean running;
    /**
     * Set by every change to player state; save() does nothing while it is false, and tick only
     * autosaves when it is true.
     */
    private boolean dirty;
    private long lastSaveTime;
    private BukkitTask tickTask;

    public MissionManager(Main plugin) {
        this.plugin = plugin;
        this.missionsFile = new File(plugin.getDataFolder(), "missions.yml");
        this.progressFile = new File(plugin.getDataFolder(), "mission-progress.yml");
        // A missing progress file yields an empty configuration, so every player starts with no
        // state.
        this.progressConfig = YamlConfiguration.loadConfiguration(progressFile);
        loadMissions();
    }

    private void loadMissions() {
        // Re-reading the file discards edits not yet saved, so addMission and disableMission save
        // before they call this.
        missionsConfig = YamlConfiguration.loadConfiguration(missionsFile);
        if (!missionsFile.exists()) {
            // Each row splits into seven fields; the time limit is fixed at 600 seconds and the
            // cooldown comes from missions.repeatCooldownSeconds (7200 when unset). For example,
            // the ferro row becomes amount 12 and reward 200.0.
            for (String row : DEFAULT_MISSIONS) {
                String[] p = row.split(";");
                writeMission(p[0], p[1], p[2], p[3], p[4], Integer.parseInt(p[5]), 600,
                        plugin.getConfig().getInt("missions.repeatCooldownSeconds", 7200), Double.parseDouble(p[6]), List.of());
            }
            saveMissions();
        }
        // Clearing first makes removed and disabled entries drop out of memory on reload.
        missions.clear();
        ConfigurationSection section = missionsConfig.getConfigurationSection("missions");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection m = section.getConfigurationSection(id);
            // A mission without an enabled key counts as enabled.
            if (m == null || !m.getBoolean("enabled", true)) {
                continue;
            }
            MissionCategory category = parseEnum(MissionCategory.class, m.getString("category"));
            ObjectiveType type = parseEnum(ObjectiveType.class, m.getString("objectiveType"));
            if (category == null || type == null) {
                plugin.getLogger().warning("Missao ignorada (categoria ou objetivo invalido): " + id);
                continue;
            }
            // Values are clamped: amount to at least 1, time limit to at least 30 seconds,
            // cooldown and reward to at least zero. For example, timeLimitSeconds 10 loads as 30
            // and rewardMoney -5 as 0.0.
            missions.put(id, new MissionDefinition(id, category, type, m.getString("target"), m.getString("displayName", id),
                    Math.max(1, m.getInt("amount", 1)), Math.max(30, m.getInt("timeLimitSeconds", 600)),
                    Math.max(0, m.getInt("repeatCooldownSeconds", plugin.getConfig().getInt("missions.repeatCooldownSeconds", 7200))),
                    Math.max(0.0D, m.getDouble("rewardMoney", 0.0D)), m.getStringList("description")));
        }
    }

    /**
     * Writes one mission section without validating it, upper-casing category, objective and
     * target. A blank target is stored as null so it matches any target, and a blank name falls
     * back to the id.
     */
    private void writeMission(String id, String category, String type, String target, String name, int amount,
                              int timeLimitSeconds, int repeatCooldownSeconds, double rewardMoney, List<String> description) {
        String base = "missions." + id + ".";
        missionsConfig.set(base + "enabled", true);
        missionsConfig.set(base + "category", category.trim().toUpperCase(Locale.ROOT));
        missionsConfig.set(base + "objectiveType", type.trim().toUpperCase(Locale.ROOT));
        missionsConfig.set(base + "target", target == null || target.isBlank() ? null : target.trim().toUpperCase(Locale.ROOT));
        missionsConfig.set(base + "displayName", name == null || name.isBlank() ? id : name.trim());
        missionsConfig.set(base + "amount", amount);
        missionsConfig.set(base + "timeLimitSeconds", timeLimitSeconds);
        missionsConfig.set(base + "repeatCooldownSeconds", repeatCooldownSeconds);
        missionsConfig.set(base + "rewardMoney", rewardMoney);
        missionsConfig.set(base + "description", description == null ? List.of() : description);
    }

    /**
     * A failed write is only logged; callers carry on and reload from whatever the file holds.
     */
    private void saveMissions() {
        try {
            missionsConfig.save(missionsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar missions.yml: " + e.getMessage());
        }
    }

    /** Creates or updates a mission from the panel; false when the id, category or objective is invalid. */
    public boolean addMission(String id, String category, String objectiveType, String targetKey, String displayName,
                              int targetAmount, int timeLimitSeconds, int repeatCooldownSeconds, double rewardMoney,
                              List<String> description) {
        // Only the id, category and objective are checked; target, name and numbers are accepted
        // as given and clamped below.
        if (id == null || id.isBlank() || parseEnum(MissionCategory.class, category) == null
                || parseEnum(ObjectiveType.class, objectiveType) == null) {
            return false;
        }
        // configKey reuses an existing key that differs only in case, so "Ferro" updates the ferro
        // section instead of adding a second one.
        writeMission(configKey(id), category, objectiveType, targetKey, displayName, Math.max(1, targetAmount),
                Math.max(30, timeLimitSeconds), Math.max(0, repeatCooldownSeconds), Math.max(0.0D, rewardMoney), description);
        saveMissions();
        loadMissions();
        return true;
    }

    /** Keeps the entry in the file with enabled false, so it leaves memory but can be enabled again. */
    public boolean disableMission(String id) {
        String key = configKey(id);
        // Only a mission present in the file can be disabled; the in-memory map is not consulted.
        if (!missionsConfig.isConfigurationSection("missions." + key)) {
            return false;
        }
        missionsConfig.set("missions." + key + ".enabled", false);
        saveMissions();
        loadMissions();
        return true;
    }

    /**
     * Resolves an id to the existing key under missions that equals it ignoring case, or else to
     * the trimmed id.
     */
    private String configKey(String id) {
        ConfigurationSection section = missionsConfig.getConfigurationSection("missions");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (key.equalsIgnoreCase(id.trim())) {
                    return key;
                }
            }
        }
        return id.trim();
    }

    public void start() {
        // A second call does nothing, so only one tick task ever runs.
        if (running) {
            return;
        }
        running = true;
        lastSaveTime = System.currentTimeMillis();
        // The autosave interval comes from missions.autosaveSeconds (default 30) and is never
        // below 5000 ms; a setting of 2 seconds therefore gives 5000 ms.
        long autosaveMillis = Math.max(5_000L, plugin.getConfig().getLong("missions.autosaveSeconds", 30L) * 1000L);
        // The first run comes after 20 ticks and then repeats every 20 ticks.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(autosaveMillis), 20L, 20L);
    }

    public void shutdown() {
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        // Writes the file only if something changed since the last save.
        save();
    }

    // Fails missions whose time limit ran out, then autosaves when due.
    private void tick(long autosaveMillis) {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PlayerState> entry : states.entrySet()) {
            PlayerState state = entry.getValue();
            // activeMission also clears the id of a mission that no longer exists, so such players
            // are skipped here.
            MissionDefinition mission = activeMission(state);
            // A mission still inside its time keeps expiresAt later than now.
            if (mission == null || state.expiresAt > now) {
                continue;
            }
            state.activeId = null;
            state.progress = 0;
            dirty = true;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.sendMessage(plugin.tr("missions.expired", "mission", mission.getDisplayName()));
            }
        }
        // Expirations mark the state dirty, but the file is written only once the autosave
        // interval has passed since the last save.
        if (dirty && now - lastSaveTime >= autosaveMillis) {
            save();
        }
    }

    private void save() {
        if (!dirty) {
            return;
        }
        // Online players' states are copied into the configuration first; players who quit were
        // already stored by handleQuit.
        states.forEach(this::storeState);
        try {
            progressConfig.save(progressFile);
            // On failure, dirty and lastSaveTime stay as they were, so the next tick tries again.
            dirty = false;
            lastSaveTime = System.currentTimeMillis();
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar mission-progress.yml: " + e.getMessage());
        }
    }

    public void handleJoin(Player player) {
        // Loads the player's stored state right away, so the countdown of any active mission
        // resumes at join.
        state(player.getUniqueId());
    }

    public void handleQuit(Player player) {
        // Removing before storing ends the in-memory copy. The stored remainingSeconds is taken at
        // this moment, and dirty ensures the next autosave or shutdown writes it.
        PlayerState state = states.remove(player.getUniqueId());
        if (state != null) {
            storeState(player.getUniqueId(), state);
            dirty = true;
        }
    }

    private PlayerState state(UUID uuid) {
        // Any UUID, even one never online, gets a state entry on first lookup.
        return states.computeIfAbsent(uuid, this::loadState);
    }

    // The time limit is stored as seconds left, so it pauses while the player is offline.
    private PlayerState loadState(UUID uuid) {
        PlayerState state = new PlayerState();
        ConfigurationSection section = progressConfig.getConfigurationSection("players." + uuid);
        if (section != null) {
            state.activeId = section.getString("active");
            state.progress = section.getInt("progress");
            // A missing remainingSeconds reads as 0, so expiresAt is now. A stored 120 gives now
            // plus 120000 ms, and the next tick after that fails the mission.
            state.expiresAt = System.currentTimeMillis() + section.getLong("remainingSeconds") * 1000L;
            ConfigurationSection cooldowns = section.getConfigurationSection("cooldowns");
            if (cooldowns != null) {
                for (String id : cooldowns.getKeys(false)) {
                    // Cooldowns are absolute epoch milliseconds, so unlike the time limit they
                    // keep running while the player is offline.
                    state.cooldowns.put(id, cooldowns.getLong(id));
                }
            }
        }
        return state;
    }

    private void storeState(UUID uuid, PlayerState state) {
        String base = "players." + uuid;
        // Clearing the whole section first removes fields and cooldown ids that are no longer in
        // the state.
        progressConfig.set(base, null);
        // A player with no active mission and no cooldowns leaves no section in the file.
        if (state.activeId == null && state.cooldowns.isEmpty()) {
            return;
        }
        progressConfig.set(base + ".active", state.activeId);
        progressConfig.set(base + ".progress", state.progress);
        // Remaining time is rounded down to whole seconds; 90.7 seconds left is stored as 90.
        progressConfig.set(base + ".remainingSeconds", state.activeId == null ? 0L
                : Math.max(0L, (state.expiresAt - System.currentTimeMillis()) / 1000L));
        // Expired cooldowns are stored too, because getStatus reads their presence as completed.
        state.cooldowns.forEach((id, until) -> progressConfig.set(base + ".cooldowns." + id, until));
    }

    // A mission that was removed or disabled while active no longer counts as active.
    private MissionDefinition activeMission(PlayerState state) {
        if (state.activeId == null) {
            return null;
        }
        MissionDefinition mission = getMission(state.activeId);
        if (mission == null) {
            state.activeId = null;
        }
        return mission;
    }

    public List<MissionDefinition> getMissions(MissionCategory category) {
        List<MissionDefinition> list = new ArrayList<>();
        for (MissionDefinition mission : missions.values()) {
            if (mission.getCategory() == category) {
                list.add(mission);
            }
        }
        return list;
    }

    public List<String> getMissionIds() {
        return new ArrayList<>(missions.keySet());
    }

    /**
     * A linear scan ignoring case, because the map keys keep the file's case while callers pass
     * ids in any case.
     */
    public MissionDefinition getMission(String id) {
        for (MissionDefinition mission : missions.values()) {
            if (mission.getId().equalsIgnoreCase(id)) {
                return mission;
            }
        }
        return null;
    }

    /** Matches the id or the display name without colours, ignoring case. */
    public MissionDefinition findMission(String query) {
        String wanted = query.trim();
        for (MissionDefinition mission : missions.values()) {
            if (mission.getId().equalsIgnoreCase(wanted)
                    || ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', mission.getDisplayName())).equalsIgnoreCase(wanted)) {
                return mission;
            }
        }
        return null;
    }

    /** Seconds until the mission may be taken again; 0 when ready. */
    public long getCooldownRemaining(UUID uuid, String id) {
        Long until = state(uuid).cooldowns.get(id);
        // Adding 999 rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and any time
        // already passed gives 0 after the clamp.
        return until == null ? 0L : Math.max(0L, (until - System.currentTimeMillis() + 999L) / 1000L);
    }

    public boolean hasActiveMission(UUID uuid) {
        return activeMission(state(uuid)) != null;
    }

    public boolean isActiveMission(UUID uuid, String id) {
        MissionDefinition active = activeMission(state(uuid));
        return active != null && active.getId().equalsIgnoreCase(id);
    }

    /** Starts the mission and tells the player; false when it cannot start. */
    public boolean activateMission(Player player, String id) {
        MissionDefinition mission = getMission(id);
        // A mission on cooldown is refused even when the player has no other mission active.
        if (!running || player == null || mission == null || getCooldownRemaining(player.getUniqueId(), mission.getId()) > 0) {
            return false;
        }
        PlayerState state = state(player.getUniqueId());
        MissionDefinition active = activeMission(state);
        // Asking again for the mission already active only repeats a message and returns true,
        // leaving progress and timer untouched; a different active mission blocks the start.
        if (active != null) {
            if (!active.getId().equals(mission.getId())) {
                return false;
            }
            player.sendMessage(plugin.tr("missions.already_active_same", "mission", mission.getDisplayName()));
            return true;
        }
        state.activeId = mission.getId();
        state.progress = 0;
        // Multiplying by 1000L makes the product a long before it can overflow an int.
        state.expiresAt = System.currentTimeMillis() + mission.getTimeLimitSeconds() * 1000L;
        dirty = true;
        player.sendMessage(plugin.tr("missions.started", "mission", mission.getDisplayName(),
                "objective", getObjectiveText(mission), "time", formatTime(mission.getTimeLimitSeconds())));
        return true;
    }

    /** Drops the active mission and its progress; false when there is none. */
    public boolean cancelMission(Player player) {
        PlayerState state = state(player.getUniqueId());
        // Cancelling sets no cooldown and sends no message, so the same mission can be taken again
        // at once.
        if (activeMission(state) == null) {
            return false;
        }
        state.activeId = null;
        state.progress = 0;
        dirty = true;
        return true;
    }

    /** Counts one kill, break or harvest of target (an EntityType or Material name) toward the active mission. */
    public void addProgress(Player player, ObjectiveType type, String target) {
        if (!running || player == null) {
            return;
        }
        PlayerState state = state(player.getUniqueId());
        MissionDefinition mission = activeMission(state);
        // The event must match both the objective type and the target, or it is ignored.
        if (mission == null || mission.getObjectiveType() != type || !matchesTarget(mission.getObjectiveTarget(), target)) {
            return;
        }
        state.progress++;
        dirty = true;
        // Below the required amount, the count only shows in the action bar. With amount 10, kills
        // one to nine show progress and the tenth completes.
        if (state.progress < mission.getRequiredAmount()) {
            player.sendActionBar(LEGACY.deserialize(plugin.tr("missions.progress", "mission", mission.getDisplayName(),
                    "progress", String.valueOf(state.progress), "target", String.valueOf(mission.getRequiredAmount()))));
            return;
        }
        state.activeId = null;
        state.progress = 0;
        // The cooldown starts at completion; with the default 7200 seconds the mission becomes
        // available again two hours later.
        state.cooldowns.put(mission.getId(), System.currentTimeMillis() + mission.getRepeatCooldownSeconds() * 1000L);
        // The reward is paid only when positive and when an economy manager exists; the completion
        // message is sent either way.
        if (mission.getRewardMoney() > 0 && plugin.getEconomyManager() != null) {
            plugin.getEconomyManager().addBalance(player.getUniqueId(), mission.getRewardMoney());
        }
        player.sendMessage(plugin.tr("missions.completed", "mission", mission.getDisplayName(),
                "reward", formatMoney(mission.getRewardMoney())));
    }

    // An ore target also matches its deepslate variant; a blank target matches anything.
    private static boolean matchesTarget(String wanted, String actual) {
        // The prefix rule applies to any target name, not only ores. A target "iron_ore" matches
        // IRON_ORE and DEEPSLATE_IRON_ORE, while actual is compared exactly, so it must arrive
        // upper-case.
        if (wanted == null || wanted.isBlank()) {
            return true;
        }
        String name = wanted.trim().toUpperCase(Locale.ROOT);
        return name.equals(actual) || ("DEEPSLATE_" + name).equals(actual);
    }

    /** Fixed Portuguese texts; MissionMenuListener colours them by their exact wording. */
    public String getStatus(UUID uuid, MissionDefinition mission) {
        // Checks run in order: this mission active, then on cooldown, then blocked by another
        // active mission, then completed if an expired cooldown entry remains, else available.
        PlayerState state = state(uuid);
        MissionDefinition active = activeMission(state);
        if (active != null && active.getId().equals(mission.getId())) {
            return "Em andamento";
        }
        long cooldown = getCooldownRemaining(uuid, mission.getId());
        if (cooldown > 0) {
            return "Em recarga (" + formatTime(cooldown) + ")";
        }
        if (active != null) {
            return "Bloqueada (outra missao ativa)";
        }
        return state.cooldowns.containsKey(mission.getId()) ? "Concluida" : "Disponivel";
    }

    public int getProgress(UUID uuid, MissionDefinition mission) {
        PlayerState state = state(uuid);
        // Progress of a mission that is not active reads as zero.
        return isActiveMission(uuid, mission.getId()) ? state.progress : 0;
    }

    public long getRemainingSeconds(UUID uuid, MissionDefinition mission) {
        PlayerState state = state(uuid);
        return isActiveMission(uuid, mission.getId()) ? Math.max(0L, (state.expiresAt - System.currentTimeMillis()) / 1000L) : 0L;
    }

    public String getObjectiveText(MissionDefinition mission) {
        String target = mission.getObjectiveTarget();
        String targetName = target == null || target.isBlank() ? plugin.tr("missions.any_target") : prettyName(target);
        // The translation key follows the objective type, for example
        // missions.objective.kill_entity, with amount and target filled in.
        return plugin.tr("missions.objective." + mission.getObjectiveType().name().toLowerCase(Locale.ROOT),
                "amount", String.valueOf(mission.getRequiredAmount()), "target", targetName);
    }

    public String getObjectiveDetails(MissionDefinition mission) {
        return plugin.tr("missions.objective_details", "time", formatTime(mission.getTimeLimitSeconds()),
                "reward", formatMoney(mission.getRewardMoney()), "cooldown", formatTime(mission.getRepeatCooldownSeconds()));
    }

    // WITHER_SKELETON becomes "Wither Skeleton".
    private static String prettyName(String key) {
        StringBuilder builder = new StringBuilder();
        for (String word : key.trim().toLowerCase(Locale.ROOT).split("_")) {
            // Empty pieces from leading, trailing or doubled underscores are skipped, so no extra
            // spaces appear.
            if (!word.isEmpty()) {
                builder.append(builder.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }

    private static String formatTime(long seconds) {
        // Hours appear only when present: 600 gives "10:00", 3725 gives "01:02:05" and 7200 gives
        // "02:00:00".
        long hours = seconds / 3600;
        return hours > 0
                ? String.format("%02d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60)
                : String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String formatMoney(double value) {
        // Locale.ROOT keeps a dot as the decimal sign, so 150 gives "150.00" whatever the server
        // locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value) {
        try {
            // A null value throws in trim() and an unknown name throws in valueOf; both are
            // caught, so the method returns null instead of throwing.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * expiresAt is epoch milliseconds and is only read while activeId is set; cooldowns map a
     * mission id to the epoch milliseconds at which it may be taken again.
     */
    private static final class PlayerState {
        private String activeId;
        private int progress;
        private long expiresAt;
        private final Map<String, Long> cooldowns = new HashMap<>();
    }
}
