/*
 * Keeps the NPCs saved in npcs.yml in an ordered map and turns each one into live entities only
 * between start and shutdown. The constructor loads the entries. Every edit goes through update or
 * createNpc, which re-render the entry and then rewrite the whole file. render always despawns an
 * entry's old entities first, then spawns a mannequin and an optional text display, but only while
 * started and while the NPC's chunk is loaded. Chunk loads re-render the NPCs inside them, a timer
 * shows or hides entities per player by chunk distance, and a click on a tagged entity is matched
 * back to its entry to run the entry's action.
 */
package com.telnemex.kingdoms.managers;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.telnemex.kingdoms.Main;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * NPCs of /npc, kept in npcs.yml. While the module runs each NPC is a mannequin (with the skin of
 * a player nick, when given) plus a text display for its title and description, shown only to
 * players within npc.renderDistanceChunks. Right clicking an NPC runs its action.
 */
public class NpcManager implements Listener {

    /**
     * Parses section-sign colour codes only, so render first turns & codes into section signs
     * before building a label.
     */
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /** What an NPC does when clicked; each action except COMANDO runs a fixed command. */
    public enum ActionType {
        /**
         * The first argument is the id written to npcs.yml, the second is an alternative that
         * parse also accepts, and the third is the command run on click without a slash; COMANDO
         * has none and uses the entry's own command instead.
         */
        MENU("menu", "menu", "menu"),
        TPA("tpa", "tpa", "tpa"),
        LOJA("loja", "shop", "loja"),
        MISSAO("missao", "missions", "missao"),
        CHAVES("chaves", "keys", "caixa"),
        COMANDO("comando", "command", null);

        private final String id;
        private final String englishId;
        private final String command;

        ActionType(String id, String englishId, String command) {
            this.id = id;
            this.englishId = englishId;
            this.command = command;
        }

        public String id() {
            return id;
        }

        /**
         * Compares case-insensitively against both ids, so "SHOP" and "loja" both give LOJA; null
         * or unknown input gives null, which the constructor turns into MENU.
         */
        public static ActionType parse(String value) {
            for (ActionType type : values()) {
                if (type.id.equalsIgnoreCase(value) || type.englishId.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final Main plugin;
    private final File file;
    private final NamespacedKey npcKey;
    /**
     * Keyed by key(id), the trimmed lower-case id, while NpcEntry.id keeps the spelling for
     * display and for the YAML section name; insertion order sets the order of saving, clicking
     * and visibility passes.
     */
    private final Map<String, NpcEntry> npcs = new LinkedHashMap<>();
    /**
     * Gates render, clicks and chunk loads; entries exist from the constructor on, but no entities
     * spawn until start sets this.
     */
    private boolean started;
    /**
     * Non-null only between start and shutdown.
     */
    private BukkitTask visibilityTask;

    public NpcManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "npcs.yml");
        this.npcKey = new NamespacedKey(plugin, "npc");
        // A missing file loads as an empty configuration, so the section is null and the manager
        // starts with no NPCs.
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("npcs");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) {
                continue;
            }
            NpcEntry npc = new NpcEntry(id);
            // Absent keys fall back to an empty world, which render cannot find, a title equal to
            // the id and the MENU action.
            npc.worldName = s.getString("world", "");
            npc.x = s.getDouble("x");
            npc.y = s.getDouble("y");
            npc.z = s.getDouble("z");
            npc.yaw = (float) s.getDouble("yaw");
            npc.pitch = (float) s.getDouble("pitch");
            npc.skin = s.getString("skin", "");
            npc.textureValue = s.getString("textureValue");
            npc.textureSignature = s.getString("textureSignature");
            npc.title = s.getString("title", id);
            npc.description = s.getString("description");
            ActionType action = ActionType.parse(s.getString("action", "menu"));
            npc.actionType = action == null ? ActionType.MENU : action;
            npc.command = s.getString("command");
            npc.modShortcut = s.getBoolean("modShortcut", false);
            // Two YAML ids that differ only in case share a key, so the later one replaces the
            // earlier.
            npcs.put(key(id), npc);
        }
    }

    public void start() {
        // Repeated calls do nothing, so the timer is never scheduled twice.
        if (started) {
            return;
        }
        started = true;
        // Rendering comes before the cleanup so the freshly spawned entities are in the owned list
        // and survive it; only tagged entities owned by no entry are removed.
        npcs.values().forEach(this::render);
        cleanupOrphanEntities();
        // Runs updateVisibility once per second (20 ticks) after a one-second delay, on the main
        // thread.
        visibilityTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateVisibility, 20L, 20L);
    }

    public void shutdown() {
        // Clearing the flag first means a chunk-load render still queued will only despawn;
        // entries stay in memory so a later start can spawn them again.
        started = false;
        if (visibilityTask != null) {
            visibilityTask.cancel();
            visibilityTask = null;
        }
        npcs.values().forEach(npc -> despawn(npc.entities));
    }

    /** Spawns every NPC again, picking up changed texts and settings. */
    public void refresh() {
        // While stopped this only despawns, since render returns after clearing the entities.
        npcs.values().forEach(this::render);
    }

    /** True for NPC entities; the tag is set before the entity is added, so it holds during its spawn event. */
    public boolean isNpc(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(npcKey, PersistentDataType.BYTE);
    }

    /**
     * Only the main hand passes, so the action is not also run from the off-hand event; the click
     * is cancelled for any tagged entity, even one owned by no entry, which then runs no action.
     */
    @EventHandler
    public void onClick(PlayerInteractEntityEvent event) {
        if (!started || event.getHand() != EquipmentSlot.HAND || !isNpc(event.getRightClicked())) {
            return;
        }
        event.setCancelled(true);
        for (NpcEntry npc : npcs.values()) {
            if (npc.entities.contains(event.getRightClicked())) {
                runAction(event.getPlayer(), npc);
                return;
            }
        }
    }

    /** NPCs in an unloaded chunk lost their entities; they come back with the chunk. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Chunk membership uses floored block coordinates shifted by 4, so x = -0.5 is chunk -1;
        // the render is queued as a scheduler task, and render checks started and the loaded chunk
        // again when it runs.
        if (!started) {
            return;
        }
        for (NpcEntry npc : npcs.values()) {
            if (inChunk(npc.worldName, npc.x, npc.z, event.getChunk())) {
                Bukkit.getScheduler().runTask(plugin, () -> render(npc));
            }
        }
    }

    /**
     * When the mod screen opens, no command runs. Otherwise every leading slash is stripped, so
     * "//spawn" becomes "spawn". "/server lobby" goes to the proxy as "lobby" (substring(7) drops
     * "server ") only when a proxy manager exists and both flags allow it; allowNpcServerCommand
     * defaults to true. Any other command runs as the player, with the player's permissions.
     */
    private void runAction(Player player, NpcEntry npc) {
        if (npc.modShortcut && openModScreen(player, npc.actionType)) {
            return;
        }
        String command = npc.actionType == ActionType.COMANDO ? npc.command : npc.actionType.command;
        if (command == null || command.isBlank()) {
            return;
        }
        command = command.trim();
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.toLowerCase(Locale.ROOT).startsWith("server ") && plugin.getProxyConnectManager() != null
                && plugin.getConfig().getBoolean("proxyConnect.enabled", false)
                && plugin.getConfig().getBoolean("proxyConnect.allowNpcServerCommand", true)) {
            plugin.getProxyConnectManager().connect(player, command.substring(7).trim());
            return;
        }
        player.performCommand(command);
    }

    // The mod shortcut opens the client mod's own screen for the action, when the player has the mod.
    private boolean openModScreen(Player player, ActionType action) {
        // Only MENU, LOJA and MISSAO have a screen; every other action, a client without the mod
        // or a screen that does not open returns false, so runAction falls back to the command.
        JavaModBridgeManager bridge = plugin.getJavaModBridgeManager();
        if (bridge == null || !bridge.isModClient(player)) {
            return false;
        }
        return switch (action) {
            case MENU -> bridge.openMainMenuScreen(player);
            case LOJA -> bridge.openShopScreen(player);
            case MISSAO -> bridge.openMissionScreen(player);
            default -> false;
        };
    }

    /**
     * Returning true only means the request was accepted; the outcome arrives through onSuccess or
     * onError, later when a skin must be fetched. The id is checked again inside the callback
     * because the same id may have been created while the fetch ran. The stored id is trimmed and
     * becomes the title.
     */
    public boolean createNpc(String id, Location location, String skinNick, Consumer<String> onSuccess, Consumer<String> onError) {
        if (!validId(id) || npcs.containsKey(key(id))) {
            onError.accept(validId(id) ? plugin.tr("npc.exists", "id", id) : plugin.tr("npc.invalid_id"));
            return false;
        }
        withSkin(skinNick, onError, (value, signature) -> {
            if (npcs.containsKey(key(id))) {
                onError.accept(plugin.tr("npc.exists", "id", id));
                return;
            }
            NpcEntry npc = new NpcEntry(id.trim());
            npc.title = npc.id;
            setLocation(npc, location);
            setTexture(npc, skinNick, value, signature);
            npcs.put(key(id), npc);
            render(npc);
            save();
            onSuccess.accept(plugin.tr("npc.created", "id", npc.id));
        });
        return true;
    }

    /**
     * Returns true once the lookup starts. If the NPC is removed during the fetch, update fails
     * and neither callback runs. The success message reads the id again so it shows the entry's
     * current spelling.
     */
    public boolean setSkin(String id, String skinNick, Consumer<String> onSuccess, Consumer<String> onError) {
        if (getNpc(id) == null) {
            onError.accept(plugin.tr("npc.not_found"));
            return false;
        }
        withSkin(skinNick, onError, (value, signature) -> {
            if (update(id, npc -> setTexture(npc, skinNick, value, signature))) {
                onSuccess.accept(plugin.tr("npc.skin_updated", "id", getNpc(id).id));
            }
        });
        return true;
    }

    // Fetches the nick's skin texture first, unless no nick is given (default skin).
    private void withSkin(String nick, Consumer<String> onError, BiConsumer<String, String> then) {
        // A blank or null nick skips the fetch and passes null texture data right away, which
        // render shows as the default look.
        if (nick == null || nick.isBlank()) {
            then.accept(null, null);
            return;
        }
        plugin.getSkinManager().fetchOfficialSkin(nick, info -> then.accept(info.getTextureValue(), info.getTextureSignature()), onError);
    }

    private static void setTexture(NpcEntry npc, String nick, String value, String signature) {
        // A null nick is stored as "", so visual() reports MANNEQUIN and save writes an empty
        // skin.
        npc.skin = nick == null ? "" : nick.trim();
        npc.textureValue = value;
        npc.textureSignature = signature;
    }

    private static void setLocation(NpcEntry npc, Location location) {
        // The location must have a world; moveNpc checks this before calling.
        npc.worldName = location.getWorld().getName();
        npc.x = location.getX();
        npc.y = location.getY();
        npc.z = location.getZ();
        npc.yaw = location.getYaw();
        npc.pitch = location.getPitch();
    }

    public Collection<NpcEntry> getNpcs() {
        // A read-only view backed by the map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(npcs.values());
    }

    public NpcEntry getNpc(String id) {
        // Lookup ignores case and surrounding spaces: " Guard " finds the entry saved as "guard".
        return id == null ? null : npcs.get(key(id));
    }

    public boolean removeNpc(String id) {
        // Removes the entry's live entities before saving, so nothing is left in the world under a
        // deleted id.
        NpcEntry npc = id == null ? null : npcs.remove(key(id));
        if (npc == null) {
            return false;
        }
        despawn(npc.entities);
        save();
        return true;
    }

    /** Removes NPC-tagged entities that belong to no current NPC; returns how many. */
    public int cleanupOrphanEntities() {
        // Scans every entity of every loaded world.
        List<Entity> owned = new ArrayList<>();
        npcs.values().forEach(npc -> owned.addAll(npc.entities));
        return removeTagged(npcKey, owned);
    }

    public boolean setTitle(String id, String title) {
        // With an empty title and no description the label trims to nothing, and render spawns no
        // text display.
        return update(id, npc -> npc.title = title == null ? "" : title);
    }

    public boolean setDescription(String id, String text) {
        // Blank text clears the description; save then drops the key, and load reads it back as
        // null.
        return update(id, npc -> npc.description = text == null || text.isBlank() ? null : text);
    }

    public boolean setAction(String id, ActionType actionType) {
        // A null action is rejected without touching or saving the entry.
        return actionType != null && update(id, npc -> npc.actionType = actionType);
    }

    public boolean setModShortcut(String id, boolean enabled) {
        return update(id, npc -> npc.modShortcut = enabled);
    }

    public boolean setCommand(String id, String commandText) {
        // Stored as typed; it only runs for COMANDO, and runAction trims it and strips slashes at
        // click time.
        return update(id, npc -> npc.command = commandText);
    }

    public boolean renameNpc(String id, String newId) {
        // The id only matters for lookup and saving, so no re-render is needed. rekey removes and
        // then puts the entry, which moves it to the end of the map, so it is saved last. A change
        // of case only, "guard" to "Guard", keeps the same key and just changes the stored id.
        NpcEntry npc = rekey(npcs, id, newId);
        if (npc == null) {
            return false;
        }
        npc.id = newId.trim();
        save();
        return true;
    }

    public boolean moveNpc(String id, Location location) {
        // The location is checked before update, so an unknown id or a location without a world
        // changes nothing.
        return location != null && location.getWorld() != null && update(id, npc -> setLocation(npc, location));
    }

    private boolean update(String id, Consumer<NpcEntry> change) {
        // The shared edit path: mutate the entry, re-spawn its entities, then rewrite the file. An
        // unknown id returns false without saving.
        NpcEntry npc = getNpc(id);
        if (npc == null) {
            return false;
        }
        change.accept(npc);
        render(npc);
        save();
        return true;
    }

    private void save() {
        // Builds a fresh configuration each time, so removed and renamed entries vanish from the
        // file and null fields leave their keys unset.
        FileConfiguration config = new YamlConfiguration();
        for (NpcEntry npc : npcs.values()) {
            String base = "npcs." + npc.id + ".";
            config.set(base + "world", npc.worldName);
            config.set(base + "x", npc.x);
            config.set(base + "y", npc.y);
            config.set(base + "z", npc.z);
            config.set(base + "yaw", npc.yaw);
            config.set(base + "pitch", npc.pitch);
            config.set(base + "skin", npc.skin);
            config.set(base + "textureValue", npc.textureValue);
            config.set(base + "textureSignature", npc.textureSignature);
            config.set(base + "title", npc.title);
            config.set(base + "description", npc.description);
            config.set(base + "action", npc.actionType.id());
            config.set(base + "command", npc.command);
            config.set(base + "modShortcut", npc.modShortcut);
        }
        saveYaml(plugin, config, file);
    }

    // Helpers shared with HologramManager, whose floating texts are kept the same way.

    static void saveYaml(Main plugin, FileConfiguration config, File file) {
        try {
            // An I/O failure is only logged; the in-memory change stays and is written again on
            // the next save.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar " + file.getName() + ": " + e.getMessage());
        }
    }

    // Ids are YAML keys, so they cannot contain dots.
    static boolean validId(String id) {
        // Blank ids are rejected too, while surrounding spaces pass because key and the stored id
        // both trim.
        return id != null && !id.isBlank() && !id.contains(".");
    }

    static String key(String id) {
        // Locale.ROOT keeps case folding the same whatever the server's default locale is.
        return id.trim().toLowerCase(Locale.ROOT);
    }

    /** Moves the entry under id to newId; null when id is unknown, newId invalid or taken by another entry. */
    static <T> T rekey(Map<String, T> map, String id, String newId) {
        // A new id equal to the old one apart from case is allowed, because its key is the entry's
        // own key.
        T entry = id == null ? null : map.get(key(id));
        if (entry == null || !validId(newId) || (map.containsKey(key(newId)) && !key(newId).equals(key(id)))) {
            return null;
        }
        map.put(key(newId), map.remove(key(id)));
        return entry;
    }

    static int chunk(double coordinate) {
        // Floors before the arithmetic shift, which divides by 16 rounding down: 31.9 gives 1,
        // -0.5 and -16 give -1, and -17 gives -2.
        return (int) Math.floor(coordinate) >> 4;
    }

    static boolean inChunk(String worldName, double x, double z, Chunk chunk) {
        // Worlds are matched by name, the same name stored in NpcEntry.worldName.
        return worldName.equals(chunk.getWorld().getName()) && chunk(x) == chunk.getX() && chunk(z) == chunk.getZ();
    }

    static void tag(Entity entity, NamespacedKey key) {
        // Marks the entity with byte 1 under key, which isNpc and removeTagged test.
        // Non-persistent entities are not saved with their chunk, so onChunkLoad re-renders them
        // instead.
        entity.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        entity.setPersistent(false);
    }

    static void despawn(List<Entity> entities) {
        // Clears the entry's own list so later clicks and cleanups no longer count the removed
        // entities.
        entities.forEach(Entity::remove);
        entities.clear();
    }

    /** Removes the entities tagged with key that are not in keep; returns how many. */
    static int removeTagged(NamespacedKey key, Collection<Entity> keep) {
        // keep.contains uses Entity equality, so only the exact live entities listed are spared.
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE) && !keep.contains(entity)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    private void render(NpcEntry npc) {
        // Despawning happens before the early return, so a stopped manager, a missing world or an
        // unloaded chunk leaves the entry with no entities.
        despawn(npc.entities);
        World world = Bukkit.getWorld(npc.worldName);
        if (!started || world == null || !world.isChunkLoaded(chunk(npc.x), chunk(npc.z))) {
            return;
        }
        Location location = new Location(world, npc.x, npc.y, npc.z, npc.yaw, npc.pitch);
        // The consumer configures and tags the mannequin before it joins the world, as isNpc
        // relies on.
        npc.entities.add(world.spawn(location, Mannequin.class, body -> {
            tag(body, npcKey);
            body.setAI(false);
            body.setGravity(false);
            body.setInvulnerable(true);
            body.setSilent(true);
            body.setImmovable(true);
            body.setDescription(null);
            // A skin is applied only when a texture value is stored; the signature may be null and
            // is passed as is.
            if (npc.textureValue != null) {
                body.setProfile(ResolvableProfile.resolvableProfile().name(npc.skin)
                        .addProperty(new ProfileProperty("textures", npc.textureValue, npc.textureSignature)).build());
            }
        }));
        // The title plus an optional description on a second line, with & codes translated, so
        // "&6Shop" becomes "§6Shop"; trimming makes a whitespace-only label spawn no display.
        String label = ChatColor.translateAlternateColorCodes('&',
                npc.title + (npc.description == null ? "" : "\n" + npc.description)).trim();
        if (label.isEmpty()) {
            return;
        }
        // Raised by npc.hologramOffsetY blocks, 2.05 by default, above the NPC's own position.
        Location labelLocation = location.clone().add(0.0D, plugin.getConfig().getDouble("npc.hologramOffsetY", 2.05D), 0.0D);
        npc.entities.add(world.spawn(labelLocation, TextDisplay.class, display -> {
            tag(display, npcKey);
            display.setBillboard(Display.Billboard.CENTER);
            display.text(LEGACY.deserialize(label));
        }));
    }

    // NPC entities are hidden from players more than npc.renderDistanceChunks chunks away.
    private void updateVisibility() {
        // A negative setting clamps to 0, meaning same chunk only. Nearness is a square of chunks:
        // with range 1, an NPC in chunk (2,5) is near a player in chunk (3,4) because both
        // differences are 1. NPCs in another world are hidden.
        int range = Math.max(0, plugin.getConfig().getInt("npc.renderDistanceChunks", 1));
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location at = player.getLocation();
            for (NpcEntry npc : npcs.values()) {
                boolean near = npc.worldName.equals(player.getWorld().getName())
                        && Math.abs(chunk(npc.x) - (at.getBlockX() >> 4)) <= range
                        && Math.abs(chunk(npc.z) - (at.getBlockZ() >> 4)) <= range;
                for (Entity entity : npc.entities) {
                    if (near) {
                        player.showEntity(plugin, entity);
                    } else {
                        player.hideEntity(plugin, entity);
                    }
                }
            }
        }
    }

    /** One NPC; accessors in record style. */
    public static final class NpcEntry {
        /**
         * Fields are written only by the enclosing manager; entities holds the current render, the
         * mannequin first and then the label when there is one, and stays empty while not spawned.
         */
        private String id;
        private String worldName = "";
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;
        private String skin = "";
        private String textureValue;
        private String textureSignature;
        private String title = "";
        private String description;
        private ActionType actionType = ActionType.MENU;
        private String command;
        private boolean modShortcut;
        private final List<Entity> entities = new ArrayList<>();

        private NpcEntry(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public ActionType actionType() {
            return actionType;
        }

        /** The skin nick, or the entity type when the NPC has the default skin. */
        public String visual() {
            // A blank skin means the default look, reported as "MANNEQUIN".
            return skin.isBlank() ? "MANNEQUIN" : skin;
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

        public float yaw() {
            return yaw;
        }

        public float pitch() {
            return pitch;
        }

        public String command() {
            return command;
        }
    }
}
