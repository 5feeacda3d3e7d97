/*
 * Keeps named box-shaped protection areas in memory, loads them from protections.yml in the plugin
 * data folder, and writes them back after each change. Other code asks it which area covers a
 * location, whether a flag blocks a player there, whether a chat command is blocked or is the
 * area's kit command, and whether a container may be opened. A player defines corners in one of
 * two ways: setAreaPosition under a given name, or selectPosition followed by createArea once the
 * name arrives from chat. For areas with a separate inventory, switchAreaInventory swaps the
 * player's inventory on entering, moving between and leaving such areas. It tracks each player
 * through playerSessions and keeps snapshots in the same YAML file, under restoreInventories and
 * areaInventories.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * All public methods that touch the maps or the config are synchronized on this instance. Private
 * helpers rely on being called from those methods. isBypassing and the area-tool methods take no
 * lock.
 */
public class ProtectionAreaManager {
    /**
     * Supplies the data folder, the namespaced key, the auth manager check, translations and the
     * logger.
     */
    private final Main plugin;
    private final File configFile;
    /**
     * Marks a golden axe as the selection tool. The stored string is the trimmed area name, or
     * empty for a tool that creates a new protection.
     */
    private final NamespacedKey areaToolKey;
    /**
     * Keyed by normalizeKey(name), which is lower case and trimmed. ProtectedArea.name keeps the
     * original spelling, and saveConfig uses that spelling as the YAML section key.
     */
    private final Map<String, ProtectedArea> areas = new HashMap<>();
    /**
     * Corners from setAreaPosition, per player and then per normalized area key. An entry stays
     * until its partner corner arrives and the area is saved.
     */
    private final Map<UUID, Map<String, Location>> firstAreaPositions = new HashMap<>();
    private final Map<UUID, Map<String, Location>> secondAreaPositions = new HashMap<>();
    /**
     * Corners from selectPosition, at most one per player. They are not tied to a name until
     * createArea runs.
     */
    private final Map<UUID, Location> firstSelections = new HashMap<>();
    private final Map<UUID, Location> secondSelections = new HashMap<>();
    /**
     * Players whose two selected corners are complete and in one world. createArea accepts a name
     * only from a player in this set.
     */
    private final Set<UUID> pendingSelections = new HashSet<>();
    /**
     * Players whose inventory has been swapped for an area inventory. There is at most one session
     * per player.
     */
    private final Map<UUID, PlayerSession> playerSessions = new HashMap<>();
    /**
     * Replaced on every reload. It holds both the area definitions and the inventory snapshot
     * sections, so saveConfig writes both.
     */
    private FileConfiguration config;
    /**
     * Read without the lock. When false, getAreaAt returns null, so every check reports nothing
     * blocked and no inventory swap happens.
     */
    private volatile boolean enabled = true;
    /**
     * Used whenever a stored or supplied command list is empty. The entries are already in
     * normalizeCommand form.
     */
    private static final List<String> DEFAULT_BLOCKED_COMMANDS = List.of(
            "home", "sethome", "delhome", "homes",
            "warp", "warps", "setwarp", "delwarp",
            "back", "spawn", "lobby",
            "kit", "kits", "kitvip", "ec", "enderchest", "ender",
            "tpa", "tpahere", "tpaccept", "tpdeny",
            "loja", "shop", "auction", "ah"
    );

    /**
     * reload runs last, so the key and file path exist before the first load. Areas are ready once
     * construction returns.
     */
    public ProtectionAreaManager(Main plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "protections.yml");
        this.areaToolKey = new NamespacedKey(plugin, "lobby_protection_tool_area");
        reload();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Rebuilds areas from disk. Sessions, selections and positions are left alone. If the file
     * cannot be created, the IOException is ignored and loadConfiguration yields an empty config,
     * so no areas load.
     */
    public synchronized void reload() {
        if (!configFile.exists()) {
            try {
                configFile.getParentFile().mkdirs();
                configFile.createNewFile();
            } catch (IOException ignored) {
            }
        }

        this.config = YamlConfiguration.loadConfiguration(configFile);
        // The map is cleared before reading. Entries later skipped for a missing world, a bad
        // corner or any exception are therefore absent from areas. The next saveConfig rewrites
        // the whole areas section from the map, so those entries are no longer written.
        areas.clear();

        ConfigurationSection areasSection = config.getConfigurationSection("areas");
        if (areasSection == null) {
            return;
        }

        for (String key : areasSection.getKeys(false)) {
            String base = "areas." + key;
            try {
                String worldName = config.getString(base + ".world", "");
                // getWorld returns null for the empty default and for any world not loaded at this
                // moment, so such entries are skipped.
                if (Bukkit.getWorld(worldName) == null) {
                    continue;
                }

                // Corner coordinates that are missing read as 0.0. create then orders them into
                // min and max corners.
                Location first = new Location(Bukkit.getWorld(worldName), config.getDouble(base + ".x1"), config.getDouble(base + ".y1"), config.getDouble(base + ".z1"));
                Location second = new Location(Bukkit.getWorld(worldName), config.getDouble(base + ".x2"), config.getDouble(base + ".y2"), config.getDouble(base + ".z2"));
                ProtectedArea area = ProtectedArea.create(key, first, second);
                if (area == null) {
                    continue;
                }

                // A malformed UUID string drops only that entry. The other allowed players of the
                // area still load.
                for (String uuid : config.getStringList(base + ".allowed")) {
                    try {
                        area.allowedPlayers.add(UUID.fromString(uuid));
                    } catch (Exception ignored) {
                    }
                }

                // Each flag missing from the file falls back to its defaultBlocked value. Flags
                // added to the enum later are therefore filled in for old files.
                for (ProtectionFlag flag : ProtectionFlag.values()) {
                    String flagBase = base + ".flags." + flag.id();
                    area.setFlagEnabled(flag, config.getBoolean(flagBase, flag.defaultBlocked()));
                }

                area.setEntryMessage(config.getString(base + ".entryMessage", "&aVoc\u00ea entrou em uma &bZona Segura&a."));
                area.setSeparateInventory(config.getBoolean(base + ".event.separateInventory", false));
                area.setKitEnabled(config.getBoolean(base + ".event.kit.enabled", false));
                area.setKitCommand(config.getString(base + ".event.kit.command", ""));
                area.setKitItems(loadItemList(base + ".event.kit.items"));
                area.setKitInventory(loadSnapshot(base + ".event.kit.inventory"));
                area.setBlockContainers(config.getBoolean(base + ".event.blockContainers", false));
                area.setBlockEnderChest(config.getBoolean(base + ".event.blockEnderChest", false));
                area.setBlockCommands(config.getBoolean(base + ".event.blockCommands", false));
                List<String> commands = config.getStringList(base + ".event.blockedCommands");
                // An empty or absent list means the defaults. A saved list passes through
                // setBlockedCommands and is normalized and deduplicated.
                area.setBlockedCommands(commands.isEmpty() ? DEFAULT_BLOCKED_COMMANDS : commands);
                // Two YAML keys that differ only in case map to one normalized key. The one read
                // later replaces the earlier.
                areas.put(normalizeKey(key), area);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns a new list sorted by name without regard to case. The ProtectedArea objects in it
     * are the live ones held in areas.
     */
    public synchronized Collection<ProtectedArea> getAreas() {
        List<ProtectedArea> snapshot = new ArrayList<>(areas.values());
        snapshot.sort(Comparator.comparing(area -> area.name, String.CASE_INSENSITIVE_ORDER));
        return snapshot;
    }

    public synchronized List<String> getAreaNames() {
        List<String> names = new ArrayList<>();
        for (ProtectedArea area : getAreas()) {
            names.add(area.name);
        }
        return names;
    }

    /**
     * The lookup normalizes the name, so " Spawn" and "spawn" find the same area. A null or blank
     * name returns null.
     */
    public synchronized ProtectedArea getArea(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return areas.get(normalizeKey(name));
    }

    public synchronized boolean exists(String name) {
        return getArea(name) != null;
    }

    /**
     * Marks one corner for a named area. Position 1 goes to firstAreaPositions and any other
     * number to secondAreaPositions. When both corners for that name exist in one world, the area
     * is built, saved and the marks cleared. Unlike createArea, it replaces an area of the same
     * name rather than refusing it.
     */
    public synchronized ActionResult setAreaPosition(UUID playerId, String name, int position, Location location) {
        if (playerId == null || name == null || name.isBlank() || location == null || location.getWorld() == null) {
            return new ActionResult(false, false, "Dados invalidos.");
        }

        String key = normalizeKey(name);
        // Snaps to the block grid with getBlock*, which floors. For example (10.7, 64.2, -3.5)
        // becomes (10, 64, -4).
        Location marker = new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        Map<UUID, Map<String, Location>> storage = position == 1 ? firstAreaPositions : secondAreaPositions;
        storage.computeIfAbsent(playerId, id -> new HashMap<>()).put(key, copyLocation(marker));

        Location first = getPosition(playerId, key, 1);
        Location second = getPosition(playerId, key, 2);
        if (first == null || second == null) {
            // The first mark of a pair reports success=true, completed=false. The caller can tell
            // "waiting for the other corner" apart from "saved".
            return new ActionResult(true, false, "Posicao " + position + " marcada para '" + name + "'.");
        }

        // Compared before create, which would also refuse mixed worlds, so the player gets a
        // specific message. Both marks stay stored, so re-marking either corner retries.
        if (!first.getWorld().getName().equalsIgnoreCase(second.getWorld().getName())) {
            return new ActionResult(false, false, "Posicoes precisam estar no mesmo mundo.");
        }

        ProtectedArea area = ProtectedArea.create(name, first, second);
        if (area == null) {
            return new ActionResult(false, false, "Nao foi possivel criar lobby protegido.");
        }

        // Redefining an existing area keeps its settings and allowed players
        ProtectedArea existing = areas.get(key);
        if (existing != null) {
            area.allowedPlayers.addAll(existing.allowedPlayers);
            for (ProtectionFlag flag : ProtectionFlag.values()) {
                area.setFlagEnabled(flag, existing.isFlagEnabled(flag));
            }
            area.setEntryMessage(existing.getEntryMessage());
            area.setSeparateInventory(existing.isSeparateInventory());
            area.setKitEnabled(existing.isKitEnabled());
            area.setKitCommand(existing.getKitCommand());
            area.setKitItems(existing.getKitItems());
            area.setKitInventory(existing.getKitInventory());
            area.setBlockContainers(existing.isBlockContainers());
            area.setBlockEnderChest(existing.isBlockEnderChest());
            area.setBlockCommands(existing.isBlockCommands());
            area.setBlockedCommands(existing.getBlockedCommands());
        }

        // The new object replaces the old one in the map. The saved name takes the casing of this
        // call's name.
        areas.put(key, area);
        // Cleared only after a successful build. The next pair of marks for this name starts
        // fresh.
        removePosition(playerId, key);
        saveConfig();
        return new ActionResult(true, true, "Lobby protegido '" + name + "' salvo com sucesso.");
    }

    /**
     * Chat-driven selection: only positions 1 and 2 are valid. Marks are snapped to block
     * coordinates. Once both exist in the same world the player is added to pendingSelections and
     * is expected to send a name, which createArea consumes.
     */
    public synchronized ActionResult selectPosition(UUID playerId, int position, Location location) {
        if (playerId == null || location == null || location.getWorld() == null) {
            return new ActionResult(false, false, "Dados invalidos.");
        }

        Location marker = new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        if (position == 1) {
            firstSelections.put(playerId, copyLocation(marker));
        } else if (position == 2) {
            secondSelections.put(playerId, copyLocation(marker));
        } else {
            return new ActionResult(false, false, "Posicao invalida.");
        }

        Location first = firstSelections.get(playerId);
        Location second = secondSelections.get(playerId);
        if (first == null || second == null) {
            // Marking one corner again after completion simply overwrites it. The player stays
            // pending if they already were.
            return new ActionResult(true, false, "Posicao " + position + " marcada. Marque a outra posicao para continuar.");
        }

        if (!first.getWorld().getName().equalsIgnoreCase(second.getWorld().getName())) {
            return new ActionResult(false, false, "Posicoes precisam estar no mesmo mundo.");
        }

        pendingSelections.add(playerId);
        return new ActionResult(true, true, "Selecao concluida. Digite no chat o nome da protecao para salvar.");
    }

    /**
     * Turns a pending selection into a new area with default flags and settings. It refuses names
     * that already exist, ignoring case. On success it clears the player's pending state and both
     * selections, then saves.
     */
    public synchronized ActionResult createArea(UUID playerId, String name) {
        if (playerId == null) {
            return new ActionResult(false, false, "Jogador invalido.");
        }

        if (!pendingSelections.contains(playerId)) {
            return new ActionResult(false, false, "Voce nao possui nenhuma protecao pendente para nomear.");
        }

        String cleanName = name == null ? "" : name.trim();
        // A dot would split the name into nested sections of protections.yml, and the area would
        // not load again.
        if (cleanName.isBlank() || cleanName.contains(".")) {
            return new ActionResult(false, false, "Envie um nome valido para a protecao.");
        }

        String key = normalizeKey(cleanName);
        // Duplicates are judged on the normalized key. "Spawn" is refused when "spawn" exists.
        if (areas.containsKey(key)) {
            return new ActionResult(false, false, "Ja existe uma protecao com esse nome.");
        }

        Location first = firstSelections.get(playerId);
        Location second = secondSelections.get(playerId);
        // An incomplete pair cannot become complete by naming. The player's whole selection state
        // is dropped so they must start over.
        if (first == null || second == null) {
            pendingSelections.remove(playerId);
            firstSelections.remove(playerId);
            secondSelections.remove(playerId);
            return new ActionResult(false, false, "A selecao pendente nao esta completa.");
        }

        // This failure keeps the selection and pending state. The player can re-mark a corner and
        // send the name again.
        if (!first.getWorld().getName().equalsIgnoreCase(second.getWorld().getName())) {
            return new ActionResult(false, false, "Posicoes precisam estar no mesmo mundo.");
        }

        ProtectedArea area = ProtectedArea.create(cleanName, first, second);
        if (area == null) {
            return new ActionResult(false, false, "Nao foi possivel criar a protecao.");
        }

        areas.put(key, area);
        pendingSelections.remove(playerId);
        firstSelections.remove(playerId);
        secondSelections.remove(playerId);
        saveConfig();
        return new ActionResult(true, true, "Protecao '" + cleanName + "' salva com sucesso.");
    }

    public synchronized boolean hasPendingSelection(UUID playerId) {
        return playerId != null && pendingSelections.contains(playerId);
    }

    public synchronized void clearSelection(UUID playerId) {
        if (playerId == null) {
            return;
        }
        pendingSelections.remove(playerId);
        firstSelections.remove(playerId);
        secondSelections.remove(playerId);
    }

    /**
     * Returns true both when the value changed and when it already matched. In the second case it
     * does not write the file. It returns false only for an unknown area or a null flag.
     */
    public synchronized boolean setFlag(String name, ProtectionFlag flag, boolean enabled) {
        ProtectedArea area = getArea(name);
        if (area == null || flag == null) {
            return false;
        }

        if (area.isFlagEnabled(flag) == enabled) {
            return true;
        }

        area.setFlagEnabled(flag, enabled);
        saveConfig();
        return true;
    }

    /**
     * A null or blank message makes the setter fall back to the default text and leaves ENTRY
     * unchanged. A non-blank message also switches ENTRY on. The file is saved in both cases.
     */
    public synchronized boolean setEntryMessage(String name, String message) {
        ProtectedArea area = getArea(name);
        if (area == null) {
            return false;
        }

        area.setEntryMessage(message);
        if (message != null && !message.trim().isBlank()) {
            area.setFlagEnabled(ProtectionFlag.ENTRY, true);
        }

        saveConfig();
        return true;
    }

    /**
     * Replaces every event setting except the kit contents. The kit command is normalized by its
     * setter, so "/Kit Start" is stored as "kit". A null or empty command list restores the
     * defaults.
     */
    public synchronized boolean updateSettings(String name, boolean separateInventory, boolean kitEnabled, String kitCommand,
                                               boolean blockContainers, boolean blockEnderChest, boolean blockCommands,
                                               List<String> blockedCommands) {
        ProtectedArea area = getArea(name);
        if (area == null) {
            return false;
        }

        area.setSeparateInventory(separateInventory);
        area.setKitEnabled(kitEnabled);
        area.setKitCommand(kitCommand);
        area.setBlockContainers(blockContainers);
        area.setBlockEnderChest(blockEnderChest);
        area.setBlockCommands(blockCommands);
        area.setBlockedCommands(blockedCommands == null || blockedCommands.isEmpty() ? DEFAULT_BLOCKED_COMMANDS : blockedCommands);
        saveConfig();
        return true;
    }

    /**
     * Stores the inventory both as a slot-ordered snapshot and as a flat list of non-air stacks.
     * It returns the number of stacks, not the total item count, or -1 for an unknown area or null
     * inventory.
     */
    public synchronized int captureKit(String name, PlayerInventory inventory) {
        ProtectedArea area = getArea(name);
        if (area == null || inventory == null) {
            return -1;
        }

        InventorySnapshot snapshot = captureSnapshot(inventory);
        List<ItemStack> items = collectItems(snapshot);
        area.setKitInventory(snapshot);
        area.setKitItems(items);
        saveConfig();
        return items.size();
    }

    /**
     * Order is storage, then armor, then offhand, skipping null and air. Each stack is cloned so
     * the result cannot alter the snapshot.
     */
    private List<ItemStack> collectItems(InventorySnapshot snapshot) {
        List<ItemStack> items = new ArrayList<>();
        if (snapshot == null) {
            return items;
        }
        for (ItemStack item : snapshot.storageContents) {
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
            }
        }
        for (ItemStack item : snapshot.armorContents) {
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
            }
        }
        if (snapshot.offhandItem != null && !snapshot.offhandItem.getType().isAir()) {
            items.add(snapshot.offhandItem.clone());
        }
        return items;
    }

    /**
     * Clearing both forms makes giveKit report that no kit is configured.
     */
    public synchronized boolean clearKit(String name) {
        ProtectedArea area = getArea(name);
        if (area == null) {
            return false;
        }
        area.setKitItems(Collections.emptyList());
        area.setKitInventory(null);
        saveConfig();
        return true;
    }

    /**
     * Returns true when this method dealt with the command: either it gave the kit, or it refused
     * a blocked command and told the player. The kit check comes first, so the kit command works
     * even when its label is on the blocked list and even for bypassing players.
     */
    public synchronized boolean handleCommand(Player player, String message) {
        if (!enabled || player == null || message == null || message.isBlank()) {
            return false;
        }

        // Only the label counts: "/Home bed" becomes "home". Arguments never affect matching.
        String command = normalizeInput(message);
        if (command.isBlank()) {
            return false;
        }

        ProtectedArea area = getAreaAt(player.getLocation());
        if (area == null) {
            return false;
        }

        // The stored command is already normalized by its setter. Normalizing again only matters
        // for a value that came in another way.
        String kitCommand = normalizeCommand(area.getKitCommand());
        if (area.isKitEnabled() && !kitCommand.isBlank() && command.equalsIgnoreCase(kitCommand)) {
            giveKit(player, area);
            return true;
        }

        // Operators, holders of kingdoms.admin and the area's allowed players are never blocked.
        if (area.isBlockCommands() && !isBypassing(player, area)) {
            if (isBlockedCommand(area, command)) {
                player.sendMessage(ChatColor.RED + "Comando bloqueado dentro desta area.");
                return true;
            }
        }

        return false;
    }

    /**
     * The same kit-command match as handleCommand, but without giving the kit and without looking
     * at the blocked list.
     */
    public synchronized boolean isKitCommand(Player player, String message) {
        if (!enabled || player == null || message == null || message.isBlank()) {
            return false;
        }

        ProtectedArea area = getAreaAt(player.getLocation());
        if (area == null || !area.isKitEnabled()) {
            return false;
        }

        String command = normalizeCommand(area.getKitCommand());
        return !command.isBlank() && normalizeCommand(message).equalsIgnoreCase(command);
    }

    /**
     * Decides whether opening a container at a location is refused. An ender chest is refused when
     * either blockEnderChest or blockContainers is on. Any other container is refused only by
     * blockContainers. Bypassing players and locations outside every area are never refused.
     */
    public synchronized boolean isBlockedAt(Player player, Location location, boolean enderchest) {
        if (!enabled || player == null || location == null) {
            return false;
        }

        ProtectedArea area = getAreaAt(location);
        if (area == null || isBypassing(player, area)) {
            return false;
        }

        return enderchest ? (area.isBlockEnderChest() || area.isBlockContainers()) : area.isBlockContainers();
    }

    /**
     * A small state machine keyed on the player's session. With no session and no target area
     * nothing happens; with no session and a target the player enters. A session already in the
     * target does nothing, a move to no target ends the session and keeps the area inventory, and
     * a move between two areas switches. The area considered is the smallest one containing the
     * location.
     */
    public synchronized void switchAreaInventory(Player player, Location location) {
        if (!enabled || player == null || location == null) {
            return;
        }

        // While the auth manager masks this player's inventory, swapping would act on the mask, so
        // nothing is done.
        if (plugin.getAuthManager() != null && plugin.getAuthManager().isInventoryMasked(player.getUniqueId())) {
            return;
        }

        ProtectedArea area = getAreaAt(location);
        // Empty key means the player is outside any area with a separate inventory
        String targetKey = area == null || !area.isSeparateInventory() ? "" : normalizeKey(area.name);
        PlayerSession session = playerSessions.get(player.getUniqueId());
        if (session == null) {
            if (targetKey.isBlank()) {
                return;
            }
            enterArea(player, targetKey);
            return;
        }

        // Both sides are normalized keys, so a plain equals comparison is enough.
        if (session.areaName.equals(targetKey)) {
            return;
        }

        if (targetKey.isBlank()) {
            endSession(player, session, false);
            return;
        }

        switchInventory(player, session, targetKey);
    }

    /**
     * enterArea writes the normal inventory under restoreInventories and endSession deletes it. An
     * entry found here means a session began without endSession running for it. The snapshot is
     * applied, then removed and the file saved, so it is restored only once.
     */
    public synchronized void restoreStoredInventory(Player player) {
        if (player == null || config == null) {
            return;
        }

        String path = "restoreInventories." + player.getUniqueId();
        InventorySnapshot snapshot = loadSnapshot(path);
        if (snapshot == null) {
            return;
        }

        applySnapshot(player, snapshot);
        config.set(path, null);
        saveConfig();
        player.sendMessage(ChatColor.GRAY + "Inventario normal restaurado de sessao anterior.");
    }

    /**
     * Ends any session with deleteAreaData set. The normal inventory comes back and the stored
     * area inventory for that area is discarded.
     */
    public synchronized void restoreInventory(Player player) {
        if (player == null) {
            return;
        }

        PlayerSession session = playerSessions.get(player.getUniqueId());
        if (session != null) {
            endSession(player, session, true);
        }
    }

    public synchronized boolean hasSession(UUID playerId) {
        return playerId != null && playerSessions.containsKey(playerId);
    }

    /**
     * Every online player with a session gets the normal inventory back and loses the stored area
     * inventory. The final save then persists areas and the cleared restore entries.
     */
    public synchronized void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            restoreInventory(player);
        }
        saveConfig();
    }

    public synchronized boolean isFlagSet(String name, ProtectionFlag flag) {
        ProtectedArea area = getArea(name);
        return area != null && flag != null && area.isFlagEnabled(flag);
    }

    /**
     * Set.add returns false for a player who is already allowed. The file is written only when the
     * set actually changed.
     */
    public synchronized boolean addAllowedPlayer(String name, UUID target) {
        ProtectedArea area = getArea(name);
        if (area == null || target == null) {
            return false;
        }

        boolean added = area.allowedPlayers.add(target);
        if (added) {
            saveConfig();
        }
        return added;
    }

    public synchronized boolean removeAllowedPlayer(String name, UUID target) {
        ProtectedArea area = getArea(name);
        if (area == null || target == null) {
            return false;
        }

        boolean removed = area.allowedPlayers.remove(target);
        if (removed) {
            saveConfig();
        }
        return removed;
    }

    /**
     * Only the area entry is removed. Sessions naming this area and stored areaInventories for it
     * are left as they are.
     */
    public synchronized boolean deleteArea(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }

        ProtectedArea removed = areas.remove(normalizeKey(name));
        if (removed == null) {
            return false;
        }

        saveConfig();
        return true;
    }

    /**
     * Players with no known name are listed by their UUID string. The list is sorted ignoring
     * case.
     */
    public synchronized List<String> getAllowedPlayerNames(String name) {
        ProtectedArea area = getArea(name);
        if (area == null) {
            return Collections.emptyList();
        }

        List<String> names = new ArrayList<>();
        for (UUID uuid : area.allowedPlayers) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String resolved = offline == null ? null : offline.getName();
            names.add(resolved == null || resolved.isBlank() ? uuid.toString() : resolved);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Overlapping areas resolve to the smallest by block volume. For example, a 10x10x10 room
     * (1000) inside a 100x50x100 lobby (500000) wins for points inside the room. On equal volumes
     * the first one found in the HashMap iteration stays, and that order is not defined.
     */
    public synchronized ProtectedArea getAreaAt(Location location) {
        if (!enabled) {
            return null;
        }

        // The smallest area containing the location wins
        ProtectedArea best = null;
        for (ProtectedArea area : areas.values()) {
            if (!area.contains(location)) {
                continue;
            }

            if (best == null || area.getVolume() < best.getVolume()) {
                best = area;
            }
        }
        return best;
    }

    /**
     * Returns the area whose flag stops this player here, or null. A null player is never
     * bypassing, so the area is returned whenever the flag is on.
     */
    public synchronized ProtectedArea getBlockingArea(Player player, Location location, ProtectionFlag flag) {
        if (!enabled) {
            return null;
        }

        ProtectedArea area = getAreaAt(location);
        if (area == null || flag == null) {
            return null;
        }

        if (!area.isFlagEnabled(flag)) {
            return null;
        }

        return isBypassing(player, area) ? null : area;
    }

    /**
     * Explosions have no player, so there is no bypass check. Only the flag of the smallest
     * containing area matters.
     */
    public synchronized boolean isExplosionBlocked(Location location) {
        if (!enabled) {
            return false;
        }

        ProtectedArea area = getAreaAt(location);
        if (area == null || !area.isFlagEnabled(ProtectionFlag.EXPLOSIONS)) {
            return false;
        }

        return true;
    }

    /**
     * The OP and permission check comes before the area's allowed list. Either grants bypass for
     * every area.
     */
    public boolean isBypassing(Player player, ProtectedArea area) {
        if (player == null || area == null) {
            return false;
        }

        if (player.isOp() || player.hasPermission("kingdoms.admin")) {
            return true;
        }
        return area.allowedPlayers.contains(player.getUniqueId());
    }

    /**
     * With a snapshot, storage stacks are merged or placed wherever they fit, armor goes to
     * matching armor slots and the offhand to the offhand. Without one, the flat list goes into
     * storage. The reported count is the number of stacks placed at least in part, not the number
     * of items.
     */
    private void giveKit(Player player, ProtectedArea area) {
        if (player == null || area == null) {
            return;
        }

        InventorySnapshot snapshot = area.getKitInventory();
        // When a snapshot exists, the list is built only to test whether the kit has anything in
        // it.
        List<ItemStack> items = snapshot == null ? area.getKitItems() : collectItems(snapshot);
        if (items.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "Kit desta area ainda nao foi configurado.");
            return;
        }

        int added = 0;
        if (snapshot != null) {
            for (ItemStack item : snapshot.storageContents) {
                added += giveToStorage(player, item);
            }
            added += giveArmor(player, snapshot.armorContents);
            added += giveOffhand(player, snapshot.offhandItem);
        } else {
            for (ItemStack item : items) {
                added += giveToStorage(player, item);
            }
        }
        player.updateInventory();
        player.sendMessage(ChatColor.GREEN + "Kit da area entregue (" + added + " item(ns)).");
    }

    /**
     * For each armor index: an empty slot is filled and counted. A slot holding a different item
     * sends the kit piece to storage. A slot already holding a similar piece is skipped and not
     * counted. Missing slots are padded to four when written back.
     */
    private int giveArmor(Player player, ItemStack[] armor) {
        if (player == null || armor == null) {
            return 0;
        }

        int entries = 0;
        PlayerInventory inventory = player.getInventory();
        ItemStack[] current = copyItems(inventory.getArmorContents());
        int length = Math.min(armor.length, current.length);
        for (int i = 0; i < length; i++) {
            ItemStack item = armor[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }

            if (current[i] == null || current[i].getType().isAir()) {
                current[i] = item.clone();
                entries++;
            } else if (!current[i].isSimilar(item)) {
                entries += giveToStorage(player, item);
            }
        }

        inventory.setArmorContents(resizeItems(current, 4));
        return entries;
    }

    /**
     * Returns 1 when the item went anywhere, 0 otherwise. A similar offhand stack is topped up
     * only to its limit. For example, 60 arrows with a limit of 64 plus a kit stack of 16 gives
     * 64, and the other 12 are not placed anywhere. A full or different offhand sends the item to
     * storage.
     */
    private int giveOffhand(Player player, ItemStack item) {
        if (player == null || item == null || item.getType().isAir()) {
            return 0;
        }

        PlayerInventory inventory = player.getInventory();
        ItemStack current = inventory.getItemInOffHand();
        if (current == null || current.getType().isAir()) {
            inventory.setItemInOffHand(item.clone());
            return 1;
        }

        if (current.isSimilar(item)) {
            int free = Math.max(0, Math.min(current.getMaxStackSize(), item.getMaxStackSize()) - current.getAmount());
            if (free > 0) {
                current.setAmount(current.getAmount() + Math.min(free, item.getAmount()));
                inventory.setItemInOffHand(current);
                return 1;
            }
        }

        return giveToStorage(player, item);
    }

    /**
     * Two passes over a copy of the storage array, written back at the end. First it merges into
     * similar stacks up to the smaller stack limit, then it fills empty slots in chunks of at most
     * the max stack size. For example, 100 cobblestone with one slot of 40 tops that slot to 64,
     * then fills empty slots with 64 and 12. Anything left when storage is full is not placed. It
     * returns 1 if any amount was placed.
     */
    private int giveToStorage(Player player, ItemStack item) {
        if (player == null || item == null || item.getType().isAir()) {
            return 0;
        }

        ItemStack remaining = item.clone();
        PlayerInventory inventory = player.getInventory();
        ItemStack[] storage = inventory.getStorageContents();

        for (ItemStack slot : storage) {
            if (remaining.getAmount() <= 0) {
                break;
            }

            if (slot == null || slot.getType().isAir() || !slot.isSimilar(remaining)) {
                continue;
            }

            int free = Math.max(0, Math.min(slot.getMaxStackSize(), remaining.getMaxStackSize()) - slot.getAmount());
            if (free <= 0) {
                continue;
            }

            int amount = Math.min(free, remaining.getAmount());
            slot.setAmount(slot.getAmount() + amount);
            remaining.setAmount(remaining.getAmount() - amount);
        }

        for (int i = 0; i < storage.length && remaining.getAmount() > 0; i++) {
            if (storage[i] == null || storage[i].getType().isAir()) {
                int amount = Math.min(remaining.getMaxStackSize(), remaining.getAmount());
                ItemStack added = remaining.clone();
                added.setAmount(amount);
                storage[i] = added;
                remaining.setAmount(remaining.getAmount() - amount);
            }
        }

        inventory.setStorageContents(storage);
        return remaining.getAmount() < item.getAmount() ? 1 : 0;
    }

    /**
     * Matches only the normalized label against each normalized entry, ignoring case. "/warp shop"
     * is blocked by an entry "Warp".
     */
    private boolean isBlockedCommand(ProtectedArea area, String normalizedCommand) {
        if (area == null || normalizedCommand == null || normalizedCommand.isBlank()) {
            return false;
        }

        String command = normalizeCommand(normalizedCommand);
        for (String blocked : area.getBlockedCommands()) {
            if (command.equalsIgnoreCase(normalizeCommand(blocked))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The normal inventory is recorded in the session and in the config before the inventory is
     * replaced. The save at the end therefore persists it for restoreStoredInventory. The area
     * inventory is this player's earlier one for this area, or an empty inventory on a first
     * visit.
     */
    private void enterArea(Player player, String areaName) {
        InventorySnapshot normal = captureInventory(player);
        playerSessions.put(player.getUniqueId(), new PlayerSession(areaName, normal));
        storeSnapshot("restoreInventories." + player.getUniqueId(), normal);

        InventorySnapshot areaInventory = loadSnapshot("areaInventories." + areaName + "." + player.getUniqueId());
        applySnapshot(player, areaInventory == null ? emptySnapshot(player) : areaInventory);
        saveConfig();
        player.sendMessage(ChatColor.GRAY + "Inventario da area carregado.");
    }

    /**
     * Saves the current contents as the old area's inventory, then loads the target area's
     * inventory. The new session keeps the original normal snapshot, so leaving later still
     * restores what the player had before the first entry.
     */
    private void switchInventory(Player player, PlayerSession session, String targetArea) {
        storeSnapshot("areaInventories." + session.areaName + "." + player.getUniqueId(), captureInventory(player));
        playerSessions.put(player.getUniqueId(), new PlayerSession(targetArea, session.inventory));
        InventorySnapshot next = loadSnapshot("areaInventories." + targetArea + "." + player.getUniqueId());
        applySnapshot(player, next == null ? emptySnapshot(player) : next);
        saveConfig();
        player.sendMessage(ChatColor.GRAY + "Inventario da area trocado.");
    }

    /**
     * deleteAreaData true discards the area inventory, as restoreInventory and shutdown do. False
     * keeps it for the next visit, as walking out does. The restore entry is removed once the
     * normal inventory is back.
     */
    private void endSession(Player player, PlayerSession session, boolean deleteAreaData) {
        playerSessions.remove(player.getUniqueId());
        String areaInventoryPath = "areaInventories." + session.areaName + "." + player.getUniqueId();
        if (deleteAreaData) {
            config.set(areaInventoryPath, null);
        } else {
            storeSnapshot(areaInventoryPath, captureInventory(player));
        }
        applySnapshot(player, session.inventory);
        config.set("restoreInventories." + player.getUniqueId(), null);
        saveConfig();
        player.sendMessage(ChatColor.GRAY + "Inventario normal restaurado.");
    }

    private InventorySnapshot captureInventory(Player player) {
        if (player == null) {
            return null;
        }
        return captureSnapshot(player.getInventory());
    }

    /**
     * Every stack is cloned, so later changes to the live inventory do not alter the snapshot.
     */
    private InventorySnapshot captureSnapshot(PlayerInventory inventory) {
        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.storageContents = copyItems(inventory.getStorageContents());
        snapshot.armorContents = copyItems(inventory.getArmorContents());
        snapshot.offhandItem = copyItem(inventory.getItemInOffHand());
        snapshot.heldSlot = inventory.getHeldItemSlot();
        return snapshot;
    }

    /**
     * Static so ProtectedArea can use it to give its kit snapshot value semantics in both getter
     * and setter.
     */
    private static InventorySnapshot copySnapshot(InventorySnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }

        InventorySnapshot copy = new InventorySnapshot();
        copy.storageContents = copyItems(snapshot.storageContents);
        copy.armorContents = copyItems(snapshot.armorContents);
        copy.offhandItem = copyItem(snapshot.offhandItem);
        copy.heldSlot = snapshot.heldSlot;
        return copy;
    }

    /**
     * Storage is sized to this player's inventory, with four armor slots. All slots are empty and
     * slot 0 is held.
     */
    private InventorySnapshot emptySnapshot(Player player) {
        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.storageContents = new ItemStack[player.getInventory().getStorageContents().length];
        snapshot.armorContents = new ItemStack[4];
        snapshot.offhandItem = null;
        snapshot.heldSlot = 0;
        return snapshot;
    }

    /**
     * Snapshots are resized to the inventory's actual sizes. Extra entries are dropped and missing
     * ones become empty. The held slot is clamped to the hotbar range, so 12 becomes 8 and -1
     * becomes 0.
     */
    private void applySnapshot(Player player, InventorySnapshot snapshot) {
        if (player == null || snapshot == null) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        int storageSize = inventory.getStorageContents().length;
        inventory.setStorageContents(resizeItems(snapshot.storageContents, storageSize));
        inventory.setArmorContents(resizeItems(snapshot.armorContents, 4));
        inventory.setItemInOffHand(copyItem(snapshot.offhandItem));
        inventory.setHeldItemSlot(Math.max(0, Math.min(8, snapshot.heldSlot)));
        player.updateInventory();
    }

    /**
     * A null source becomes an empty array, never null. Each element is cloned or left null.
     */
    private static ItemStack[] copyItems(ItemStack[] source) {
        if (source == null) {
            return new ItemStack[0];
        }

        ItemStack[] copy = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = copyItem(source[i]);
        }
        return copy;
    }

    /**
     * Always returns a new array of exactly the requested size, clamped at 0. Entries beyond the
     * source length stay null.
     */
    private ItemStack[] resizeItems(ItemStack[] source, int size) {
        ItemStack[] copy = new ItemStack[Math.max(0, size)];
        if (source == null) {
            return copy;
        }

        for (int i = 0; i < Math.min(source.length, copy.length); i++) {
            copy[i] = copyItem(source[i]);
        }
        return copy;
    }

    /**
     * Returns null when the path is not a section, which callers treat as "nothing stored".
     * Storage and armor keep their list positions, and non-item entries become empty slots.
     */
    private InventorySnapshot loadSnapshot(String path) {
        if (path == null || path.isBlank() || config == null || !config.isConfigurationSection(path)) {
            return null;
        }

        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.storageContents = loadItems(path + ".storage");
        snapshot.armorContents = loadItems(path + ".armor");
        snapshot.offhandItem = config.get(path + ".offhand") instanceof ItemStack item ? copyItem(item) : null;
        snapshot.heldSlot = config.getInt(path + ".heldSlot", 0);
        return snapshot;
    }

    /**
     * A null snapshot deletes the whole path. Otherwise the four parts are written as sub-keys
     * that loadSnapshot reads back.
     */
    private void storeSnapshot(String path, InventorySnapshot snapshot) {
        if (path == null || path.isBlank() || config == null) {
            return;
        }

        if (snapshot == null) {
            config.set(path, null);
            return;
        }

        config.set(path + ".storage", Arrays.asList(copyItems(snapshot.storageContents)));
        config.set(path + ".armor", Arrays.asList(copyItems(snapshot.armorContents)));
        config.set(path + ".offhand", copyItem(snapshot.offhandItem));
        config.set(path + ".heldSlot", snapshot.heldSlot);
    }

    /**
     * Keeps one array entry per list element, so slot indexes match the saved order.
     */
    private ItemStack[] loadItems(String path) {
        List<?> raw = config.getList(path, Collections.emptyList());
        ItemStack[] items = new ItemStack[raw.size()];
        for (int i = 0; i < raw.size(); i++) {
            items[i] = raw.get(i) instanceof ItemStack item ? copyItem(item) : null;
        }
        return items;
    }

    /**
     * Unlike loadItems, this compacts the list: non-items and air are dropped rather than kept as
     * gaps.
     */
    private List<ItemStack> loadItemList(String path) {
        List<?> raw = config.getList(path, Collections.emptyList());
        List<ItemStack> items = new ArrayList<>();
        for (Object entry : raw) {
            if (entry instanceof ItemStack item && !item.getType().isAir()) {
                items.add(copyItem(item));
            }
        }
        return items;
    }

    private static ItemStack copyItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Always returns a new mutable list with no null or air entries. An empty or null source gives
     * an empty list.
     */
    private static List<ItemStack> copyItemList(List<ItemStack> source) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }

        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : source) {
            if (item != null && !item.getType().isAir()) {
                copy.add(copyItem(item));
            }
        }
        return copy;
    }

    /**
     * Reduces a command line to its lower-case label. It trims, strips every leading slash and
     * keeps the text before the first space. For example, "  //Warp  Shop" becomes "warp". Null,
     * blank or slash-only input gives "".
     */
    public static String normalizeCommand(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        int space = normalized.indexOf(' ');
        if (space >= 0) {
            normalized = normalized.substring(0, space);
        }
        return normalized.trim();
    }

    /**
     * Normalizes each entry and drops blanks and duplicates, keeping first-seen order. For
     * example, ["/Home", "home x", ""] becomes ["home"].
     */
    private static List<String> normalizeCommands(List<String> input) {
        List<String> commands = new ArrayList<>();
        if (input == null) {
            return commands;
        }

        for (String command : input) {
            String normalized = normalizeCommand(command);
            if (!normalized.isBlank() && !commands.contains(normalized)) {
                commands.add(normalized);
            }
        }
        return commands;
    }

    private String normalizeInput(String message) {
        return normalizeCommand(message);
    }

    /**
     * A blank name produces the create-mode tool, whose stored value is "". A name produces a tool
     * for that protection. The persistent tag is set in both cases, so isAreaTool accepts either.
     * If the item has no meta, a plain axe without the tag is returned.
     */
    public ItemStack createAreaTool(String areaName) {
        String value = areaName == null ? "" : areaName.trim();
        ItemStack item = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (value.isBlank()) {
            meta.setDisplayName(translate("protection.axe.name", ChatColor.GOLD + "Protection Axe"));
            meta.setLore(List.of(
                    translate("protection.axe.lore_1", ChatColor.GRAY + "Left click block: Position 1"),
                    translate("protection.axe.lore_2", ChatColor.GRAY + "Right click block: Position 2"),
                    translate("protection.axe.lore_3", ChatColor.GRAY + "Then send the name in chat"),
                    translate("protection.axe.lore_4", ChatColor.DARK_GRAY + "Mode: create new protection")
            ));
        } else {
            meta.setDisplayName(translate("protection.axe.named", "&6Protection Axe: &e{name}", "name", value));
            meta.setLore(List.of(
                    translate("protection.axe.lore_1", ChatColor.GRAY + "Left click block: Position 1"),
                    translate("protection.axe.lore_2", ChatColor.GRAY + "Right click block: Position 2"),
                    translate("protection.axe.named_lore", "&8Protection: {name}", "name", value)
            ));
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.getPersistentDataContainer().set(areaToolKey, PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Only the material and the presence of the tag are checked. The stored value can be empty.
     */
    public boolean isAreaTool(ItemStack item) {
        if (item == null || item.getType() != Material.GOLDEN_AXE) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        return meta.getPersistentDataContainer().has(areaToolKey, PersistentDataType.STRING);
    }

    /**
     * Returns "" both for items that are not the tool and for the create-mode tool. A caller
     * cannot tell these apart by this value alone.
     */
    public String getAreaToolName(ItemStack item) {
        if (!isAreaTool(item)) {
            return "";
        }
        ItemMeta meta = item.getItemMeta();
        String stored = meta == null ? "" : meta.getPersistentDataContainer().get(areaToolKey, PersistentDataType.STRING);
        return stored == null ? "" : stored.trim();
    }

    /**
     * A null or blank result from plugin.tr, or one equal to the key, counts as untranslated, and
     * the fallback is used. The fallback's placeholders are then filled from name/value pairs, so
     * ("name", "Spawn") turns "{name}" into "Spawn". An odd trailing element is ignored. '&'
     * colour codes are translated either way.
     */
    private String translate(String key, String fallback, String... replacements) {
        String value = plugin.tr(key, replacements);
        if (value == null || value.isBlank() || value.equals(key)) {
            value = fallback;
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                value = value.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    /**
     * Position 1 reads the first map and any other number reads the second. The copy stops callers
     * from changing the stored mark.
     */
    private Location getPosition(UUID playerId, String key, int position) {
        Map<UUID, Map<String, Location>> storage = position == 1 ? firstAreaPositions : secondAreaPositions;
        Map<String, Location> data = storage.get(playerId);
        if (data == null) {
            return null;
        }

        Location location = data.get(key);
        return location == null ? null : copyLocation(location);
    }

    /**
     * Removes the name from both maps. The per-player inner maps stay even when empty.
     */
    private void removePosition(UUID playerId, String key) {
        Map<String, Location> data = firstAreaPositions.get(playerId);
        if (data != null) {
            data.remove(key);
        }

        data = secondAreaPositions.get(playerId);
        if (data != null) {
            data.remove(key);
        }
    }

    /**
     * Deletes and rewrites the whole areas section from the in-memory map, under each area's
     * original-case name. restoreInventories and areaInventories are not touched here. A failed
     * write is only logged, and the in-memory state stays as it is.
     */
    private void saveConfig() {
        config.set("areas", null);
        for (ProtectedArea area : areas.values()) {
            String base = "areas." + area.name;
            // Only the first corner's world is written. create puts both corners in the same
            // world.
            config.set(base + ".world", area.firstCorner.getWorld().getName());
            config.set(base + ".x1", area.firstCorner.getX());
            config.set(base + ".y1", area.firstCorner.getY());
            config.set(base + ".z1", area.firstCorner.getZ());
            config.set(base + ".x2", area.secondCorner.getX());
            config.set(base + ".y2", area.secondCorner.getY());
            config.set(base + ".z2", area.secondCorner.getZ());

            List<String> allowed = new ArrayList<>();
            for (UUID uuid : area.allowedPlayers) {
                allowed.add(uuid.toString());
            }
            config.set(base + ".allowed", allowed);

            for (ProtectionFlag flag : ProtectionFlag.values()) {
                config.set(base + ".flags." + flag.id(), area.isFlagEnabled(flag));
            }
            config.set(base + ".entryMessage", area.getEntryMessage());
            config.set(base + ".event.separateInventory", area.isSeparateInventory());
            config.set(base + ".event.kit.enabled", area.isKitEnabled());
            config.set(base + ".event.kit.command", area.getKitCommand());
            config.set(base + ".event.kit.items", area.getKitItems());
            storeSnapshot(base + ".event.kit.inventory", area.getKitInventory());
            config.set(base + ".event.blockContainers", area.isBlockContainers());
            config.set(base + ".event.blockEnderChest", area.isBlockEnderChest());
            config.set(base + ".event.blockCommands", area.isBlockCommands());
            config.set(base + ".event.blockedCommands", area.getBlockedCommands());
        }

        try {
            config.save(configFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Falha ao salvar protections.yml: " + ex.getMessage());
        }
    }

    /**
     * Both setting and lookup use this form. Area names that differ only in case or surrounding
     * spaces are the same area.
     */
    private String normalizeKey(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Unlike the block-snapped markers, the copy keeps yaw and pitch, though for markers these are
     * zero.
     */
    private Location copyLocation(Location location) {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Each id is the YAML key under flags. defaultBlocked is the value a new area starts with and
     * the value used when a flag is missing from the file. ENTRY and MONSTERS start off, and the
     * rest start on.
     */
    public enum ProtectionFlag {
        BREAK("break", "Bloquear quebrar blocos", true),
        PLACE("place", "Bloquear colocar blocos", true),
        INTERACT("interact", "Bloquear interacoes", true),
        BUCKETS("buckets", "Bloquear baldes", true),
        ENTRY("entry", "Mensagem de entrada", false),
        MONSTERS("monsters", "Bloquear monstros", false),
        PVP("pvp", "Bloquear PvP", true),
        ENTITY_DAMAGE("entity_damage", "Bloquear dano em entidades", true),
        EXPLOSIONS("explosions", "Bloquear explosoes", true);

        private final String id;
        private final String label;
        private final boolean defaultBlocked;

        ProtectionFlag(String id, String label, boolean defaultBlocked) {
            this.id = id;
            this.label = label;
            this.defaultBlocked = defaultBlocked;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public boolean defaultBlocked() {
            return defaultBlocked;
        }

        /**
         * Trims and lower-cases the input, then accepts the English id or one of the listed
         * aliases. Anything else, including null or blank, returns null.
         */
        public static ProtectionFlag parse(String value) {
            if (value == null || value.isBlank()) {
                return null;
            }

            switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "break":
                case "quebrar":
                case "quebra":
                    return BREAK;
                case "place":
                case "colocar":
                case "coloca":
                    return PLACE;
                case "interact":
                case "interagir":
                case "interacoes":
                case "interacao":
                    return INTERACT;
                case "bucket":
                case "buckets":
                case "balde":
                case "baldes":
                    return BUCKETS;
                case "entry":
                case "entrada":
                case "mensagem_entrada":
                case "mensagementrada":
                    return ENTRY;
                case "monster":
                case "monsters":
                case "monstro":
                case "monstros":
                case "mob":
                case "mobs":
                    return MONSTERS;
                case "pvp":
                    return PVP;
                case "entity_damage":
                case "entitydamage":
                case "entidade":
                case "entidades":
                case "danoentidade":
                case "dano_entidade":
                    return ENTITY_DAMAGE;
                case "explosion":
                case "explosions":
                case "explosao":
                case "explosoes":
                    return EXPLOSIONS;
                default:
                    return null;
            }
        }
    }

    /**
     * success says the request was accepted. completed says the whole operation finished, meaning
     * an area was saved or a selection is ready to name. Marking a first corner yields
     * success=true, completed=false. Every failure has both false.
     */
    public static final class ActionResult {
        public final boolean success;
        public final boolean completed;
        public final String message;

        public ActionResult(boolean success, boolean completed, String message) {
            this.success = success;
            this.completed = completed;
            this.message = message;
        }
    }

    /**
     * Corners are stored as min and max after create, which contains and getVolume rely on.
     * allowedPlayers is a public mutable set. The manager writes changes to it to disk, and direct
     * changes are written on the next save.
     */
    public static final class ProtectedArea {
        public final String name;
        public final Location firstCorner;
        public final Location secondCorner;
        public final Set<UUID> allowedPlayers = new HashSet<>();
        /**
         * Filled with every flag's default in the constructor, so each flag has a value from the
         * start.
         */
        private final EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        private String entryMessage = "&aVoc\u00ea entrou em uma &bZona Segura&a.";
        private boolean separateInventory = false;
        private boolean kitEnabled = false;
        private String kitCommand = "";
        private boolean blockContainers = false;
        private boolean blockEnderChest = false;
        private boolean blockCommands = false;
        private List<String> blockedCommands = new ArrayList<>();
        private List<ItemStack> kitItems = new ArrayList<>();
        private InventorySnapshot kitInventory;

        private ProtectedArea(String name, Location firstCorner, Location secondCorner) {
            this.name = name;
            this.firstCorner = firstCorner;
            this.secondCorner = secondCorner;
            for (ProtectionFlag flag : ProtectionFlag.values()) {
                this.flags.put(flag, flag.defaultBlocked());
            }
        }

        /**
         * Returns null for a blank name, a missing corner or mismatched worlds. Otherwise it
         * orders the block coordinates into min and max corners. For example, (5, 70, -2) and (-3,
         * 60, 8) become min (-3, 60, -2) and max (5, 70, 8).
         */
        public static ProtectedArea create(String name, Location first, Location second) {
            if (name == null || name.isBlank() || first == null || second == null) {
                return null;
            }

            if (first.getWorld() == null || second.getWorld() == null || !first.getWorld().getName().equalsIgnoreCase(second.getWorld().getName())) {
                return null;
            }

            double minX = Math.min(first.getBlockX(), second.getBlockX());
            double minY = Math.min(first.getBlockY(), second.getBlockY());
            double minZ = Math.min(first.getBlockZ(), second.getBlockZ());
            double maxX = Math.max(first.getBlockX(), second.getBlockX());
            double maxY = Math.max(first.getBlockY(), second.getBlockY());
            double maxZ = Math.max(first.getBlockZ(), second.getBlockZ());

            Location min = new Location(first.getWorld(), minX, minY, minZ);
            Location max = new Location(first.getWorld(), maxX, maxY, maxZ);
            return new ProtectedArea(name, min, max);
        }

        /**
         * Bounds are inclusive on every axis and compared on block coordinates. Worlds match by
         * name, ignoring case.
         */
        public boolean contains(Location location) {
            if (location == null || location.getWorld() == null || firstCorner.getWorld() == null) {
                return false;
            }

            if (!location.getWorld().getName().equalsIgnoreCase(firstCorner.getWorld().getName())) {
                return false;
            }

            return location.getBlockX() >= firstCorner.getBlockX() && location.getBlockX() <= secondCorner.getBlockX()
                    && location.getBlockY() >= firstCorner.getBlockY() && location.getBlockY() <= secondCorner.getBlockY()
                    && location.getBlockZ() >= firstCorner.getBlockZ() && location.getBlockZ() <= secondCorner.getBlockZ();
        }

        /**
         * Counts blocks inclusively. Min (0, 60, 0) to max (9, 69, 9) gives 10 × 10 × 10 = 1000.
         * Doubles keep large areas from overflowing an int.
         */
        public double getVolume() {
            double sizeX = secondCorner.getBlockX() - firstCorner.getBlockX() + 1.0D;
            double sizeY = secondCorner.getBlockY() - firstCorner.getBlockY() + 1.0D;
            double sizeZ = secondCorner.getBlockZ() - firstCorner.getBlockZ() + 1.0D;
            return sizeX * sizeY * sizeZ;
        }

        public boolean isFlagEnabled(ProtectionFlag flag) {
            return flags.getOrDefault(flag, flag.defaultBlocked());
        }

        public void setFlagEnabled(ProtectionFlag flag, boolean enabled) {
            flags.put(flag, enabled);
        }

        /**
         * Never returns blank; an unset message reads as the default green Safe Zone text.
         */
        public String getEntryMessage() {
            return entryMessage == null || entryMessage.isBlank() ? "&aVoc\u00ea entrou em uma &bZona Segura&a." : entryMessage;
        }

        public void setEntryMessage(String entryMessage) {
            // Stored trimmed. Null or blank resets to the default text rather than clearing it.
            this.entryMessage = entryMessage == null || entryMessage.isBlank() ? "&aVoc\u00ea entrou em uma &bZona Segura&a." : entryMessage.trim();
        }

        public boolean isSeparateInventory() {
            return separateInventory;
        }

        public void setSeparateInventory(boolean separateInventory) {
            this.separateInventory = separateInventory;
        }

        public boolean isKitEnabled() {
            return kitEnabled;
        }

        public void setKitEnabled(boolean kitEnabled) {
            this.kitEnabled = kitEnabled;
        }

        public String getKitCommand() {
            return kitCommand == null ? "" : kitCommand;
        }

        public void setKitCommand(String kitCommand) {
            // Stored in normalized form, so handleCommand compares like with like.
            this.kitCommand = normalizeCommand(kitCommand);
        }

        public boolean isBlockContainers() {
            return blockContainers;
        }

        public void setBlockContainers(boolean blockContainers) {
            this.blockContainers = blockContainers;
        }

        public boolean isBlockEnderChest() {
            return blockEnderChest;
        }

        public void setBlockEnderChest(boolean blockEnderChest) {
            this.blockEnderChest = blockEnderChest;
        }

        public boolean isBlockCommands() {
            return blockCommands;
        }

        public void setBlockCommands(boolean blockCommands) {
            this.blockCommands = blockCommands;
        }

        /**
         * A read-only view. Changes go through setBlockedCommands, which normalizes them.
         */
        public List<String> getBlockedCommands() {
            return blockedCommands == null ? Collections.emptyList() : Collections.unmodifiableList(blockedCommands);
        }

        public void setBlockedCommands(List<String> blockedCommands) {
            this.blockedCommands = normalizeCommands(blockedCommands);
        }

        /**
         * Copies on the way out and on the way in, so neither the caller nor a config list shares
         * stacks with the area. The stored list has no air or null entries.
         */
        public List<ItemStack> getKitItems() {
            return copyItemList(kitItems);
        }

        public void setKitItems(List<ItemStack> kitItems) {
            this.kitItems = copyItemList(kitItems);
        }

        /**
         * Deep copies in both directions. Changing a returned snapshot does not change the area's
         * kit.
         */
        public InventorySnapshot getKitInventory() {
            return copySnapshot(kitInventory);
        }

        public void setKitInventory(InventorySnapshot kitInventory) {
            this.kitInventory = copySnapshot(kitInventory);
        }
    }

    /**
     * A copy of one inventory. Arrays start empty rather than null, so code that reads them can
     * loop without null checks. heldSlot is the hotbar index, clamped when applied.
     */
    private static final class InventorySnapshot {
        private ItemStack[] storageContents = new ItemStack[0];
        private ItemStack[] armorContents = new ItemStack[0];
        private ItemStack offhandItem;
        private int heldSlot;
    }

    /**
     * areaName is the normalized key of the area whose inventory the player currently holds.
     * inventory is the normal inventory captured on the first entry, carried unchanged across area
     * switches.
     */
    private static final class PlayerSession {
        private final String areaName;
        private final InventorySnapshot inventory;

        private PlayerSession(String areaName, InventorySnapshot inventory) {
            this.areaName = areaName;
            this.inventory = inventory;
        }
    }
}
