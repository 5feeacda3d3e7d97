/*
 * Issues and redeems single-use codes that grant a VIP type through VipManager, keeping unredeemed
 * codes in keys.yml under keys.<code>. createKey stores a random 12-character code with a validity
 * rule. redeem removes the code from memory and file before anything else, so a code is consumed
 * even if the grant is then refused as expired. Every write path updates the map and the YAML
 * config together. purgeExpired runs on load, before create and redeem, and every minute on the
 * scheduler, dropping UNTIL codes whose deadline has passed.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class VipKeyManager {

    /**
     * 20 ticks per second times 60, so once a minute at the normal tick rate.
     */
    private static final long CHECK_INTERVAL_TICKS = 20L * 60L;
    /**
     * A positive integer followed by exactly one unit letter, such as 30d or 12h. Combined forms
     * such as 1d12h do not match.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)([smhd])$", Pattern.CASE_INSENSITIVE);
    /**
     * Input form for UNTIL deadlines, with an underscore between date and time. The display form
     * in formatDateTime uses a space instead.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm");
    private static final char[] KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    /**
     * 12 symbols drawn from 32 give 32^12 = 2^60 possible codes.
     */
    private static final int KEY_LENGTH = 12;

    private final Main plugin;
    private final VipManager vipManager;
    private final File file;
    private FileConfiguration config;
    /**
     * Keyed by the normalized code: uppercase, with no dashes or spaces.
     */
    private final Map<String, VipKey> keys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public VipKeyManager(Main plugin, VipManager vipManager) {
        this.plugin = plugin;
        this.vipManager = vipManager;
        this.file = new File(plugin.getDataFolder(), "keys.yml");
        loadKeys();
        scheduleExpiryCheck();
    }

    public String createKey(String input, ValidityRule rule) {
        String vipKey = vipManager.resolveVipKey(input);
        // A blank resolved type or a null rule makes this return null, so callers must handle
        // null.
        if (vipKey.isBlank() || rule == null) {
            return null;
        }
        // Expired codes are dropped first, so a freshly generated code may reuse one that just
        // expired.
        purgeExpired();
        String key = generateUniqueKey();
        long createdAt = System.currentTimeMillis();
        keys.put(key, new VipKey(vipKey, rule.getMode(), rule.getValue(), createdAt));
        String base = "keys." + key + ".";
        config.set(base + "vipType", vipKey);
        config.set(base + "mode", rule.getMode().name());
        config.set(base + "value", rule.getValue());
        config.set(base + "createdAt", createdAt);
        saveKeys();
        return key;
    }

    public String redeem(Player player, String rawKey) {
        if (player == null) {
            return "Somente jogador pode usar essa chave.";
        }
        if (rawKey == null || rawKey.isBlank()) {
            return "Uso: /chave <codigo>";
        }
        // Lets players type a code in lowercase or with dashes or spaces, so "abcd-efgh-jkmn"
        // matches ABCDEFGHJKMN.
        String key = normalizeKey(rawKey);
        purgeExpired();
        // Removal happens before any further check and is saved at once, so a failed redeem still
        // uses up the code.
        VipKey vipKey = keys.remove(key);
        if (vipKey == null) {
            return "Chave invalida ou expirada.";
        }
        config.set("keys." + key, null);
        saveKeys();

        long now = System.currentTimeMillis();
        long until;
        // DURATION counts from redemption, not creation, so a 30d code redeemed a week after
        // creation still gives 30 days. UNTIL is an absolute epoch-ms deadline, and INFINITE
        // becomes -1.
        switch (vipKey.mode) {
            case DURATION -> until = now + vipKey.value;
            case UNTIL -> until = vipKey.value;
            case INFINITE -> until = -1L;
            default -> until = -1L;
        }

        // Any value of 0 or less skips this check and is treated as permanent below.
        if (until > 0 && until <= now) {
            return "Chave expirada.";
        }

        vipManager.setVipWithExpiry(player.getUniqueId(), vipKey.vipType, until);
        String display = vipManager.getDisplayName(vipKey.vipType);
        if (until <= 0) {
            return "Chave ativada! VIP " + display + " aplicado (infinito).";
        }
        return "Chave ativada! VIP " + display + " aplicado ate " + formatDateTime(until) + ".";
    }

    public static ValidityRule parseValidity(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Lowercasing lets "Infinito" and "30D" match; the date pattern contains only digits and
        // separators, so it is unaffected.
        String input = raw.trim().toLowerCase(Locale.ROOT);
        if (input.equals("infinito") || input.equals("infinite") || input.equals("permanente")) {
            return new ValidityRule(ValidityMode.INFINITE, -1L);
        }

        Matcher matcher = DURATION_PATTERN.matcher(input);
        if (matcher.matches()) {
            long amount;
            try {
                // A run of digits too long for a long, such as twenty nines, ends up here.
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException ex) {
                return null;
            }
            // Zero is rejected, so "0d" gives null.
            if (amount <= 0) {
                return null;
            }
            char unit = Character.toLowerCase(matcher.group(2).charAt(0));
            long multiplier = switch (unit) {
                case 's' -> 1000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                // The pattern only admits s, m, h or d, so this branch exists only because the
                // switch must cover every char.
                default -> -1L;
            };
            if (multiplier <= 0) {
                return null;
            }
            // For example, 7d gives 7 × 86,400,000 = 604,800,000 ms.
            long millis = amount * multiplier;
            return new ValidityRule(ValidityMode.DURATION, millis);
        }

        try {
            LocalDateTime dt = LocalDateTime.parse(input, DATE_FORMAT);
            // The date is read in the server's default time zone, and a moment at or before now is
            // rejected.
            long millis = dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (millis <= System.currentTimeMillis()) {
                return null;
            }
            return new ValidityRule(ValidityMode.UNTIL, millis);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Durations are shown as a length and deadlines as a date; for example, 90,000,000 ms is shown
     * as "1d 1h".
     */
    public static String describeValidity(ValidityRule rule) {
        if (rule == null) {
            return "invalida";
        }
        return switch (rule.getMode()) {
            case INFINITE -> "infinito";
            case DURATION -> formatDuration(rule.getValue());
            case UNTIL -> formatDateTime(rule.getValue());
        };
    }

    public void shutdown() {
        saveKeys();
    }

    private void scheduleExpiryCheck() {
        // Runs on the main thread, first after one minute and then every minute.
        Bukkit.getScheduler().runTaskTimer(plugin, this::purgeExpired, CHECK_INTERVAL_TICKS, CHECK_INTERVAL_TICKS);
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        boolean removedAny = false;
        // Removing while iterating is allowed because ConcurrentHashMap iterators do not throw
        // ConcurrentModificationException. Only UNTIL codes can expire here.
        for (Map.Entry<String, VipKey> entry : keys.entrySet()) {
            VipKey vipKey = entry.getValue();
            if (vipKey.mode == ValidityMode.UNTIL && vipKey.value <= now) {
                keys.remove(entry.getKey());
                config.set("keys." + entry.getKey(), null);
                removedAny = true;
            }
        }
        // Saves only when something was removed, so the minute timer does not rewrite an unchanged
        // file.
        if (removedAny) {
            saveKeys();
        }
    }

    private void loadKeys() {
        if (!file.exists()) {
            try { file.getParentFile().mkdirs(); file.createNewFile(); } catch (IOException ignored) {}
        }
        config = YamlConfiguration.loadConfiguration(file);
        keys.clear();
        // A file without a keys section loads as zero codes.
        if (config.getConfigurationSection("keys") == null) return;
        for (String key : config.getConfigurationSection("keys").getKeys(false)) {
            try {
                String base = "keys." + key + ".";
                // Types are resolved again on load. Entries whose type resolves blank are skipped
                // in memory but stay in the file.
                String vipType = vipManager.resolveVipKey(config.getString(base + "vipType", ""));
                if (vipType.isBlank()) continue;
                // A missing mode defaults to INFINITE, while an unknown mode name throws and the
                // broad catch skips that entry.
                ValidityMode mode = ValidityMode.valueOf(config.getString(base + "mode", ValidityMode.INFINITE.name()));
                long value = config.getLong(base + "value", -1L);
                long createdAt = config.getLong(base + "createdAt", System.currentTimeMillis());
                // Stored under the normalized form, which is the form redeem looks up.
                keys.put(normalizeKey(key), new VipKey(vipType, mode, value, createdAt));
            } catch (Exception ignored) {}
        }
        // Drops deadlines that passed while the server was offline.
        purgeExpired();
    }

    private void saveKeys() {
        try { config.save(file); } catch (IOException e) { plugin.getLogger().warning("Falha ao salvar keys.yml: " + e.getMessage()); }
    }

    private String generateUniqueKey() {
        String key;
        // Draws again until the code is not already in the map; with 2^60 possibilities, this
        // almost always takes one draw.
        do {
            key = randomKey();
        } while (keys.containsKey(key));
        return key;
    }

    private String randomKey() {
        char[] out = new char[KEY_LENGTH];
        for (int i = 0; i < KEY_LENGTH; i++) {
            // Each symbol is drawn independently from the 32 using SecureRandom.
            out[i] = KEY_CHARS[random.nextInt(KEY_CHARS.length)];
        }
        return new String(out);
    }

    private static String normalizeKey(String raw) {
        return raw.trim().replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000L);
        long days = totalSeconds / 86400;
        totalSeconds %= 86400;
        long hours = totalSeconds / 3600;
        totalSeconds %= 3600;
        long minutes = totalSeconds / 60;
        totalSeconds %= 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds are shown when nonzero or when nothing else was printed. So 0 ms gives "0s" and
        // 60,000 ms gives "1m", and negatives are clamped to "0s" above.
        if (totalSeconds > 0 || sb.length() == 0) sb.append(totalSeconds).append("s");
        return sb.toString().trim();
    }

    private static String formatDateTime(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    public enum ValidityMode { INFINITE, DURATION, UNTIL }

    /**
     * The meaning of value depends on mode: a length in ms for DURATION, epoch ms for UNTIL, and
     * -1 for INFINITE.
     */
    public static final class ValidityRule {
        private final ValidityMode mode;
        private final long value;
        public ValidityRule(ValidityMode mode, long value) { this.mode = mode; this.value = value; }
        public ValidityMode getMode() { return mode; }
        public long getValue() { return value; }
    }

    /**
     * One stored entry per unredeemed code, using the same mode and value meaning as ValidityRule.
     */
    private static final class VipKey {
        private final String vipType; private final ValidityMode mode; private final long value; private final long createdAt;
        private VipKey(String vipType, ValidityMode mode, long value, long createdAt) { this.vipType = vipType; this.mode = mode; this.value = value; this.createdAt = createdAt; }
    }
}
