/*
 * Links Minecraft player UUIDs to Discord user ids through short one-time codes and keeps the
 * links in discord_links.yml. A player gets a code from issueCode, and linkByCode redeems it for a
 * Discord id; linkAccount sets a link directly and unlink removes it. Pending codes live only in
 * memory in one pair of mirrored maps, while links live in a second mirrored pair that saveLinks
 * writes to disk after every change and loadLinks reads on construction. Each public method is
 * synchronized on the instance, so the two maps of a pair change together.
 */
package com.telnemex.kingdoms.discord;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class DiscordLinkManager {
    /**
     * Typed target for toArray, giving purgeExpiredCodes a snapshot of the code keys it can remove
     * from while looping.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Outcome of a link attempt; a failure carries only a message, with null uuid and playerName.
     */
    public static final class LinkResult {
        private final boolean ok;
        private final String message;
        private final UUID uuid;
        private final String playerName;

        private LinkResult(boolean ok, String message, UUID uuid, String playerName) {
            this.ok = ok;
            this.message = message;
            this.uuid = uuid;
            this.playerName = playerName;
        }

        public boolean isOk() {
            return this.ok;
        }

        public String getMessage() {
            return this.message;
        }

        public UUID getUuid() {
            return this.uuid;
        }

        public String getPlayerName() {
            return this.playerName;
        }
    }

    /**
     * A pending code's owner, the player's name when it was issued, and its expiry in epoch
     * milliseconds.
     */
    public static final class LinkCode {
        private final UUID playerUuid;
        private final String playerName;
        private final long expiresAt;

        private LinkCode(UUID playerUuid, String playerName, long expiresAt) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.expiresAt = expiresAt;
        }
    }

    private static final char[] CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final int CODE_LENGTH = 4;
    /**
     * 5 * 60 * 1000 = 300000 ms, which getCodeTtlSeconds reports as 300.
     */
    private static final long CODE_TTL_MILLIS = 5L * 60L * 1000L;

    private final Main plugin;
    private final File linksFile;
    private FileConfiguration linksConfig;
    private final SecureRandom random = new SecureRandom();
    /**
     * Pending codes keyed by code; codeByUuid is its reverse, so a player holds at most one live
     * code.
     */
    private final Map<String, LinkCode> codesByCode = new ConcurrentHashMap<String, LinkCode>();
    private final Map<UUID, String> codeByUuid = new ConcurrentHashMap<UUID, String>();
    /**
     * Linked accounts in both directions; every method keeps the pairing one-to-one, and only
     * discordIdByUuid is written to the file.
     */
    private final Map<UUID, String> discordIdByUuid = new ConcurrentHashMap<UUID, String>();
    private final Map<String, UUID> uuidByDiscordId = new ConcurrentHashMap<String, UUID>();

    public DiscordLinkManager(Main plugin) {
        this.plugin = plugin;
        this.linksFile = new File(plugin.getDataFolder(), "discord_links.yml");
        // Links are loaded here, so lookups work as soon as the manager exists.
        this.loadLinks();
    }

    /**
     * Purges expired codes, then drops the player's previous code from both maps before storing
     * the new one, so only the newest code can be redeemed. Returns null for a null player.
     */
    public synchronized String issueCode(Player player) {
        if (player == null) {
            return null;
        }
        this.purgeExpiredCodes();
        UUID uuid = player.getUniqueId();
        String existingCode = this.codeByUuid.remove(uuid);
        if (existingCode != null) {
            this.codesByCode.remove(existingCode);
        }
        String code = this.newUniqueCode();
        long expiresAt = System.currentTimeMillis() + CODE_TTL_MILLIS;
        LinkCode entry = new LinkCode(uuid, player.getName(), expiresAt);
        this.codesByCode.put(code, entry);
        this.codeByUuid.put(uuid, code);
        return code;
    }

    public synchronized boolean isLinked(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        String discordId = this.discordIdByUuid.get(uuid);
        return discordId != null && !discordId.isBlank();
    }

    public synchronized long getCodeTtlSeconds() {
        return CODE_TTL_MILLIS / 1000L;
    }

    /**
     * Codes are single-use: the entry is removed on lookup, so a second redemption fails with the
     * invalid-or-expired message. The raw text is normalized first, so "ab-2c" is looked up as
     * "AB2C", and expired codes are purged before the lookup so they are rejected too.
     */
    public synchronized LinkResult linkByCode(String rawCode, String discordId) {
        if (rawCode == null || rawCode.isBlank()) {
            return new LinkResult(false, "Codigo vazio.", null, null);
        }
        if (discordId == null || discordId.isBlank()) {
            return new LinkResult(false, "Usuario Discord invalido.", null, null);
        }
        this.purgeExpiredCodes();
        String code = DiscordLinkManager.normalizeCode(rawCode);
        LinkCode link = this.codesByCode.remove(code);
        if (link == null) {
            return new LinkResult(false, "Codigo invalido ou expirado.", null, null);
        }
        // Both old pairings are cleared before the new one is stored: if Discord user D was linked
        // to player P1 and redeems P2's code, P1 loses its link, and any earlier Discord id of P2
        // is released.
        this.codeByUuid.remove(link.playerUuid);
        String oldDiscordId = this.discordIdByUuid.remove(link.playerUuid);
        if (oldDiscordId != null) {
            this.uuidByDiscordId.remove(oldDiscordId);
        }
        UUID oldUuid = this.uuidByDiscordId.remove(discordId);
        if (oldUuid != null) {
            this.discordIdByUuid.remove(oldUuid);
        }
        this.discordIdByUuid.put(link.playerUuid, discordId);
        this.uuidByDiscordId.put(discordId, link.playerUuid);
        this.saveLinks();
        String playerName = this.resolveName(link.playerUuid, link.playerName);
        return new LinkResult(true, "Conta vinculada com sucesso.", link.playerUuid, playerName);
    }

    /**
     * Same pairing rules as linkByCode but with no code step; playerName is used only when the
     * server knows no name for the uuid.
     */
    public synchronized LinkResult linkAccount(UUID uuid, String playerName, String discordId) {
        if (uuid == null) {
            return new LinkResult(false, "Jogador invalido.", null, null);
        }
        if (discordId == null || discordId.isBlank()) {
            return new LinkResult(false, "Usuario Discord invalido.", null, null);
        }

        String oldDiscordId = this.discordIdByUuid.remove(uuid);
        if (oldDiscordId != null) {
            this.uuidByDiscordId.remove(oldDiscordId);
        }
        UUID oldUuid = this.uuidByDiscordId.remove(discordId);
        if (oldUuid != null) {
            this.discordIdByUuid.remove(oldUuid);
        }
        this.discordIdByUuid.put(uuid, discordId);
        this.uuidByDiscordId.put(discordId, uuid);
        this.saveLinks();

        String resolvedName = this.resolveName(uuid, playerName);
        return new LinkResult(true, "Conta vinculada com sucesso.", uuid, resolvedName);
    }

    public synchronized String getDiscordId(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return this.discordIdByUuid.get(uuid);
    }

    public synchronized UUID getUuidByDiscordId(String discordId) {
        if (discordId == null || discordId.isBlank()) {
            return null;
        }
        return this.uuidByDiscordId.get(discordId);
    }

    /**
     * Returns the Discord id that was removed, or null when the player had none; the file is
     * rewritten only in the first case.
     */
    public synchronized String unlink(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String discordId = this.discordIdByUuid.remove(uuid);
        if (discordId == null || discordId.isBlank()) {
            return null;
        }
        this.uuidByDiscordId.remove(discordId);
        this.saveLinks();
        return discordId;
    }

    public synchronized void shutdown() {
        this.saveLinks();
    }

    /**
     * Walks a snapshot of the keys so entries can be removed during the loop. A code whose
     * expiresAt equals now counts as expired, since only expiresAt > now survives.
     */
    private synchronized void purgeExpiredCodes() {
        long now = System.currentTimeMillis();
        for (String code : this.codesByCode.keySet().toArray(EMPTY_ARRAY)) {
            LinkCode link = this.codesByCode.get(code);
            if (link == null || link.expiresAt > now) continue;
            this.codesByCode.remove(code);
            this.codeByUuid.remove(link.playerUuid);
        }
    }

    /**
     * Prefers the online name, then the server's cached offline name, then the given fallback, and
     * last the first 8 characters of the UUID string, which is its first hex group.
     */
    private String resolveName(UUID uuid, String fallback) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline != null && offline.getName() != null && !offline.getName().isBlank()) {
            return offline.getName();
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return uuid.toString().substring(0, 8);
    }

    /**
     * Draws up to 200 codes and returns the first one not already pending; if all 200 are taken,
     * one more draw is returned without checking.
     */
    private String newUniqueCode() {
        for (int attempts = 0; attempts < 200; ++attempts) {
            String code = this.randomCode();
            if (this.codesByCode.containsKey(code)) continue;
            return code;
        }
        return this.randomCode();
    }

    /**
     * Each symbol is drawn independently from SecureRandom.
     */
    private String randomCode() {
        char[] out = new char[CODE_LENGTH];
        for (int i = 0; i < out.length; ++i) {
            out[i] = CODE_CHARS[this.random.nextInt(CODE_CHARS.length)];
        }
        return new String(out);
    }

    /**
     * Keeps only letters and digits, uppercased, with no length limit, so longer input simply
     * finds no code. raw is non-null here because linkByCode checks it first.
     */
    private static String normalizeCode(String raw) {
        StringBuilder clean = new StringBuilder(8);
        for (int i = 0; i < raw.length(); ++i) {
            char c = raw.charAt(i);
            if (!Character.isLetterOrDigit(c)) continue;
            clean.append(Character.toUpperCase(c));
        }
        return clean.toString();
    }

    /**
     * A missing file is created empty, and a failure to create it is ignored. Both link maps are
     * cleared before reading, and entries with a blank discordId are skipped.
     */
    private void loadLinks() {
        if (!this.linksFile.exists()) {
            try {
                this.linksFile.getParentFile().mkdirs();
                this.linksFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        this.linksConfig = YamlConfiguration.loadConfiguration(this.linksFile);
        this.discordIdByUuid.clear();
        this.uuidByDiscordId.clear();
        if (this.linksConfig.getConfigurationSection("links") == null) {
            return;
        }
        for (String raw : this.linksConfig.getConfigurationSection("links").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(raw);
                String discordId = this.linksConfig.getString("links." + raw + ".discordId", "");
                if (discordId == null || discordId.isBlank()) continue;
                this.discordIdByUuid.put(uuid, discordId);
                this.uuidByDiscordId.put(discordId, uuid);
            } catch (Exception ignored) {
                // entries whose key is not a valid UUID are skipped
            }
        }
    }

    /**
     * Clears the whole links section and rebuilds it from discordIdByUuid, so removed links vanish
     * from the file; a save error is only logged and the in-memory links stay as they are.
     */
    private synchronized void saveLinks() {
        if (this.linksConfig == null) {
            this.linksConfig = YamlConfiguration.loadConfiguration(this.linksFile);
        }
        this.linksConfig.set("links", null);
        for (Map.Entry<UUID, String> entry : this.discordIdByUuid.entrySet()) {
            String path = "links." + entry.getKey().toString();
            this.linksConfig.set(path + ".discordId", entry.getValue());
        }
        try {
            this.linksConfig.save(this.linksFile);
        } catch (IOException e) {
            this.plugin.getLogger().warning("Falha ao salvar discord_links.yml: " + e.getMessage());
        }
    }
}
