/*
 * Keeps named floating texts in memory, loads them from holograms.yml at construction and rewrites
 * the whole file after each change. Each text is drawn as TextDisplay entities tagged with this
 * plugin's key, either one display holding all lines or one display per line. Entities exist only
 * between start() and shutdown(), and only while the text's chunk is loaded. Edits, chunk loads
 * and the ranking timer all go through render, which hands the text's previous entities to despawn
 * before drawing again. A one-minute timer redraws only the texts that use the ranking
 * placeholder.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Floating texts of /holograma, kept in holograms.yml and shown as text display entities while the
 * module runs. A "{top_money}" line in a text expands to the ten richest players, leaving out the
 * names on that text's filter; rankings are refreshed every minute.
 */
public class HologramManager implements Listener {

    /**
     * Matched anywhere inside a title or description line, and the whole line is then replaced by
     * the ranking.
     */
    private static final String TOP_MONEY = "{top_money}";
    /**
     * Vertical gap in blocks between per-line displays when the background is split.
     */
    private static final double LINE_HEIGHT = 0.3D;

    private final Main plugin;
    private final File file;
    private final NamespacedKey entityKey;
    /**
     * Keyed by NpcManager.key(id) rather than the raw id, so lookups, duplicate checks and renames
     * all go through that function. Insertion order fixes the order of getFloatingTexts and of the
     * saved file.
     */
    private final Map<String, FloatingText> texts = new LinkedHashMap<>();
    /**
     * Gates render and onChunkLoad, so nothing spawns before start() or after shutdown().
     */
    private boolean started;
    private BukkitTask rankingTask;

    public HologramManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "holograms.yml");
        this.entityKey = new NamespacedKey(plugin, "texto_flutuante");
        // A missing file, or one without a "texts" section, leaves the map empty.
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("texts");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            // Entries under "texts" that are not sections are skipped.
            if (s == null) {
                continue;
            }
            // Missing values fall back to an empty world name and coordinate 0. A text whose world
            // is not loaded is simply not drawn by render.
            FloatingText text = new FloatingText(id, s.getString("world", ""), s.getDouble("x"), s.getDouble("y"), s.getDouble("z"));
            text.title = s.getString("title", "");
            text.description = s.getString("description");
            text.splitBackground = s.getBoolean("splitBackground", false);
            text.excluded.addAll(s.getStringList("excluded"));
            texts.put(NpcManager.key(id), text);
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        NpcManager.removeTagged(entityKey, List.of());
        texts.values().forEach(this::render);
        // 1200 ticks is one minute at 20 ticks per second. Only texts whose title or description
        // contains the placeholder are redrawn, and a null description concatenates as "null",
        // which never matches.
        rankingTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> texts.values().stream()
                .filter(text -> (text.title + text.description).contains(TOP_MONEY)).forEach(this::render), 1200L, 1200L);
    }

    public void shutdown() {
        // Cleared first, so onChunkLoad and any render still queued from it return without
        // spawning.
        started = false;
        if (rankingTask != null) {
            rankingTask.cancel();
            rankingTask = null;
        }
        // Only the entities go; the texts stay in memory, so a later start() draws them again.
        texts.values().forEach(text -> NpcManager.despawn(text.entities));
    }

    /** Texts whose chunk was unloaded lost their entities; they come back with the chunk. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!started) {
            return;
        }
        for (FloatingText text : texts.values()) {
            if (NpcManager.inChunk(text.worldName, text.x, text.z, event.getChunk())) {
                // Deferred to the next tick, where render checks started and the chunk's load
                // state again, skipping a text whose chunk has unloaded in between.
                Bukkit.getScheduler().runTask(plugin, () -> render(text));
            }
        }
    }

    /**
     * Returns false and reports through onError for an invalid id or one whose key is taken.
     * Otherwise it stores, draws and saves the text, then reports the trimmed id through
     * onSuccess. The location must have a world.
     */
    public boolean create(String id, Location location, Consumer<String> onSuccess, Consumer<String> onError) {
        if (!NpcManager.validId(id)) {
            onError.accept(plugin.tr("holograma.invalid_id"));
            return false;
        }
        if (texts.containsKey(NpcManager.key(id))) {
            onError.accept(plugin.tr("holograma.exists", "id", id));
            return false;
        }
        FloatingText text = new FloatingText(id.trim(), location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
        // A new text shows its own id as title until setTitle changes it.
        text.title = id.trim();
        texts.put(NpcManager.key(id), text);
        render(text);
        save();
        onSuccess.accept(plugin.tr("holograma.created", "id", text.id));
        return true;
    }

    public Collection<FloatingText> getFloatingTexts() {
        // A read-only view over the live map values, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(texts.values());
    }

    public FloatingText find(String id) {
        return id == null ? null : texts.get(NpcManager.key(id));
    }

    public boolean remove(String id) {
        // A null or unknown id returns false without touching the file.
        FloatingText text = id == null ? null : texts.remove(NpcManager.key(id));
        if (text == null) {
            return false;
        }
        NpcManager.despawn(text.entities);
        save();
        return true;
    }

    public boolean setTitle(String id, String value) {
        // A null value clears the title to "", and lines() then drops the blank title.
        return update(id, text -> text.title = value == null ? "" : value);
    }

    public boolean setDescription(String id, String value) {
        // A null or blank value becomes null, which removes every description line and, through
        // save, the "description" key.
        return update(id, text -> text.description = value == null || value.isBlank() ? null : value);
    }

    public boolean rename(String id, String newId) {
        FloatingText text = NpcManager.rekey(texts, id, newId);
        // A null result from NpcManager.rekey counts as failure, and nothing is saved. Only the id
        // and the file change: the title and entities stay, so a title that defaulted to the old
        // id keeps showing it.
        if (text == null) {
            return false;
        }
        text.id = newId.trim();
        save();
        return true;
    }

    public boolean move(String id, Location location) {
        // A location without a world fails before the text is looked up; otherwise update redraws
        // the entities at the new place.
        return location != null && location.getWorld() != null && update(id, text -> {
            text.worldName = location.getWorld().getName();
            text.x = location.getX();
            text.y = location.getY();
            text.z = location.getZ();
        });
    }

    public boolean excludePlayer(String id, String playerName) {
        FloatingText text = find(id);
        // Names are stored lowercased with Locale.ROOT, matching the comparison in moneyRanking. A
        // name already on the filter makes add return false, which skips the redraw and save. The
        // empty update only redraws and saves.
        return text != null && text.excluded.add(playerName.toLowerCase(Locale.ROOT)) && update(id, changed -> { });
    }

    public boolean includePlayer(String id, String playerName) {
        FloatingText text = find(id);
        // Removing a name that is not on the filter returns false, with no redraw or save.
        return text != null && text.excluded.remove(playerName.toLowerCase(Locale.ROOT)) && update(id, changed -> { });
    }

    public boolean clearFilter(String id) {
        // Redraws and saves even when the filter was already empty.
        return update(id, text -> text.excluded.clear());
    }

    public boolean setSplitBackground(String id, boolean enabled) {
        return update(id, text -> text.splitBackground = enabled);
    }

    /**
     * Shared path for edits: the change runs first, then render shows it and save writes the whole
     * map. An unknown id returns false with no side effects.
     */
    private boolean update(String id, Consumer<FloatingText> change) {
        FloatingText text = find(id);
        if (text == null) {
            return false;
        }
        change.accept(text);
        render(text);
        save();
        return true;
    }

    private void save() {
        // A fresh configuration each time, so texts removed from the map drop out of the file.
        // Entries are written under text.id, while the map key comes from NpcManager.key.
        FileConfiguration config = new YamlConfiguration();
        for (FloatingText text : texts.values()) {
            String base = "texts." + text.id + ".";
            config.set(base + "world", text.worldName);
            config.set(base + "x", text.x);
            config.set(base + "y", text.y);
            config.set(base + "z", text.z);
            config.set(base + "title", text.title);
            config.set(base + "description", text.description);
            config.set(base + "splitBackground", text.splitBackground);
            // Copied to a list, as YAML stores lists rather than sets.
            config.set(base + "excluded", new ArrayList<>(text.excluded));
        }
        NpcManager.saveYaml(plugin, config, file);
    }

    /** Respawns the text's entities: one display for all lines, or one per line with a split background. */
    private void render(FloatingText text) {
        // The old entities go first even when nothing is redrawn, so an unloaded world or chunk
        // shows no display until onChunkLoad draws it again.
        NpcManager.despawn(text.entities);
        World world = Bukkit.getWorld(text.worldName);
        if (!started || world == null || !world.isChunkLoaded(NpcManager.chunk(text.x), NpcManager.chunk(text.z))) {
            return;
        }
        List<String> lines = lines(text);
        Location base = new Location(world, text.x, text.y, text.z);
        // Without a split background, every line goes into one display, joined by newlines.
        if (!text.splitBackground) {
            text.entities.add(spawn(base, String.join("\n", lines)));
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            text.entities.add(spawn(base.clone().add(0.0D, (lines.size() - 1 - i) * LINE_HEIGHT, 0.0D), lines.get(i)));
        }
    }

    /**
     * Config is read for every display, so edits take effect at the next redraw.
     * renderDistanceChunks 4 gives 4 * 16 / 64 = 1.0, one 64-block unit, and values below 1 are
     * raised to 1. The background is black at alpha 96 of 255 when enabled, and fully transparent
     * otherwise.
     */
    private TextDisplay spawn(Location location, String content) {
        boolean background = plugin.getConfig().getBoolean("holograma.backgroundEnabled", true);
        return location.getWorld().spawn(location, TextDisplay.class, display -> {
            NpcManager.tag(display, entityKey);
            display.setBillboard(Display.Billboard.CENTER);
            display.text(NpcManager.LEGACY.deserialize(content));
            display.setLineWidth(plugin.getConfig().getInt("holograma.lineWidth", 220));
            display.setBackgroundColor(background ? Color.fromARGB(96, 0, 0, 0) : Color.fromARGB(0, 0, 0, 0));
            // The view range is a multiple of 64 blocks; one chunk is 16.
            display.setViewRange(Math.max(1, plugin.getConfig().getInt("holograma.renderDistanceChunks", 1)) * 16.0F / 64.0F);
        });
    }

    // Title, then the description split at "\n"; a {top_money} line becomes the ranking.
    private List<String> lines(FloatingText text) {
        List<String> raw = new ArrayList<>();
        // A blank title adds no line.
        if (!text.title.isBlank()) {
            raw.add(text.title);
        }
        if (text.description != null) {
            // The regex matches a backslash followed by n, the two characters as typed, not a
            // newline character.
            raw.addAll(List.of(text.description.split("\\\\n")));
        }
        List<String> lines = new ArrayList<>();
        for (String line : raw) {
            if (line.contains(TOP_MONEY)) {
                lines.addAll(moneyRanking(text.excluded));
            } else {
                // Only literal lines get & color codes translated; ranking lines come already
                // formatted from tr.
                lines.add(ChatColor.translateAlternateColorCodes('&', line));
            }
        }
        // Example: title "&6Top" and description "Richest\n{top_money}" give the colored title,
        // "Richest" and up to ten ranking lines. If nothing is left, the id is shown instead, so
        // the display always has a line.
        return lines.isEmpty() ? List.of(text.id) : lines;
    }

    private List<String> moneyRanking(Set<String> excluded) {
        EconomyManager economy = plugin.getEconomyManager();
        List<OfflinePlayer> players = new ArrayList<>();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // With no economy manager nothing is added, so the comparator below, which needs the
            // economy, never runs and the ranking is empty. Filter names are compared lowercased,
            // and players without a known name are skipped.
            if (economy != null && player.getName() != null && !excluded.contains(player.getName().toLowerCase(Locale.ROOT))) {
                players.add(player);
            }
        }
        // Highest balance first; the balance is looked up on every comparison and once more when
        // printing.
        players.sort(Comparator.comparingDouble((OfflinePlayer player) -> economy.getBalance(player.getUniqueId())).reversed());
        List<String> lines = new ArrayList<>();
        // At most ten lines. Positions count from 1, and the balance prints with two decimals and
        // a dot, e.g. 1234.5 becomes "1234.50".
        for (int i = 0; i < Math.min(10, players.size()); i++) {
            lines.add(plugin.tr("holograma.top_money_line", "position", String.valueOf(i + 1), "player", players.get(i).getName(),
                    "balance", String.format(Locale.ROOT, "%.2f", economy.getBalance(players.get(i).getUniqueId()))));
        }
        return lines;
    }

    /** One floating text; accessors in record style. */
    public static final class FloatingText {
        /**
         * Mutable state written directly by HologramManager; the constructor is private, so only
         * the manager creates instances.
         */
        private String id;
        private String worldName;
        private double x;
        private double y;
        private double z;
        private String title = "";
        private String description;
        private boolean splitBackground;
        /**
         * Lowercased player names left out of the ranking.
         */
        private final Set<String> excluded = new HashSet<>();
        /**
         * The displays currently spawned for this text, handed to NpcManager.despawn before each
         * redraw.
         */
        private final List<Entity> entities = new ArrayList<>();

        private FloatingText(String id, String worldName, double x, double y, double z) {
            this.id = id;
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public String id() {
            return id;
        }

        public String title() {
            return title;
        }

        public String description() {
            return description;
        }

        public String worldName() {
            return worldName;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }
    }
}
