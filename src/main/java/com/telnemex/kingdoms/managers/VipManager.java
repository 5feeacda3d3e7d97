/*
 * Keeps the server's VIP ranks and each player's VIP state, storing rank definitions in vips.yml
 * and player records in players.yml inside the plugin data folder. The constructor loads ranks
 * first and players second, because stored player keys are resolved against the loaded ranks, and
 * then starts a repeating expiry sweep. Player state lives in four concurrent maps that mirror
 * paths in playersConfig; mutating methods update the map and the matching config path, then write
 * the whole file. Kits are held as VipKitItem lists, normalized whenever they are set, turned into
 * tagged ItemStacks and dropped at the player. The VipType methods map to and from the three
 * built-in keys.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.VipType;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class VipManager {

    /**
     * 20 ticks times 60 gives 1200 ticks, about one minute at the nominal 20 ticks per second. The
     * expiry sweep uses it as both its first delay and its period.
     */
    private static final long KIT_CHECK_INTERVAL_TICKS = 20L * 60L;
    /**
     * Written to config when a player has no VIP. normalizeKey also maps "nenhum", "remover" and
     * "off" to it, and resolveVipKey turns it into "". In the in-memory maps, "no VIP" is
     * therefore held as "".
     */
    private static final String NONE_VALUE = "none";
    /**
     * Parses '&' colour codes, including hex colours in the repeated-character &x form. The same
     * serializer builds Components for kit names and lore and turns an inventory item's Components
     * back into text in toKitItem, so captured kits round-trip through one format.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.builder()
        .character('&')
        .hexColors()
        .useUnusualXRepeatedCharacterHexFormat()
        .build();

    private final Main plugin;
    private final File playersFile;
    private final File vipsFile;
    private FileConfiguration playersConfig;
    private FileConfiguration vipsConfig;

    /**
     * A BYTE value of 1 under this key marks a stack as a kit item. setVipKitMarker sets it only
     * for kit items flagged keepOnDeath, isVipKitItem tests it, and removeKitItems deletes marked
     * stacks when a VIP ends.
     */
    private final NamespacedKey vipKitKey;

    /**
     * Rank definitions keyed by normalized key. Insertion order is kept, so saving, getVipKeys and
     * the name scan in resolveVipKey all follow file order, and the first name match wins. The
     * methods that change it are synchronized on the manager.
     */
    private final LinkedHashMap<String, VipEntry> vips = new LinkedHashMap<>();

    /**
     * Assigned VIP key per player, with "" meaning none. loadPlayers fills an entry for every UUID
     * section in players.yml, even when the stored key does not resolve.
     */
    private final ConcurrentHashMap<UUID, String> vipTypeByPlayer = new ConcurrentHashMap<>();
    /**
     * Expiry time in epoch milliseconds. Only positive values are stored; a missing entry means
     * the VIP is permanent.
     */
    private final ConcurrentHashMap<UUID, Long> vipExpireByPlayer = new ConcurrentHashMap<>();
    /**
     * Key of the VIP whose kit the player last received. hasUsedKit compares it with the current
     * VIP, so moving to another rank reopens the claim.
     */
    private final ConcurrentHashMap<UUID, String> kitGivenByPlayer = new ConcurrentHashMap<>();
    /**
     * VIP key to strip at the player's next join. applyForceExpireOnJoin consumes the entry
     * whether or not it applies.
     */
    private final ConcurrentHashMap<UUID, String> forceExpireByPlayer = new ConcurrentHashMap<>();

    /**
     * loadVips must run before loadPlayers. loadPlayers resolves every stored key through
     * resolveVipKey against the vips map, so with an empty map every player's VIP would load as
     * "".
     */
    public VipManager(Main plugin) {
        this.plugin = plugin;
        this.playersFile = new File(plugin.getDataFolder(), "players.yml");
        this.vipsFile = new File(plugin.getDataFolder(), "vips.yml");
        this.vipKitKey = new NamespacedKey(plugin, "vip_kit_item");
        loadVips();
        loadPlayers();
        scheduleExpiryCheck();
    }

    public Main getPlugin() {
        return plugin;
    }

    /**
     * Read-only view backed by the live map, so it reflects later creates and deletes.
     */
    public Collection<VipEntry> getAllVips() {
        return Collections.unmodifiableCollection(vips.values());
    }

    /**
     * Snapshot copy in insertion order. Later changes to the ranks do not affect it.
     */
    public List<String> getVipKeys() {
        return new ArrayList<>(vips.keySet());
    }

    /**
     * Accepts anything resolveVipKey understands: a key, a legacy VipType input, or whatever an
     * entry's matchesName accepts. Returns null for blank input, the none sentinel or no match.
     */
    public VipEntry findVip(String identifier) {
        String key = resolveVipKey(identifier);
        if (key.isBlank()) {
            return null;
        }
        return vips.get(key);
    }

    /**
     * Exact lookup by normalized key only; aliases and display names are not tried here. Returns
     * null for blank or sentinel input and for unknown keys.
     */
    public VipEntry getVipByKey(String key) {
        String normalized = normalizeKey(key);
        if (normalized.isBlank() || NONE_VALUE.equals(normalized)) {
            return null;
        }
        return vips.get(normalized);
    }

    /**
     * Returns null when the key is blank or a sentinel, already exists, or resolves to another
     * entry. New entries start with fortune level 3 and armor off, whereas the built-ins use level
     * 0. The file is saved before returning.
     */
    public synchronized VipEntry createVip(String key, String displayName) {
        String normalized = normalizeKey(key);
        if (normalized.isBlank() || NONE_VALUE.equals(normalized)) {
            return null;
        }
        // The second test rejects a key that resolveVipKey maps to an existing entry through
        // VipType.fromInput or an entry's matchesName. Without it, the new key could shadow
        // another rank's alias.
        if (vips.containsKey(normalized) || !resolveVipKey(normalized).isBlank()) {
            return null;
        }
        VipEntry entry = new VipEntry(normalized, displayName);
        entry.setFortuneLevel(3);
        entry.setArmor(false);
        vips.put(normalized, entry);
        saveVips();
        return entry;
    }

    /**
     * Built-in entries can be removed here, but the next loadVips registers them again. Player
     * records pointing at a deleted key are not rewritten; they read as "" because every read
     * re-resolves the stored key.
     */
    public synchronized boolean deleteVip(String key) {
        String normalized = normalizeKey(key);
        if (normalized.isBlank() || NONE_VALUE.equals(normalized)) {
            return false;
        }
        if (!vips.containsKey(normalized)) {
            return false;
        }
        vips.remove(normalized);
        saveVips();
        return true;
    }

    /**
     * Aliases pass through normalizeAliases, so any that clash with another rank are dropped
     * silently. A negative fortune level is stored as 0. The display name is stored exactly as
     * given.
     */
    public synchronized boolean updateVip(String key, String displayName, List<String> aliases, int fortuneLevel, boolean armor) {
        VipEntry entry = getVipByKey(key);
        if (entry == null) {
            return false;
        }
        entry.setDisplayName(displayName);
        entry.setAliases(normalizeAliases(entry.key(), aliases));
        entry.setFortuneLevel(Math.max(0, fortuneLevel));
        entry.setArmor(armor);
        saveVips();
        return true;
    }

    public synchronized boolean setVipDisplayName(String key, String displayName) {
        VipEntry entry = getVipByKey(key);
        if (entry == null) {
            return false;
        }
        entry.setDisplayName(displayName);
        saveVips();
        return true;
    }

    /**
     * A null or empty list clears the kit. The method returns false only when a non-empty list
     * normalizes to nothing; in that case the existing kit is left untouched.
     */
    public synchronized boolean setVipKit(String key, List<VipKitItem> items) {
        VipEntry entry = getVipByKey(key);
        if (entry == null) {
            return false;
        }
        List<VipKitItem> normalized = normalizeKit(items);
        // Example: a list holding only an item whose id matches no material normalizes to an empty
        // list, so the method returns false instead of wiping the kit.
        if (items != null && !items.isEmpty() && normalized.isEmpty()) {
            return false;
        }
        entry.setKitItems(normalized);
        saveVips();
        return true;
    }

    /**
     * Returns -1 for an unknown VIP, otherwise the number of items kept after normalization. A
     * null inventory clears the kit and returns 0. Empty and air slots are skipped by toKitItem.
     */
    public synchronized int setVipKitFromInventory(String key, Inventory inventory) {
        VipEntry entry = getVipByKey(key);
        if (entry == null) {
            return -1;
        }
        List<VipKitItem> items = new ArrayList<>();
        if (inventory != null) {
            for (ItemStack stack : inventory.getContents()) {
                VipKitItem item = toKitItem(stack);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        entry.setKitItems(normalizeKit(items));
        saveVips();
        return entry.getKitItems().size();
    }

    /**
     * True for any input whose normalized form is a sentinel word, for example "off" or "nenhum".
     */
    public boolean isNone(String key) {
        return NONE_VALUE.equals(normalizeKey(key));
    }

    /**
     * Resolution order: exact normalized key, then a legacy VipType mapped to its built-in key
     * (only if that entry still exists), then the first entry in map order whose matchesName
     * accepts the raw input. Returns "" for blank input, a sentinel or no match, and every caller
     * treats "" as no VIP.
     */
    public String resolveVipKey(String rawInput) {
        if (rawInput == null || rawInput.isBlank()) {
            return "";
        }
        String normalized = normalizeKey(rawInput);
        if (normalized.isBlank()) {
            return "";
        }
        if (NONE_VALUE.equals(normalized)) {
            return "";
        }
        if (vips.containsKey(normalized)) {
            return normalized;
        }
        // The raw input, not the normalized key, is passed here and to matchesName below, so those
        // checks see the original spelling.
        VipType legacyType = VipType.fromInput(rawInput);
        if (legacyType != null && legacyType != VipType.NONE) {
            String legacyKey = vipKeyOf(legacyType);
            if (vips.containsKey(legacyKey)) {
                return legacyKey;
            }
        }
        for (VipEntry entry : vips.values()) {
            if (entry.matchesName(rawInput)) {
                return entry.key();
            }
        }
        return "";
    }

    public boolean hasVip(UUID playerId) {
        return !getVipKey(playerId).isBlank();
    }

    /**
     * The stored key is re-resolved on every read, so a deleted rank reads as none. An expiry at
     * or before now also reads as none, even before the sweep clears it. For example, expiresAt
     * 1000 with current time 1000 returns "". A value of -1 or 0 means permanent.
     */
    public String getVipKey(UUID playerId) {
        if (playerId == null) {
            return "";
        }
        String stored = resolveKeyOrEmpty(vipTypeByPlayer.get(playerId));
        if (stored.isBlank()) {
            return "";
        }
        long expiresAt = vipExpireByPlayer.getOrDefault(playerId, -1L);
        if (expiresAt > 0L && expiresAt <= System.currentTimeMillis()) {
            return "";
        }
        return stored;
    }

    public String getVipDisplayName(UUID playerId) {
        return getDisplayName(getVipKey(playerId));
    }

    /**
     * Resolves through findVip, so it accepts any identifier. It falls back to the "Nenhum" label
     * when nothing resolves, which includes the empty key of a player without VIP.
     */
    public String getDisplayName(String playerVip) {
        VipEntry entry = findVip(playerVip);
        return entry == null ? "Nenhum" : entry.displayName();
    }

    public VipType getVipType(UUID playerId) {
        return vipTypeFromKey(getVipKey(playerId));
    }

    /**
     * Raw stored value, not compared with the current time. Returns -1 for permanent VIPs and for
     * players with no record.
     */
    public long getVipExpireAt(UUID playerId) {
        return vipExpireByPlayer.getOrDefault(playerId, -1L);
    }

    /**
     * Pending grants are kept only in playersConfig, under pendingByName plus the trimmed,
     * lowercased name, for players known by name alone. A key that does not resolve removes any
     * existing pending entry instead of storing it.
     */
    public void setPendingVip(String playerName, String vipKey) {
        if (playerName == null || playerName.isBlank()) {
            return;
        }
        String normalizedVip = resolveVipKey(vipKey);
        if (normalizedVip.isBlank()) {
            clearPendingVip(playerName);
            return;
        }
        String path = "pendingByName." + normalizeName(playerName);
        playersConfig.set(path, normalizedVip);
        savePlayers();
    }

    public void setPendingVipType(String playerName, VipType type) {
        setPendingVip(playerName, vipKeyOf(type));
    }

    public void clearPendingVip(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return;
        }
        String path = "pendingByName." + normalizeName(playerName);
        playersConfig.set(path, null);
        savePlayers();
    }

    /**
     * Reads and removes the entry in one call, then saves. The stored value is resolved again on
     * the way out, so a rank deleted since it was queued comes back as "", although the entry is
     * still removed.
     */
    public String consumePendingVip(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return "";
        }
        String path = "pendingByName." + normalizeName(playerName);
        String pending = playersConfig.getString(path, null);
        if (pending == null || pending.isBlank()) {
            return "";
        }
        playersConfig.set(path, null);
        savePlayers();
        return resolveVipKey(pending);
    }

    public VipType consumePendingVipType(String playerName) {
        return vipTypeFromKey(consumePendingVip(playerName));
    }

    /**
     * Grants a permanent VIP; it is equivalent to an expiry of -1.
     */
    public void setVip(UUID playerId, String vipKey) {
        setVipWithExpiry(playerId, vipKey, -1L);
    }

    /**
     * Expiry values of 0 or below are treated as permanent. Clearing the VIP forces -1, so an
     * expiry never survives without a VIP. Kit usage is not touched here; resetKitUsage is a
     * separate call. refreshPlayer only acts when the player is online.
     */
    public void setVipWithExpiry(UUID playerId, String vipKey, long expiresAt) {
        if (playerId == null) {
            return;
        }
        String normalizedVip = resolveVipKey(vipKey);
        if (normalizedVip.isBlank()) {
            expiresAt = -1L;
        }
        String currentVip = resolveKeyOrEmpty(vipTypeByPlayer.get(playerId));
        long currentExpireAt = vipExpireByPlayer.getOrDefault(playerId, -1L);
        // Example: a player already on soberano with expiry -1, given setVip(id, "soberano"),
        // returns here without a save or refresh.
        if (currentVip.equals(normalizedVip) && currentExpireAt == expiresAt) {
            return;
        }
        vipTypeByPlayer.put(playerId, normalizedVip);
        playersConfig.set(playerId + ".vipType", normalizedVip.isBlank() ? NONE_VALUE : normalizedVip);
        if (expiresAt > 0L) {
            vipExpireByPlayer.put(playerId, expiresAt);
            playersConfig.set(playerId + ".vipExpireAt", expiresAt);
        } else {
            vipExpireByPlayer.remove(playerId);
            playersConfig.set(playerId + ".vipExpireAt", null);
        }
        savePlayers();
        refreshPlayer(playerId);
    }

    public void setVipType(UUID playerId, VipType vip) {
        setVipWithExpiry(playerId, vipKeyOf(vip), -1L);
    }

    public void setVipTypeWithExpiry(UUID playerId, VipType vip, long expiresAt) {
        setVipWithExpiry(playerId, vipKeyOf(vip), expiresAt);
    }

    /**
     * True only when the recorded kit VIP equals the current active VIP. If the kit was recorded
     * as essencia and the player now holds soberano, the result is false. An expired or absent VIP
     * also gives false, because getVipKey returns "".
     */
    public boolean hasUsedKit(UUID playerId) {
        String kitVip = resolveKeyOrEmpty(kitGivenByPlayer.get(playerId));
        String current = getVipKey(playerId);
        return !kitVip.isBlank() && kitVip.equals(current);
    }

    /**
     * Both kit settings default to true when the keys are absent from the plugin config.
     */
    public boolean isSingleUsePerVip() {
        return plugin.getConfig().getBoolean("vipKit.singleUsePerVip", true);
    }

    public boolean isResetUsageOnSetVip() {
        return plugin.getConfig().getBoolean("vipKit.resetUsageOnSetVip", true);
    }

    /**
     * Requires an active, unexpired VIP. When single-use mode is off, the claim is unlimited.
     */
    public boolean canClaimKit(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        if (getVipKey(playerId).isBlank()) {
            return false;
        }
        if (!isSingleUsePerVip()) {
            return true;
        }
        return !hasUsedKit(playerId);
    }

    /**
     * Obeys the resetUsageOnSetVip setting. resetKit below clears the marker unconditionally.
     */
    public void resetKitUsage(UUID playerId) {
        if (playerId == null) {
            return;
        }
        if (!isResetUsageOnSetVip()) {
            return;
        }
        resetKit(playerId);
    }

    /**
     * Records the player's currently active VIP. If that VIP has expired, current is "" and the
     * sentinel is written. Nothing is saved when the value is unchanged.
     */
    public void markKitGiven(UUID playerId) {
        String current = getVipKey(playerId);
        String currentKit = resolveKeyOrEmpty(kitGivenByPlayer.get(playerId));
        if (currentKit.equals(current)) {
            return;
        }
        kitGivenByPlayer.put(playerId, current);
        playersConfig.set(playerId + ".kitGiven", current.isBlank() ? NONE_VALUE : current);
        savePlayers();
    }

    public void resetKit(UUID playerId) {
        if (playerId == null) {
            return;
        }
        kitGivenByPlayer.put(playerId, "");
        playersConfig.set(playerId + ".kitGiven", NONE_VALUE);
        savePlayers();
    }

    /**
     * Called for every online player by the periodic sweep. Returns true only when it actually
     * removed an expired VIP.
     */
    public boolean expireIfNeeded(Player player) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.getUniqueId();
        // Reads the raw stored key rather than getVipKey, because getVipKey already hides an
        // expired VIP and would make this check always see none.
        String current = resolveKeyOrEmpty(vipTypeByPlayer.get(playerId));
        if (current.isBlank()) {
            return false;
        }
        long expiresAt = vipExpireByPlayer.getOrDefault(playerId, -1L);
        if (expiresAt <= 0L || expiresAt > System.currentTimeMillis()) {
            return false;
        }
        // Order: clear the stored state and save, strip marked kit items from the inventory and
        // ender chest, refresh the display, then notify the player with the translated message.
        clearVip(playerId);
        removeKitItems(player);
        refreshPlayer(playerId);
        player.sendMessage(plugin.tr("vip.expired"));
        return true;
    }

    /**
     * Marks a VIP to be removed at the next join, overwriting any earlier mark. Keys that do not
     * resolve are ignored without changing state.
     */
    public void setForceExpireOnJoin(UUID playerId, String vipKey) {
        if (playerId == null) {
            return;
        }
        String normalizedVip = resolveVipKey(vipKey);
        if (normalizedVip.isBlank()) {
            return;
        }
        forceExpireByPlayer.put(playerId, normalizedVip);
        playersConfig.set(playerId + ".forceExpireOnJoin", normalizedVip);
        savePlayers();
    }

    public void setForceExpireOnJoinType(UUID playerId, VipType vip) {
        setForceExpireOnJoin(playerId, vipKeyOf(vip));
    }

    /**
     * Strips the VIP only if the player still holds the marked key. A mark for essencia does
     * nothing after a move to soberano, but the mark is consumed either way. Expiry time is not
     * consulted, and unlike expireIfNeeded no message is sent.
     */
    public boolean applyForceExpireOnJoin(Player player) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.getUniqueId();
        String markedVip = resolveKeyOrEmpty(forceExpireByPlayer.get(playerId));
        if (markedVip.isBlank()) {
            return false;
        }
        String currentVip = resolveKeyOrEmpty(vipTypeByPlayer.get(playerId));
        // The mark is removed before the comparison, so it never fires twice. The save in the
        // mismatch branch persists the removal; in the other branch the save inside clearVip
        // covers it.
        forceExpireByPlayer.remove(playerId);
        playersConfig.set(playerId + ".forceExpireOnJoin", null);
        if (!currentVip.equals(markedVip)) {
            savePlayers();
            return false;
        }
        clearVip(playerId);
        removeKitItems(player);
        refreshPlayer(playerId);
        return true;
    }

    /**
     * Gives only the player's own active VIP kit, gated by canClaimKit. The claim is marked
     * through dispenseKit.
     */
    public void giveKit(Player player) {
        UUID playerId = player.getUniqueId();
        String vipKey = getVipKey(playerId);
        VipEntry entry = findVip(vipKey);
        if (entry == null || !canClaimKit(playerId)) {
            return;
        }
        dispenseKit(player, entry, true);
    }

    /**
     * With markKit false the kit is handed out without touching the used marker, so giving it
     * this way does not use up the player's claim. The VIP given does not have to be the player's
     * own.
     */
    public boolean giveVipKit(Player player, String vipInput, boolean markKit) {
        if (player == null) {
            return false;
        }
        VipEntry entry = findVip(vipInput);
        if (entry == null) {
            return false;
        }
        dispenseKit(player, entry, markKit);
        return true;
    }

    /**
     * An empty kit sends a message and returns without marking, so the claim is kept. The used
     * marker is written only in single-use mode, because canClaimKit ignores it otherwise.
     */
    private void dispenseKit(Player player, VipEntry entry, boolean markKit) {
        if (player == null || entry == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        List<ItemStack> items = buildKitStacks(entry);
        if (items.isEmpty()) {
            player.sendMessage("§eNenhum item foi configurado para este kit VIP.");
            return;
        }
        dropItems(player, items);
        if (markKit && isSingleUsePerVip()) {
            markKitGiven(playerId);
        }
    }

    /**
     * Air, meta-less stacks and stacks without the marker byte set to 1 are not kit items.
     */
    public boolean isVipKitItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        Byte flag = meta.getPersistentDataContainer().get(vipKitKey, PersistentDataType.BYTE);
        return flag != null && flag == (byte) 1;
    }

    /**
     * Writes both files unconditionally. saveVips rebuilds vips.yml from the in-memory ranks.
     */
    public void saveIfNeeded() {
        savePlayers();
        saveVips();
    }

    /**
     * Creates the file if it is missing. IO errors are ignored, so loadConfiguration then yields
     * an empty configuration.
     */
    private void loadPlayers() {
        if (!playersFile.exists()) {
            try {
                playersFile.getParentFile().mkdirs();
                playersFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);

        // Only top-level keys that parse as UUIDs are player records, so sections such as
        // pendingByName are skipped here. Each record is read inside its own try, so one bad entry
        // does not stop the rest.
        for (String key : playersConfig.getKeys(false)) {
            if (!isUuid(key)) {
                continue;
            }
            try {
                UUID playerId = UUID.fromString(key);
                // Missing values default to the sentinel, which resolves to "". Keys are resolved
                // against the ranks already loaded by loadVips.
                String vip = resolveKeyOrEmpty(playersConfig.getString(key + ".vipType", NONE_VALUE));
                String kitVip = resolveKeyOrEmpty(playersConfig.getString(key + ".kitGiven", NONE_VALUE));
                long expiresAt = playersConfig.getLong(key + ".vipExpireAt", -1L);
                String forceVip = resolveKeyOrEmpty(playersConfig.getString(key + ".forceExpireOnJoin", NONE_VALUE));
                vipTypeByPlayer.put(playerId, vip);
                kitGivenByPlayer.put(playerId, kitVip);
                if (expiresAt > 0L) {
                    vipExpireByPlayer.put(playerId, expiresAt);
                }
                if (!forceVip.isBlank()) {
                    forceExpireByPlayer.put(playerId, forceVip);
                }
            } catch (Exception ignored) {
            }
        }
        normalizePendingNames();
        // Rewrites the file so that normalized pending entries and resolved state are written back
        // at once.
        savePlayers();
    }

    /**
     * A missing displayName defaults to the title-cased key. When two raw keys normalize to the
     * same key, the later one in the file wins. Built-ins are registered afterwards, and the file
     * is saved so that it matches memory.
     */
    private void loadVips() {
        if (!vipsFile.exists()) {
            try {
                vipsFile.getParentFile().mkdirs();
                vipsFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        vipsConfig = YamlConfiguration.loadConfiguration(vipsFile);
        vips.clear();

        ConfigurationSection section = vipsConfig.getConfigurationSection("vips");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String normalizedKey = normalizeKey(key);
                if (normalizedKey.isBlank()) {
                    continue;
                }
                // The path uses the raw section key, so values are still found when normalization
                // changes the spelling.
                String path = "vips." + key + ".";
                String displayName = vipsConfig.getString(path + "displayName", toTitleCase(normalizedKey));
                VipEntry entry = new VipEntry(normalizedKey, displayName);
                entry.setAliases(vipsConfig.getStringList(path + "aliases"));
                entry.setFortuneLevel(vipsConfig.getInt(path + "kit.fortuneLevel", 0));
                entry.setArmor(vipsConfig.getBoolean(path + "kit.armor", false));
                entry.setKitItems(loadKitItems(path + "kit.items"));
                entry.setBuiltIn(vipsConfig.getBoolean(path + "builtIn", false));
                vips.put(normalizedKey, entry);
            }
        }

        registerBuiltInVips();
        saveVips();
    }

    /**
     * Each load resets these three ranks' names, aliases, fortune level and armor to the values
     * here, while their kits are kept.
     */
    private void registerBuiltInVips() {
        ensureBuiltInVip("essencia", "Essencia", List.of("vip1", "1"), 0, false);
        ensureBuiltInVip("soberano", "Soberano", List.of("vip2", "2"), 0, false);
        ensureBuiltInVip("invocador", "Invocador", List.of("vip3", "3"), 0, false);
    }

    /**
     * computeIfAbsent keeps an existing entry, so a configured kit survives. The remaining fields
     * are overwritten every time, so changes made through updateVip to a built-in rank last only
     * until the next load.
     */
    private void ensureBuiltInVip(String key, String displayName, List<String> aliases, int fortuneLevel, boolean armor) {
        VipEntry entry = vips.computeIfAbsent(key, ignored -> new VipEntry(key, displayName));
        entry.setDisplayName(displayName);
        entry.setAliases(aliases);
        entry.setFortuneLevel(fortuneLevel);
        entry.setArmor(armor);
        entry.setBuiltIn(true);
    }

    /**
     * Failures are logged and not thrown, so the in-memory state stays ahead of the file.
     */
    private void saveVips() {
        // A fresh configuration drops deleted ranks from the output. writeKitItems writes into
        // vipsConfig, so it must run after this assignment.
        vipsConfig = new YamlConfiguration();
        for (VipEntry entry : vips.values()) {
            String path = "vips." + entry.key() + ".";
            vipsConfig.set(path + "displayName", entry.displayName());
            vipsConfig.set(path + "aliases", new ArrayList<>(entry.aliases()));
            vipsConfig.set(path + "kit.fortuneLevel", entry.getFortuneLevel());
            vipsConfig.set(path + "kit.armor", entry.isArmor());
            writeKitItems(path + "kit.items", entry.getKitItems());
            vipsConfig.set(path + "builtIn", entry.isBuiltIn());
        }
        try {
            vipsConfig.save(vipsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar vips.yml: " + e.getMessage());
        }
    }

    /**
     * Input order is kept. An alias is dropped when it is blank, a sentinel, the entry's own key,
     * a repeat, another entry's key, or accepted by another entry's matchesName. Example: for a
     * new entry, "VIP1" is dropped when essencia's matchesName accepts "vip1".
     */
    private List<String> normalizeAliases(String primaryKey, List<String> aliases) {
        List<String> normalized = new ArrayList<>();
        if (aliases == null) {
            return normalized;
        }
        for (String alias : aliases) {
            String key = normalizeKey(alias);
            if (key.isBlank() || NONE_VALUE.equals(key)) {
                continue;
            }
            if (key.equals(primaryKey)) {
                continue;
            }
            if (normalized.contains(key)) {
                continue;
            }
            boolean conflicts = false;
            for (VipEntry entry : vips.values()) {
                if (entry == null) {
                    continue;
                }
                if (primaryKey.equals(entry.key())) {
                    continue;
                }
                // Entries are checked against the normalized alias, so case and spacing
                // differences still count as conflicts as far as matchesName compares them.
                if (entry.key().equals(key) || entry.matchesName(key)) {
                    conflicts = true;
                    break;
                }
            }
            if (conflicts) {
                continue;
            }
            normalized.add(key);
        }
        return normalized;
    }

    /**
     * Null items and ids that match no material (or only air) are dropped. Ids are rewritten to
     * the material's namespaced key. Names, lore, glint and flags pass through unchanged.
     */
    private List<VipKitItem> normalizeKit(List<VipKitItem> items) {
        List<VipKitItem> out = new ArrayList<>();
        if (items == null) {
            return out;
        }
        for (VipKitItem item : items) {
            if (item == null) {
                continue;
            }
            Material material = matchMaterial(item.getItemId());
            if (material == null || material.isAir()) {
                continue;
            }
            String id = material.getKey().toString();
            // Clamped to the range 1 to the material's max stack size. For example, a diamond with
            // amount 100 becomes 64, an ender pearl with amount 30 becomes 16, and amount 0
            // becomes 1.
            int amount = Math.max(1, Math.min(material.getMaxStackSize(), item.getAmount()));
            // Mode 1 keeps every known enchantment at its given level. Any other mode checks
            // applicability, conflicts and maximum level; see filterEnchants.
            Map<String, Integer> enchants = filterEnchants(material, item.getEnchants(), item.getEnchantMode());
            int enchantMode = item.getEnchantMode();
            out.add(new VipKitItem(
                id,
                amount,
                enchants,
                enchantMode,
                item.getCustomName(),
                item.getItemName(),
                item.getLore(),
                item.getGlint(),
                item.isUnbreakable(),
                item.isHideTooltip(),
                item.isKeepOnDeath()
            ));
        }
        return out;
    }

    /**
     * Every field is parsed leniently: numbers and numeric strings are accepted, and unparsable
     * values keep their default. The result is normalized, so entries with a bad id disappear.
     */
    private List<VipKitItem> loadKitItems(String path) {
        List<VipKitItem> out = new ArrayList<>();
        for (Map<?, ?> map : vipsConfig.getMapList(path)) {
            if (map == null) {
                continue;
            }
            String itemId = readItemId(map);
            // Defaults to 1. A text value that fails to parse is ignored and leaves this default.
            int amount = 1;
            Object amountObj = map.get("amount");
            if (amountObj instanceof Number number) {
                amount = number.intValue();
            } else if (amountObj != null) {
                try {
                    amount = Integer.parseInt(String.valueOf(amountObj).trim());
                } catch (Exception ignored) {
                }
            }

            Map<String, Integer> enchants = new LinkedHashMap<>();
            Object enchObj = map.get("enchantments");
            if (enchObj instanceof Map<?, ?> enchMap) {
                for (Map.Entry<?, ?> entry : enchMap.entrySet()) {
                    if (entry == null || entry.getKey() == null) {
                        continue;
                    }
                    int level = 1;
                    Object value = entry.getValue();
                    if (value instanceof Number number) {
                        level = number.intValue();
                    } else if (value != null) {
                        try {
                            level = Integer.parseInt(String.valueOf(value).trim());
                        } catch (Exception ignored) {
                        }
                    }
                    enchants.put(String.valueOf(entry.getKey()), level);
                }
            }

            // Stored mode: 0 is the default filtered path, and 1 means unsafe levels are applied
            // as written.
            int enchantMode = 0;
            Object modeObj = map.get("enchantMode");
            if (modeObj instanceof Number number) {
                enchantMode = number.intValue();
            } else if (modeObj != null) {
                try {
                    enchantMode = Integer.parseInt(String.valueOf(modeObj).trim());
                } catch (Exception ignored) {
                }
            }

            List<String> lore = new ArrayList<>();
            Object loreObj = map.get("lore");
            if (loreObj instanceof List<?> loreList) {
                for (Object line : loreList) {
                    if (line == null) {
                        continue;
                    }
                    lore.add(String.valueOf(line));
                }
            }

            // Three states: -1 leaves the item's glint alone, 1 forces it on, 0 forces it off.
            // Numbers, booleans and the text "true" or "false" are accepted; any other text stays
            // at -1.
            int glint = -1;
            Object glintObj = map.get("glint");
            if (glintObj instanceof Number number) {
                glint = number.intValue();
            } else if (glintObj instanceof Boolean b) {
                glint = b ? 1 : 0;
            } else if (glintObj != null) {
                String text = String.valueOf(glintObj).trim().toLowerCase(Locale.ROOT);
                if ("true".equals(text)) {
                    glint = 1;
                }
                if ("false".equals(text)) {
                    glint = 0;
                }
            }

            // Only a YAML boolean true sets these flags. The string "true" is read as false.
            boolean unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
            boolean hideTooltip = Boolean.TRUE.equals(map.get("hideTooltip"));
            boolean keepOnDeath = Boolean.TRUE.equals(map.get("keepOnDeath"));

            out.add(new VipKitItem(
                itemId,
                amount,
                enchants,
                enchantMode,
                map.containsKey("customName") && map.get("customName") != null ? String.valueOf(map.get("customName")) : "",
                map.containsKey("itemName") && map.get("itemName") != null ? String.valueOf(map.get("itemName")) : "",
                lore,
                glint,
                unbreakable,
                hideTooltip,
                keepOnDeath
            ));
        }
        return normalizeKit(out);
    }

    /**
     * Returns the first non-blank value found under item, itemKey, material or type, skipping the
     * literal text "null". Returns "" when none is found, and normalizeKit then drops the entry.
     */
    private String readItemId(Map<?, ?> map) {
        if (map == null) {
            return "";
        }
        for (String key : List.of("item", "itemKey", "material", "type")) {
            Object value = map.get(key);
            if (value == null) {
                continue;
            }
            String id = String.valueOf(value).trim();
            if (id.isBlank() || "null".equalsIgnoreCase(id)) {
                continue;
            }
            return id;
        }
        return "";
    }

    /**
     * Writes item and amount for every kit item; every other field is written only when it differs
     * from the default that loadKitItems assumes. Files stay short and the round trip still gives
     * the same values.
     */
    private void writeKitItems(String path, List<VipKitItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (VipKitItem item : items) {
            if (item == null) {
                continue;
            }
            if (item.getItemId().isBlank()) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("item", item.getItemId());
            map.put("amount", Math.max(1, item.getAmount()));
            if (!item.getEnchants().isEmpty()) {
                map.put("enchantments", new LinkedHashMap<>(item.getEnchants()));
            }
            if (item.getEnchantMode() != 0) {
                map.put("enchantMode", item.getEnchantMode());
            }
            if (!item.getCustomName().isBlank()) {
                map.put("customName", item.getCustomName());
            }
            if (!item.getItemName().isBlank()) {
                map.put("itemName", item.getItemName());
            }
            if (!item.getLore().isEmpty()) {
                map.put("lore", new ArrayList<>(item.getLore()));
            }
            if (item.getGlint() != -1) {
                map.put("glint", item.getGlint());
            }
            if (item.isUnbreakable()) {
                map.put("unbreakable", true);
            }
            if (item.isHideTooltip()) {
                map.put("hideTooltip", true);
            }
            if (item.isKeepOnDeath()) {
                map.put("keepOnDeath", true);
            }
            list.add(map);
        }
        vipsConfig.set(path, list);
    }

    /**
     * Each id is resolved again when the kit is given, and the amount is re-clamped to the final
     * material's stack size.
     */
    private List<ItemStack> buildKitStacks(VipEntry entry) {
        List<ItemStack> items = new ArrayList<>();
        for (VipKitItem kitItem : entry.getKitItems()) {
            Material material = matchMaterial(kitItem.getItemId());
            if (material == null || material.isAir()) {
                continue;
            }
            // A plain book carrying stored enchantments is given as an enchanted book, so
            // applyEnchants can take its storage path.
            if (material == Material.BOOK && kitItem.isEnchantedBook()) {
                material = Material.ENCHANTED_BOOK;
            }
            int amount = Math.max(1, Math.min(material.getMaxStackSize(), kitItem.getAmount()));
            ItemStack stack = new ItemStack(material, amount);
            applyItemMeta(stack, kitItem);
            items.add(stack);
        }
        return items;
    }

    /**
     * Name, lore and unbreakable go through ItemMeta and are written back before the data
     * components are set. applyEnchants and setVipKitMarker each re-read the stack's meta, so
     * every step builds on the earlier ones.
     */
    private void applyItemMeta(ItemStack stack, VipKitItem kitItem) {
        if (stack == null || kitItem == null) {
            return;
        }
        ItemMeta baseMeta = stack.getItemMeta();
        if (baseMeta != null) {
            if (!kitItem.getCustomName().isBlank()) {
                baseMeta.displayName(toComponent(kitItem.getCustomName()));
            }
            if (!kitItem.getLore().isEmpty()) {
                List<Component> lore = new ArrayList<>();
                for (String line : kitItem.getLore()) {
                    lore.add(toComponent(line));
                }
                baseMeta.lore(lore);
            }
            baseMeta.setUnbreakable(kitItem.isUnbreakable());
            stack.setItemMeta(baseMeta);
        }

        // ITEM_NAME is a separate component from the custom display name set through meta above;
        // both can be present at once.
        if (!kitItem.getItemName().isBlank()) {
            stack.setData(DataComponentTypes.ITEM_NAME, toComponent(kitItem.getItemName()));
        }
        if (kitItem.getGlint() != -1) {
            stack.setData(DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE, kitItem.getGlint() == 1);
        }
        if (kitItem.isHideTooltip()) {
            stack.setData(DataComponentTypes.TOOLTIP_DISPLAY, TooltipDisplay.tooltipDisplay().hideTooltip(true));
        }

        applyEnchants(stack, kitItem.getEnchants(), kitItem.getEnchantMode() == 1);

        // The marker follows keepOnDeath. Items without the flag carry no marker and survive
        // removeKitItems.
        setVipKitMarker(stack, kitItem.isKeepOnDeath());
    }

    /**
     * Captures the item type, amount, display name, lore, unbreakable flag and enchantments.
     * Enchant mode, item name, glint and hideTooltip are not read from the stack and get their
     * defaults.
     */
    private VipKitItem toKitItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return null;
        }
        String itemId = stack.getType().getKey().toString();
        Map<String, Integer> enchants = new LinkedHashMap<>();
        int enchantMode = 0;
        ItemMeta meta = stack.getItemMeta();
        String customName = "";
        List<String> lore = new ArrayList<>();
        boolean unbreakable = false;
        // An existing kit marker carries over as keepOnDeath, so capturing an already-marked item
        // keeps its flag.
        boolean keepOnDeath = isVipKitItem(stack);

        if (meta != null) {
            Component displayName = meta.displayName();
            if (displayName != null) {
                customName = legacySerializer.serialize(displayName);
            } else if (meta.hasDisplayName()) {
                customName = meta.getDisplayName();
            }

            List<Component> loreComponents = meta.lore();
            if (loreComponents != null) {
                for (Component line : loreComponents) {
                    if (line != null) {
                        lore.add(legacySerializer.serialize(line));
                    }
                }
            } else if (meta.hasLore() && meta.getLore() != null) {
                lore.addAll(meta.getLore());
            }

            unbreakable = meta.isUnbreakable();
            for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                enchants.put(entry.getKey().getKey().toString(), Math.max(1, entry.getValue()));
            }
            if (meta instanceof EnchantmentStorageMeta storage) {
                for (Map.Entry<Enchantment, Integer> entry : storage.getStoredEnchants().entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    enchants.put(entry.getKey().getKey().toString(), Math.max(1, entry.getValue()));
                }
            }
        }

        for (Map.Entry<Enchantment, Integer> entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            // putIfAbsent means levels read from the meta above take precedence over the stack's
            // own view of the same enchantment.
            enchants.putIfAbsent(entry.getKey().getKey().toString(), Math.max(1, entry.getValue()));
        }

        // The amount is taken raw here; setVipKitFromInventory passes it through normalizeKit,
        // which clamps it.
        return new VipKitItem(itemId, stack.getAmount(), enchants, enchantMode, customName, "", lore, -1, unbreakable, false, keepOnDeath);
    }

    /**
     * Enchanted books receive stored enchantments; every other stack receives applied
     * enchantments. Unknown enchantment ids are skipped.
     */
    private void applyEnchants(ItemStack stack, Map<String, Integer> enchants, boolean unsafe) {
        if (stack == null || enchants == null || enchants.isEmpty()) {
            return;
        }
        if (stack.getType() == Material.ENCHANTED_BOOK) {
            if (stack.getItemMeta() instanceof EnchantmentStorageMeta storageMeta) {
                for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
                    Enchantment enchant = findEnchantment(entry.getKey());
                    if (enchant == null) {
                        continue;
                    }
                    // Example: Sharpness 10 on a book exceeds the maximum level of 5, so the level
                    // restriction is lifted even in mode 0.
                    boolean allowUnsafe = unsafe || entry.getValue() > enchant.getMaxLevel();
                    storageMeta.addStoredEnchant(enchant, entry.getValue(), allowUnsafe);
                }
                stack.setItemMeta(storageMeta);
            }
            return;
        }

        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            Enchantment enchant = findEnchantment(entry.getKey());
            if (enchant == null) {
                continue;
            }
            if (unsafe) {
                stack.addUnsafeEnchantment(enchant, entry.getValue());
            } else {
                // Bukkit's addEnchantment rejects enchantments that do not fit the item.
                // filterEnchants has already screened mode-0 kits, and the level is capped here.
                stack.addEnchantment(enchant, Math.min(enchant.getMaxLevel(), entry.getValue()));
            }
        }
    }

    /**
     * Tried in order: Material.matchMaterial on the normalized id, the id without a minecraft:
     * prefix, the part after any namespace, and finally the enum name with colons turned into
     * underscores. Returns null if all of these fail.
     */
    private Material matchMaterial(String id) {
        String normalized = VipKitItem.normalizeItemId(id);
        if (normalized.isBlank()) {
            return null;
        }
        Material material = Material.matchMaterial(normalized);
        if (material != null) {
            return material;
        }
        if (normalized.startsWith("minecraft:")) {
            Material minecraft = Material.matchMaterial(normalized.substring("minecraft:".length()));
            if (minecraft != null) {
                return minecraft;
            }
        }
        int idx = normalized.indexOf(':');
        if (idx >= 0 && idx + 1 < normalized.length()) {
            Material namespaced = Material.matchMaterial(normalized.substring(idx + 1));
            if (namespaced != null) {
                return namespaced;
            }
        }
        // Example: "foo:stone" that survived the steps above is tried as the enum constant
        // FOO_STONE.
        try {
            return Material.valueOf(normalized.toUpperCase(Locale.ROOT).replace(':', '_'));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Mode 1 keeps each known enchantment, rewrites its key to canonical form and sets a minimum
     * level of 1, with no cap, applicability check or conflict check. Otherwise each enchantment
     * must fit the material, must not conflict with one already accepted (the first in input order
     * wins), and its level is clamped to between 1 and its maximum.
     */
    private Map<String, Integer> filterEnchants(Material material, Map<String, Integer> enchants, int enchantMode) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (material == null || enchants == null || enchants.isEmpty()) {
            return out;
        }

        // Example for mode 0: Sharpness 7 followed by Smite 5 on a sword keeps Sharpness at 5 and
        // drops Smite as a conflict.
        if (enchantMode == 1) {
            for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Enchantment enchant = findEnchantment(entry.getKey());
                if (enchant == null) {
                    continue;
                }
                int level = entry.getValue() == null ? 1 : entry.getValue();
                out.put(enchant.getKey().toString(), Math.max(1, level));
            }
            return out;
        }

        boolean isBook = material == Material.BOOK || material == Material.ENCHANTED_BOOK;
        // For books the applicability check below is skipped, so the tester's type only matters
        // for other materials.
        ItemStack tester = new ItemStack(isBook ? Material.DIAMOND_SWORD : material);
        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            if (entry == null) {
                continue;
            }
            Enchantment enchant = findEnchantment(entry.getKey());
            if (enchant == null) {
                continue;
            }
            if (!isBook && !enchant.canEnchantItem(tester)) {
                continue;
            }
            // Conflicts are tested in both directions against every enchantment accepted so far.
            boolean conflict = false;
            for (String existing : out.keySet()) {
                Enchantment other = findEnchantment(existing);
                if (other == null) {
                    continue;
                }
                if (other.conflictsWith(enchant) || enchant.conflictsWith(other)) {
                    conflict = true;
                    break;
                }
            }
            if (conflict) {
                continue;
            }
            int level = entry.getValue() == null ? 1 : entry.getValue();
            out.put(enchant.getKey().toString(), Math.max(1, Math.min(enchant.getMaxLevel(), level)));
        }
        return out;
    }

    /**
     * Input is lowercased and parsed as a namespaced key. When parsing fails and the text has no
     * colon, it is tried again in the minecraft namespace. Returns null for blank or unknown ids.
     */
    private Enchantment findEnchantment(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        NamespacedKey key = NamespacedKey.fromString(id.trim().toLowerCase(Locale.ROOT));
        // Only reached when fromString returned null, for example for text with characters a key
        // does not allow.
        if (key == null && !id.contains(":")) {
            key = NamespacedKey.minecraft(id.trim().toLowerCase(Locale.ROOT));
        }
        if (key == null) {
            return null;
        }
        return Enchantment.getByKey(key);
    }

    /**
     * Null is treated as an empty string.
     */
    private Component toComponent(String value) {
        return legacySerializer.deserialize(value == null ? "" : value);
    }

    /**
     * Stacks are split into parts of at most 64 and dropped one block above the player's feet,
     * instead of being placed in the inventory.
     */
    private void dropItems(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            for (ItemStack part : splitStack(item)) {
                Item dropped = player.getWorld().dropItem(player.getLocation().add(0, 1, 0), part);
                if (dropped != null) {
                    // Zero velocity keeps the drops from scattering. The 20-tick pickup delay is
                    // skipped without error on servers that lack the method.
                    dropped.setVelocity(new Vector(0, 0, 0));
                    try {
                        dropped.setPickupDelay(20);
                    } catch (NoSuchMethodError ignored) {
                    }
                }
            }
        }
    }

    /**
     * Each pending value is resolved against the current ranks. Values that no longer resolve are
     * removed, and the rest are rewritten as canonical keys. Player names are left as stored.
     */
    private void normalizePendingNames() {
        ConfigurationSection section = playersConfig.getConfigurationSection("pendingByName");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "pendingByName." + key;
            String value = resolveVipKey(playersConfig.getString(path, ""));
            playersConfig.set(path, value.isBlank() ? null : value);
        }
    }

    /**
     * Clears the VIP, its expiry and the kit marker together and saves, so a later grant starts
     * with an unclaimed kit.
     */
    private void clearVip(UUID playerId) {
        vipTypeByPlayer.put(playerId, "");
        vipExpireByPlayer.remove(playerId);
        kitGivenByPlayer.put(playerId, "");
        playersConfig.set(playerId + ".vipType", NONE_VALUE);
        playersConfig.set(playerId + ".vipExpireAt", null);
        playersConfig.set(playerId + ".kitGiven", NONE_VALUE);
        savePlayers();
    }

    /**
     * Does nothing for offline players. It refreshes team display, the sidebar when that manager
     * exists, and the command tree, then repeats the same refresh 10 ticks later if the player is
     * still online.
     */
    private void refreshPlayer(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }
        plugin.getTeamManager().refreshPlayer(player);
        plugin.getTeamManager().refreshAll();
        if (plugin.getScoreboardSidebarManager() != null) {
            plugin.getScoreboardSidebarManager().updateSidebar(player);
        }
        try {
            player.updateCommands();
        } catch (Throwable ignored) {
        }
        // The delayed pass repeats the team, sidebar and command refresh once more, after the
        // first pass has run.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            plugin.getTeamManager().refreshAll();
            if (plugin.getScoreboardSidebarManager() != null) {
                plugin.getScoreboardSidebarManager().updateSidebar(player);
            }
            try {
                player.updateCommands();
            } catch (Throwable ignored) {
            }
        }, 10L);
    }

    /**
     * Writes the whole players file on each call. Failures are logged and not thrown.
     */
    private void savePlayers() {
        try {
            playersConfig.save(playersFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar players.yml: " + e.getMessage());
        }
    }

    /**
     * Only online players are checked. Offline players whose VIP has expired still read as having
     * no VIP, because getVipKey compares the stored time with now.
     */
    private void scheduleExpiryCheck() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                expireIfNeeded(player);
            }
        }, KIT_CHECK_INTERVAL_TICKS, KIT_CHECK_INTERVAL_TICKS);
    }

    private void setVipKitMarker(ItemStack item, boolean enabled) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        if (!enabled) {
            meta.getPersistentDataContainer().remove(vipKitKey);
        } else {
            meta.getPersistentDataContainer().set(vipKitKey, PersistentDataType.BYTE, (byte) 1);
        }
        item.setItemMeta(meta);
    }

    /**
     * Removes marked stacks slot by slot from the player's inventory and ender chest. Kit items in
     * other containers or on the ground remain.
     */
    private void removeKitItems(Player player) {
        if (player == null) {
            return;
        }
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (isVipKitItem(item)) {
                player.getInventory().setItem(i, null);
            }
        }
        for (int i = 0; i < player.getEnderChest().getSize(); i++) {
            ItemStack item = player.getEnderChest().getItem(i);
            if (isVipKitItem(item)) {
                player.getEnderChest().setItem(i, null);
            }
        }
    }

    /**
     * Stacks of up to 64 are returned unchanged; larger ones are split into clones. For example,
     * 150 becomes 64, 64 and 22.
     */
    private List<ItemStack> splitStack(ItemStack stack) {
        List<ItemStack> out = new ArrayList<>();
        int amount = stack.getAmount();
        if (amount <= 64) {
            out.add(stack);
            return out;
        }
        int remaining = amount;
        while (remaining > 0) {
            int part = Math.min(64, remaining);
            ItemStack copy = stack.clone();
            copy.setAmount(part);
            out.add(copy);
            remaining -= part;
        }
        return out;
    }

    private String normalizeName(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private String resolveKeyOrEmpty(String raw) {
        String key = resolveVipKey(raw);
        return key == null ? "" : key;
    }

    /**
     * Applies VipEntry.normalizeKey first, then maps the three alternative "none" words to the
     * sentinel, so every caller compares against a single value.
     */
    private String normalizeKey(String value) {
        String normalized = VipEntry.normalizeKey(value);
        if (normalized.equals("nenhum") || normalized.equals("remover") || normalized.equals("off")) {
            return NONE_VALUE;
        }
        return normalized;
    }

    /**
     * Underscores become spaces, and only the first letter of each word is uppercased, so
     * "gold_rank" becomes "Gold Rank". Blank input gives "Vip".
     */
    private String toTitleCase(String value) {
        if (value == null || value.isBlank()) {
            return "Vip";
        }
        String[] parts = value.replace('_', ' ').split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? "Vip" : out.toString();
    }

    /**
     * The key is resolved first, so aliases and names of built-in ranks work here. Any custom rank
     * maps to NONE.
     */
    private VipType vipTypeFromKey(String key) {
        String normalized = resolveKeyOrEmpty(key);
        if (normalized.isBlank()) {
            return VipType.NONE;
        }
        return switch (normalized) {
            case "essencia" -> VipType.ESSENCIA;
            case "soberano" -> VipType.SOBERANO;
            case "invocador" -> VipType.INVOCADOR;
            default -> VipType.NONE;
        };
    }

    /**
     * null and NONE give "", which resolves to no VIP wherever it is passed on.
     */
    private String vipKeyOf(VipType type) {
        if (type == null) {
            return "";
        }
        return switch (type) {
            case ESSENCIA -> "essencia";
            case SOBERANO -> "soberano";
            case INVOCADOR -> "invocador";
            default -> "";
        };
    }

    private boolean isUuid(String key) {
        try {
            UUID.fromString(key);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
