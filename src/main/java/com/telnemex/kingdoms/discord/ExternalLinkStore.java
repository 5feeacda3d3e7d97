/*
 * Stores Discord link requests, keyed by code, in a tab-separated text file with one row per
 * request. createRequest writes a pending row, findPending returns it while it is pending, has a
 * Discord user id and has not expired, and markLinked stamps it with the player who used it. Each
 * call reads the whole file with readAll, changes the map and writes it all back through writeAll,
 * and expireStale marks overdue pending rows as expired whenever findPending runs. The methods are
 * synchronized on the instance, which orders calls within this object only.
 */
package com.telnemex.kingdoms.discord;

import com.telnemex.kingdoms.Main;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ExternalLinkStore {
    private static final int ENTRY_LIMIT = 10;

    private final Main plugin;
    private final Path requestFile;

    public ExternalLinkStore(Main plugin) {
        this.plugin = plugin;
        // The path is read from config once here; later config edits do not move it.
        this.requestFile = resolveFile(plugin);
    }

    /**
     * Returns null when the code is blank, the file cannot be read, the row is missing or not
     * pending, or it has no Discord user id; a blank status counts as pending. Rows that
     * expireStale changed are saved on every path out, and an unreadable file is never rewritten.
     */
    public synchronized PendingRequest findPending(String code) {
        String normalizedCode = normalizeCode(code);
        if (normalizedCode.isBlank()) {
            return null;
        }
        Map<String, StoredRequest> all = readAll();
        if (all == null) {
            return null;
        }
        boolean mutated = this.expireStale(all);
        StoredRequest stored = all.get(normalizedCode);
        if (stored == null) {
            if (mutated) {
                writeAll(all);
            }
            return null;
        }
        if (!"pending".equalsIgnoreCase(this.defaultIfBlank(stored.status, "pending"))) {
            if (mutated) {
                writeAll(all);
            }
            return null;
        }
        if (stored.discordUserId == null || stored.discordUserId.isBlank()) {
            if (mutated) {
                writeAll(all);
            }
            return null;
        }
        if (stored.expiresAt > 0L && stored.expiresAt <= System.currentTimeMillis()) {
            stored.status = "expired";
            writeAll(all);
            return null;
        }
        if (mutated) {
            writeAll(all);
        }
        return new PendingRequest(stored.code, stored.discordUserId,
                stored.guildId, stored.channelId, stored.expiresAt);
    }

    /**
     * Does not check the status, so an expired row is also marked linked; an unknown code or an
     * unreadable file leaves the file unchanged. A null uuid is stored as an empty string.
     */
    public synchronized void markLinked(String code, UUID uuid, String playerName) {
        String normalizedCode = normalizeCode(code);
        if (normalizedCode.isBlank()) {
            return;
        }
        Map<String, StoredRequest> all = readAll();
        StoredRequest stored = all == null ? null : all.get(normalizedCode);
        if (stored == null) {
            return;
        }
        stored.status = "linked";
        stored.linkedPlayerUuid = uuid == null ? "" : uuid.toString();
        stored.linkedPlayerName = sanitize(playerName);
        stored.linkedAt = System.currentTimeMillis();
        writeAll(all);
    }

    /**
     * Replaces any row with the same code, resetting createdAt and the linked fields to a fresh
     * pending state. expiresAt is absolute epoch milliseconds; 0 or a negative value never
     * expires, because expireStale and findPending only expire values above 0.
     */
    public synchronized void createRequest(String code, String discordUserId, long guildId,
                                           long channelId, long expiresAt) {
        String normalizedCode = normalizeCode(code);
        if (normalizedCode.isBlank()) {
            return;
        }
        if (discordUserId == null || discordUserId.isBlank()) {
            return;
        }
        Map<String, StoredRequest> all = readAll();
        if (all == null) {
            return;
        }
        StoredRequest stored = all.computeIfAbsent(normalizedCode, key -> new StoredRequest());
        stored.code = normalizedCode;
        stored.discordUserId = sanitize(discordUserId);
        stored.guildId = guildId;
        stored.channelId = channelId;
        stored.createdAt = System.currentTimeMillis();
        stored.expiresAt = expiresAt;
        stored.status = "pending";
        stored.linkedPlayerUuid = "";
        stored.linkedPlayerName = "";
        stored.linkedAt = 0L;
        writeAll(all);
    }

    /**
     * A configured relative path is resolved against the data folder and normalized, so
     * "shared/../req.tsv" becomes the data folder's req.tsv; an absolute path is used as is, and a
     * blank setting uses discord_external_requests.tsv in the data folder.
     */
    private Path resolveFile(Main plugin) {
        String configured = plugin.getConfig().getString("discordLink.externalRequestFile", "").trim();
        if (!configured.isEmpty()) {
            Path path = Path.of(configured);
            return path.isAbsolute() ? path : plugin.getDataFolder().toPath().resolve(path).normalize();
        }
        return plugin.getDataFolder().toPath().resolve("discord_external_requests.tsv");
    }

    /**
     * A missing file yields an empty map. Blank lines, lines starting with # and rows with fewer
     * than 10 columns are skipped; split with limit -1 keeps trailing empty fields, so a row whose
     * last columns are empty still has 10. A later row with the same code replaces the earlier one
     * but keeps its position in the LinkedHashMap.
     */
    private Map<String, StoredRequest> readAll() {
        Map<String, StoredRequest> out = new LinkedHashMap<>();
        if (!Files.exists(this.requestFile)) {
            return out;
        }
        try {
            List<String> lines = Files.readAllLines(this.requestFile, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line == null || line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\t", -1);
                if (parts.length < 10) {
                    continue;
                }
                StoredRequest stored = new StoredRequest();
                stored.code = normalizeCode(parts[0]);
                if (stored.code.isBlank()) {
                    continue;
                }
                stored.discordUserId = parts[1];
                // Unparsable numbers become 0, which for expiresAt means the row never expires.
                stored.guildId = this.parseLong(parts[2]);
                stored.channelId = this.parseLong(parts[3]);
                stored.createdAt = this.parseLong(parts[4]);
                stored.expiresAt = this.parseLong(parts[5]);
                stored.status = this.defaultIfBlank(parts[6], "pending");
                stored.linkedPlayerUuid = parts[7];
                stored.linkedPlayerName = parts[8];
                stored.linkedAt = this.parseLong(parts[9]);
                out.put(stored.code, stored);
            }
        } catch (IOException ex) {
            this.plugin.getLogger().warning("Falha ao ler codigo externo de vinculo em "
                    + this.requestFile + ": " + ex.getMessage());
            // A file that cannot be read gives null, so no caller rewrites it and loses its rows.
            return null;
        }
        return out;
    }

    /**
     * Writes a header line and then one row per entry in the column order readAll expects. Text
     * fields pass through sanitize so a tab or line break inside a value cannot split a row or a
     * column.
     */
    private void writeAll(Map<String, StoredRequest> entries) {
        try {
            if (this.requestFile.getParent() != null) {
                Files.createDirectories(this.requestFile.getParent());
            }
            StringBuilder builder = new StringBuilder();
            builder.append("# code\tdiscordUserId\tguildId\tchannelId\tcreatedAt\texpiresAt\tstatus\tlinkedPlayerUuid\tlinkedPlayerName\tlinkedAt\n");
            for (StoredRequest stored : entries.values()) {
                if (stored == null || stored.code == null || stored.code.isBlank()) {
                    continue;
                }
                builder.append(normalizeCode(stored.code)).append('\t')
                        .append(this.sanitize(stored.discordUserId)).append('\t')
                        .append(stored.guildId).append('\t')
                        .append(stored.channelId).append('\t')
                        .append(stored.createdAt).append('\t')
                        .append(stored.expiresAt).append('\t')
                        .append(this.sanitize(stored.status)).append('\t')
                        .append(this.sanitize(stored.linkedPlayerUuid)).append('\t')
                        .append(this.sanitize(stored.linkedPlayerName)).append('\t')
                        .append(stored.linkedAt).append('\n');
            }
            // write to a temporary file first, then swap it in atomically
            Path tmp = this.requestFile.resolveSibling(this.requestFile.getFileName().toString() + ".tmp");
            // If writing or moving fails, only a warning is logged and the previous file stays in
            // place.
            Files.writeString(tmp, builder.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, this.requestFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            this.plugin.getLogger().warning("Falha ao salvar codigo externo de vinculo em "
                    + this.requestFile + ": " + ex.getMessage());
        }
    }

    /**
     * A row changes only when its status is pending (blank counts) and 0 < expiresAt <= now; for
     * example expiresAt 1000 at now 1000 becomes expired. Returns whether any row changed so
     * callers can skip the write.
     */
    private boolean expireStale(Map<String, StoredRequest> entries) {
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (StoredRequest stored : entries.values()) {
            if (stored == null) {
                continue;
            }
            if (!"pending".equalsIgnoreCase(this.defaultIfBlank(stored.status, "pending"))) {
                continue;
            }
            if (stored.expiresAt <= 0L || stored.expiresAt > now) {
                continue;
            }
            stored.status = "expired";
            changed = true;
        }
        return changed;
    }

    /**
     * Blank or malformed text gives 0 instead of an exception, so one bad column does not drop the
     * row.
     */
    private long parseLong(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Null becomes empty, tabs and line breaks become spaces, and the ends are trimmed.
     */
    private String sanitize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Keeps only letters and digits, uppercased: " ab-12 " becomes "AB12"; null gives an empty
     * string, which every caller treats as no code.
     */
    private String normalizeCode(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder(8);
        for (int i = 0; i < raw.length(); ++i) {
            char c = raw.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                continue;
            }
            clean.append(Character.toUpperCase(c));
        }
        return clean.toString().trim().toUpperCase(Locale.ROOT);
    }

    private String defaultIfBlank(String raw, String fallback) {
        return raw == null || raw.isBlank() ? fallback : raw;
    }

    /**
     * Mutable row with one field per file column, in file order; the defaults match an empty
     * pending request.
     */
    private static final class StoredRequest {
        private String code = "";
        private String discordUserId = "";
        private long guildId;
        private long channelId;
        private long createdAt;
        private long expiresAt;
        private String status = "pending";
        private String linkedPlayerUuid = "";
        private String linkedPlayerName = "";
        private long linkedAt;
    }

    /**
     * Read-only copy of a pending row's request fields, without the linked-player columns.
     */
    public static final class PendingRequest {
        private final String code;
        private final String discordUserId;
        private final long guildId;
        private final long channelId;
        private final long expiresAt;

        private PendingRequest(String code, String discordUserId, long guildId, long channelId,
                               long expiresAt) {
            this.code = code;
            this.discordUserId = discordUserId;
            this.guildId = guildId;
            this.channelId = channelId;
            this.expiresAt = expiresAt;
        }

        public String getCode() {
            return this.code;
        }

        public String getDiscordUserId() {
            return this.discordUserId;
        }

        public long getGuildId() {
            return this.guildId;
        }

        public long getChannelId() {
            return this.channelId;
        }

        public long getExpiresAt() {
            return this.expiresAt;
        }
    }
}
