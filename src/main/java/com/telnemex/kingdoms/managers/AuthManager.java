/*
 * Keeps per-player login state for a Bukkit plugin, split between two YAML files and several
 * in-memory collections keyed by UUID. auth.yml holds each account's name, PBKDF2 password hash,
 * bound device key and trusted route IP, while sessions.yml holds a short-lived IP-plus-expiry
 * entry used once to skip the password. register, login, tryRestoreTrustedSession and
 * rapidLoginForce all end in authenticate, which moves a UUID out of the awaiting and prompted
 * sets and into authenticated. While a player is not yet logged in, their inventory can be
 * snapshotted and emptied and their location remembered, then given back by restoreInventory and
 * consumePreAuthLocation. Every change to either YAML config is saved to disk straight away.
 */
package com.telnemex.kingdoms.managers;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class AuthManager {
    private final JavaPlugin plugin;
    private final File authFile;
    private final File sessionsFile;
    private FileConfiguration authConfig;
    private FileConfiguration sessionsConfig;
    /**
     * UUIDs that passed login, registration, session restore or a forced login; only
     * deauthenticate and clearRuntimeState remove them.
     */
    private final Set<UUID> authenticated = Collections.synchronizedSet(new HashSet<>());
    /**
     * Flags set by callers while a player must still log in; authenticate clears both this set and
     * prompted.
     */
    private final Set<UUID> awaiting = Collections.synchronizedSet(new HashSet<>());
    private final Set<UUID> prompted = Collections.synchronizedSet(new HashSet<>());
    /**
     * Value is an epoch-millisecond expiry; expired entries are dropped lazily when checked or
     * consumed, and none survive a restart.
     */
    private final Map<UUID, Long> pendingTransfers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the real inventory of a masked player until restoreInventory takes it back out.
     */
    private final Map<UUID, InventorySnapshot> maskedInventories = Collections.synchronizedMap(new HashMap<>());
    private final Map<UUID, Location> preAuthLocations = Collections.synchronizedMap(new HashMap<>());
    /**
     * Only normalized hostnames are stored here, so lookups compare like with like.
     */
    private final Map<UUID, String> joinHostnames = Collections.synchronizedMap(new HashMap<>());

    public AuthManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.authFile = new File(plugin.getDataFolder(), "auth.yml");
        this.sessionsFile = new File(plugin.getDataFolder(), "sessions.yml");
        // The folder must exist before a later save can write the files; a missing file just loads
        // as an empty configuration.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        loadConfigs();
    }

    private void loadConfigs() {
        authConfig = YamlConfiguration.loadConfiguration(authFile);
        sessionsConfig = YamlConfiguration.loadConfiguration(sessionsFile);
    }

    /**
     * An I/O failure is only logged, so the in-memory configuration keeps the change even if disk
     * is behind.
     */
    public synchronized void saveAuth() {
        try { authConfig.save(authFile); } catch (IOException e) { plugin.getLogger().warning("Falha ao salvar auth.yml: " + e.getMessage()); }
    }

    public synchronized void saveSessions() {
        try { sessionsConfig.save(sessionsFile); } catch (IOException e) { plugin.getLogger().warning("Falha ao salvar sessions.yml: " + e.getMessage()); }
    }

    /**
     * For example ".Steve" is true, while "Steve" and null are false.
     */
    public boolean isBedrockName(String name) {
        return name != null && name.startsWith(".");
    }

    /**
     * Any section under the UUID counts as registered, whatever keys it holds.
     */
    public boolean isRegistered(UUID uuid) { return authConfig.contains(uuid.toString()); }
    /**
     * Overwrites any existing entry, saves, then logs the player in at once; it returns false only
     * for a null or empty password.
     */
    public boolean register(Player p, String password) {
        if (password == null || password.isEmpty()) return false;
        String uuid = p.getUniqueId().toString();
        authConfig.set(uuid + ".name", p.getName());
        authConfig.set(uuid + ".password", hashPassword(password));
        saveAuth();
        authenticate(uuidOf(p));
        return true;
    }

    /**
     * Only rehashes the password of an existing account; the player's authenticated state is left
     * untouched.
     */
    public boolean changePassword(UUID uuid, String password) {
        if (uuid == null || password == null || password.isEmpty()) return false;
        if (!isRegistered(uuid)) return false;
        authConfig.set(uuid.toString() + ".password", hashPassword(password));
        saveAuth();
        return true;
    }

    /**
     * An empty string means no device; hasBoundDevice treats any blank value the same way.
     */
    public synchronized String getBoundDevicePublicKey(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return authConfig.getString(uuid.toString() + ".device.publicKey", "");
    }

    public synchronized String getBoundDeviceVersion(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return authConfig.getString(uuid.toString() + ".device.modVersion", "");
    }

    public synchronized boolean hasBoundDevice(UUID uuid) {
        return !getBoundDevicePublicKey(uuid).isBlank();
    }

    /**
     * A blank key is ignored, a null version is stored as empty, and the bind time is recorded in
     * epoch milliseconds.
     */
    public synchronized void bindDevice(UUID uuid, String publicKey, String modVersion) {
        if (uuid == null || publicKey == null || publicKey.isBlank()) {
            return;
        }
        authConfig.set(uuid.toString() + ".device.publicKey", publicKey);
        authConfig.set(uuid.toString() + ".device.modVersion", modVersion == null ? "" : modVersion);
        authConfig.set(uuid.toString() + ".device.boundAt", System.currentTimeMillis());
        saveAuth();
    }

    public synchronized void clearBoundDevice(UUID uuid) {
        if (uuid == null) {
            return;
        }
        // Setting the section to null removes the key, version and bind time together.
        authConfig.set(uuid.toString() + ".device", null);
        saveAuth();
    }

    public synchronized String getTrustedRouteIp(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return authConfig.getString(uuid.toString() + ".trustedRouteIp", "");
    }

    public synchronized boolean hasTrustedRouteIp(UUID uuid) {
        return !getTrustedRouteIp(uuid).isBlank();
    }

    /**
     * Stores the IP along with the time it was last updated.
     */
    public synchronized void storeTrustedRouteIp(UUID uuid, String routeIp) {
        if (uuid == null || routeIp == null || routeIp.isBlank()) {
            return;
        }
        // loopback addresses are never trusted as a route
        if ("127.0.0.1".equals(routeIp) || "::1".equals(routeIp) || "0:0:0:0:0:0:0:1".equals(routeIp)) {
            return;
        }
        authConfig.set(uuid.toString() + ".trustedRouteIp", routeIp);
        authConfig.set(uuid.toString() + ".trustedRouteIpUpdatedAt", System.currentTimeMillis());
        saveAuth();
    }

    private UUID uuidOf(Player p) { return p.getUniqueId(); }
    /**
     * On a match, a legacy plain-text entry is rehashed through changePassword with a new salt,
     * the player is authenticated, and any stored trusted session for them is removed.
     */
    public boolean login(Player p, String password) {
        UUID uuid = p.getUniqueId();
        if (!isRegistered(uuid)) return false;
        String pwd = authConfig.getString(uuid.toString() + ".password", "");
        if (passwordMatches(pwd, password)) {
            if (!pwd.startsWith("pbkdf2$")) {
                changePassword(uuid, password);
            }
            authenticate(uuid);
            clearSessionFor(uuid);
            return true;
        }
        return false;
    }

    /**
     * The count is written into each hash, so changing it only affects new hashes; older ones are
     * checked with the count they carry.
     */
    private static final int PBKDF2_ITERATIONS = 600000;

    // Stored as pbkdf2$iterations$salt$hash; a plain-text entry saved before still matches and is hashed on login.
    private static String hashPassword(String password) {
        // A fresh 16-byte salt for each hash means the same password never gives the same stored
        // string twice.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2$" + PBKDF2_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, PBKDF2_ITERATIONS));
    }

    private static boolean passwordMatches(String stored, String password) {
        if (!stored.startsWith("pbkdf2$")) {
            return stored.equals(password);
        }
        // Splitting on a literal dollar sign gives prefix, iterations, salt and hash at indexes 0
        // to 3, and MessageDigest.isEqual compares the digests in constant time.
        String[] parts = stored.split("\\$");
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1])));
    }

    /**
     * A 256-bit key length makes the output 32 bytes; a missing algorithm is rethrown unchecked
     * rather than reported as a wrong password.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void authenticate(UUID uuid) {
        awaiting.remove(uuid);
        prompted.remove(uuid);
        authenticated.add(uuid);
    }

    public void deauthenticate(UUID uuid) { authenticated.remove(uuid); }
    public void clearAwaiting(UUID uuid) { awaiting.remove(uuid); }
    public void clearPrompted(UUID uuid) { prompted.remove(uuid); }
    /**
     * Clears only the three state sets; masked inventories, pre-auth locations, join hostnames and
     * pending transfers must be cleared through their own methods.
     */
    public void clearRuntimeState(UUID uuid) {
        authenticated.remove(uuid);
        awaiting.remove(uuid);
        prompted.remove(uuid);
    }
    public boolean isAuthenticated(UUID uuid) { return authenticated.contains(uuid); }
    public void setAwaiting(UUID uuid) { awaiting.add(uuid); }
    public boolean isAwaiting(UUID uuid) { return awaiting.contains(uuid); }
    public boolean wasPrompted(UUID uuid) { return prompted.contains(uuid); }
    public void markPrompted(UUID uuid) { prompted.add(uuid); }

    /**
     * Replaces any earlier session; expireAt must use the same clock as the now later passed to
     * tryRestoreTrustedSession.
     */
    public void storeTrustedSession(UUID uuid, String ip, long expireAt) {
        sessionsConfig.set(uuid.toString() + ".ip", ip);
        sessionsConfig.set(uuid.toString() + ".expire", expireAt);
        saveSessions();
    }

    /**
     * A session works once: on success it is deleted. The expiry is inclusive, so with expire 1000
     * a now of 1000 restores, while 1001 fails and leaves the entry in place.
     */
    public boolean tryRestoreTrustedSession(Player p, long now) {
        UUID uuid = p.getUniqueId();
        String playerIp = p.getAddress() == null ? "" : p.getAddress().getAddress().getHostAddress();
        if (!sessionsConfig.contains(uuid.toString())) return false;
        String sessionIp = sessionsConfig.getString(uuid.toString() + ".ip", "");
        long expire = sessionsConfig.getLong(uuid.toString() + ".expire", 0);
        if (now <= expire && sessionIp.equals(playerIp)) {
            authenticate(uuid);
            sessionsConfig.set(uuid.toString(), null);
            saveSessions();
            return true;
        }
        return false;
    }

    public void clearSessionFor(UUID uuid) {
        if (!sessionsConfig.contains(uuid.toString())) return;
        sessionsConfig.set(uuid.toString(), null);
        saveSessions();
    }

    public synchronized void markPendingTransfer(UUID uuid, long expireAt) {
        if (uuid == null) {
            return;
        }
        pendingTransfers.put(uuid, expireAt);
    }

    /**
     * Here an expiry equal to the current time already counts as expired.
     */
    public synchronized boolean isPendingTransfer(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        Long expiresAt = pendingTransfers.get(uuid);
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt <= System.currentTimeMillis()) {
            pendingTransfers.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * The entry is removed before any check, so a marker is spent whether this returns true or
     * false. True needs an unexpired marker and a non-blank, non-loopback route host.
     */
    public synchronized boolean consumePendingTransfer(UUID uuid, long now, String routeHost) {
        if (uuid == null) {
            return false;
        }
        Long expiresAt = pendingTransfers.get(uuid);
        if (expiresAt == null) {
            return false;
        }
        pendingTransfers.remove(uuid);
        if (expiresAt <= now) {
            return false;
        }
        if (routeHost == null || routeHost.isBlank()) {
            return false;
        }
        return !"127.0.0.1".equals(routeHost) && !"::1".equals(routeHost) && !"0:0:0:0:0:0:0:1".equals(routeHost);
    }

    public synchronized void clearPendingTransfer(UUID uuid) {
        if (uuid == null) {
            return;
        }
        pendingTransfers.remove(uuid);
    }

    /**
     * A hostname that normalizes to nothing clears the stored value rather than keeping the old
     * one.
     */
    public synchronized void rememberJoinHostname(UUID uuid, String hostname) {
        if (uuid == null) {
            return;
        }
        String normalized = normalizeHostname(hostname);
        if (normalized == null) {
            joinHostnames.remove(uuid);
            return;
        }
        joinHostnames.put(uuid, normalized);
    }

    public synchronized String getJoinHostname(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return joinHostnames.getOrDefault(uuid, "");
    }

    /**
     * Both sides are normalized, so a stored "lobby.host" matches "Lobby.Host:25565".
     */
    public synchronized boolean joinedViaHostname(UUID uuid, String hostname) {
        String stored = getJoinHostname(uuid);
        String normalized = normalizeHostname(hostname);
        return !stored.isBlank() && normalized != null && stored.equalsIgnoreCase(normalized);
    }

    public synchronized boolean hasTrackedJoinHostname(UUID uuid) {
        return !getJoinHostname(uuid).isBlank();
    }

    public synchronized void clearJoinHostname(UUID uuid) {
        if (uuid == null) {
            return;
        }
        joinHostnames.remove(uuid);
    }

    /**
     * The first remembered location wins, so later calls cannot replace it with a lobby position;
     * a clone is stored so the saved copy does not follow the player.
     */
    public synchronized void rememberPreAuthLocation(Player player, String lobbyWorldName) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (preAuthLocations.containsKey(uuid)) {
            return;
        }
        Location location = player.getLocation();
        if (location == null || location.getWorld() == null) {
            return;
        }
        preAuthLocations.put(uuid, location.clone());
    }

    /**
     * Unlike rememberPreAuthLocation this always replaces, and a null or worldless location
     * removes the entry.
     */
    public synchronized void overridePreAuthLocation(UUID uuid, Location location) {
        if (uuid == null) {
            return;
        }
        if (location == null || location.getWorld() == null) {
            preAuthLocations.remove(uuid);
            return;
        }
        preAuthLocations.put(uuid, location.clone());
    }

    /**
     * Removes the entry, so each remembered location is returned only once; null means nothing was
     * stored.
     */
    public synchronized Location consumePreAuthLocation(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Location location = preAuthLocations.remove(uuid);
        return location == null ? null : location.clone();
    }

    public synchronized void clearPreAuthLocation(UUID uuid) {
        if (uuid == null) {
            return;
        }
        preAuthLocations.remove(uuid);
    }

    // Lower-cases the host and strips any path, port, IPv6 brackets and trailing dots.
    private String normalizeHostname(String hostname) {
        if (hostname == null) {
            return null;
        }
        String normalized = hostname.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return null;
        }
        int slash = normalized.indexOf('/');
        if (slash >= 0) {
            normalized = normalized.substring(0, slash);
        }
        if (normalized.startsWith("[")) {
            int end = normalized.indexOf(']');
            if (end > 0) {
                normalized = normalized.substring(1, end);
            }
        } else {
            int colon = normalized.indexOf(':');
            if (colon >= 0) {
                normalized = normalized.substring(0, colon);
            }
        }
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.isBlank() ? null : normalized;
    }

    /**
     * Tries the named world, then "world", then the first NORMAL-environment world, and returns
     * null if none is loaded; adding 0.5 to x and z centres the point on the spawn block.
     */
    public synchronized Location getFallbackReturnLocation(String worldName) {
        World world = null;
        if (worldName != null && !worldName.isBlank()) {
            world = Bukkit.getWorld(worldName);
        }
        if (world == null) {
            world = Bukkit.getWorld("world");
        }
        if (world == null) {
            world = Bukkit.getWorlds().stream()
                    .filter(candidate -> candidate.getEnvironment() == World.Environment.NORMAL)
                    .findFirst()
                    .orElse(null);
        }
        if (world == null) {
            return null;
        }
        Location spawn = world.getSpawnLocation();
        return new Location(world, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, spawn.getYaw(), spawn.getPitch());
    }

    public synchronized boolean isInventoryMasked(UUID uuid) {
        return uuid != null && maskedInventories.containsKey(uuid);
    }

    /**
     * A second call does nothing, so the saved snapshot is never overwritten by the already
     * emptied inventory. Copies are taken before the slots are cleared, and the armour array is
     * always given four empty slots.
     */
    public synchronized void maskInventory(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (maskedInventories.containsKey(uuid)) {
            return;
        }
        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.storageContents = copyItems(player.getInventory().getStorageContents());
        snapshot.armorContents = copyItems(player.getInventory().getArmorContents());
        ItemStack offhand = player.getInventory().getItemInOffHand();
        snapshot.offHandItem = offhand == null ? null : offhand.clone();
        snapshot.heldSlot = player.getInventory().getHeldItemSlot();
        maskedInventories.put(uuid, snapshot);

        player.getInventory().setStorageContents(new ItemStack[player.getInventory().getStorageContents().length]);
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        player.getInventory().setHeldItemSlot(0);
        player.updateInventory();
    }

    /**
     * The held slot is clamped between 0 and the last storage index before it is applied.
     */
    public synchronized void restoreInventory(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        InventorySnapshot snapshot = maskedInventories.remove(uuid);
        if (snapshot == null) {
            return;
        }
        player.getInventory().setStorageContents(copyItems(snapshot.storageContents));
        player.getInventory().setArmorContents(copyItems(snapshot.armorContents));
        player.getInventory().setItemInOffHand(snapshot.offHandItem == null ? null : snapshot.offHandItem.clone());
        int safeSlot = Math.max(0, Math.min(player.getInventory().getStorageContents().length - 1, snapshot.heldSlot));
        player.getInventory().setHeldItemSlot(safeSlot);
        player.updateInventory();
    }

    /**
     * Clones each stack so the snapshot and the live inventory never share ItemStack objects; a
     * null source gives an empty array.
     */
    private ItemStack[] copyItems(ItemStack[] source) {
        if (source == null) {
            return new ItemStack[0];
        }
        ItemStack[] copy = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i] == null ? null : source[i].clone();
        }
        return copy;
    }

    /**
     * Authenticates whichever online player has exactly this name, and returns false when no such
     * player is online.
     */
    public boolean rapidLoginForce(String expectedName, Player admin, long trustedMillis) {
        Player actual = Bukkit.getPlayerExact(expectedName);
        if (actual == null) {
            return false;
        }
        authenticate(actual.getUniqueId());
        return true;
    }

    /**
     * Filled only by maskInventory with cloned items and read back by restoreInventory.
     */
    private static final class InventorySnapshot {
        private ItemStack[] storageContents;
        private ItemStack[] armorContents;
        private ItemStack offHandItem;
        private int heldSlot;
    }
}
