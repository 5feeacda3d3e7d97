/*
 * Keeps each player's nickname in a UUID-keyed concurrent map that is mirrored to nicknames.yml,
 * loaded once in the constructor. setNickname and clearNickname check permission, validate, update
 * the map, write the YAML under a lock on the configuration object, then call refreshDisplay.
 * refreshDisplay pushes the shown name onto the player entity and asks the TeamManager to rebuild
 * scoreboards, both at once and again two ticks later. findPlayerByName and resolveName are the
 * read side: they map typed names or UUIDs back to players or shown names. Allowed characters
 * depend on three plugin config flags that are read on every check, so config changes apply
 * without a reload.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class NicknameManager {

    /**
     * Outcome of setNickname and clearNickname; NO_PERMISSION also covers a null player.
     */
    public enum NickResult {
        CHANGED,
        CLEARED,
        INVALID,
        TAKEN,
        NO_PERMISSION
    }

    /**
     * Inclusive length bounds, checked after trimming.
     */
    private static final int MIN_LENGTH = 3;
    private static final int MAX_LENGTH = 16;

    private final Main plugin;
    private final File nicknamesFile;
    private final YamlConfiguration nicknamesConfig;
    /**
     * Holds only nicknames that passed isValidNickname when stored or loaded; a UUID with no
     * nickname has no entry rather than an empty value.
     */
    private final Map<UUID, String> nicknames = new ConcurrentHashMap<>();

    public NicknameManager(Main plugin) {
        this.plugin = plugin;
        this.nicknamesFile = new File(plugin.getDataFolder(), "nicknames.yml");
        // Loads the file even if it does not exist yet (giving an empty configuration); the file
        // is created on the first save.
        this.nicknamesConfig = YamlConfiguration.loadConfiguration(nicknamesFile);
        loadNicknames();
    }

    public String getNickname(Player player) {
        if (player == null) return "";
        return getNicknameByUuid(player.getUniqueId());
    }

    public String getNicknameByUuid(UUID uuid) {
        if (uuid == null) return "";
        // Absent or null UUIDs give an empty string, so callers test isBlank() instead of null.
        return nicknames.getOrDefault(uuid, "");
    }

    public boolean hasNickname(UUID uuid) {
        return uuid != null && nicknames.containsKey(uuid);
    }

    public String getDisplayNameOrName(Player player) {
        if (player == null) return "";
        return resolveName(player.getUniqueId(), player.getName());
    }

    public String resolveName(UUID uuid, String fallback) {
        String nickname = getNicknameByUuid(uuid);
        // A blank nickname falls back to the given name; for example a player with no nickname and
        // account name "Steve" resolves to "Steve", and a null fallback gives "".
        return nickname.isBlank() ? (fallback == null ? "" : fallback) : nickname;
    }

    // Real player names take precedence over nicknames.
    public Player findPlayerByName(String input) {
        if (input == null || input.isBlank()) return null;

        // Trimming means " Steve " matches the account "Steve".
        final String target = input.trim();

        // The first loop checks account names for every online player before any nickname is
        // looked at, so a nickname can never hide a real player with that name.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(target)) {
                return online;
            }
        }

        // Nickname matches are case-insensitive; if two players somehow share a nickname, the
        // first in online-player order wins.
        for (Player online : Bukkit.getOnlinePlayers()) {
            String nick = getNickname(online);
            if (!nick.isBlank() && nick.equalsIgnoreCase(target)) {
                return online;
            }
        }

        return null;
    }

    public String getDisplayName(Player player) {
        return getDisplayNameOrName(player);
    }

    /**
     * The player argument is not used; only null is replaced by "".
     */
    public String orEmpty(Player player, String vanilla) {
        return vanilla == null ? "" : vanilla;
    }

    public NickResult setNickname(Player player, String rawNickname) {
        // Permission is checked before input is looked at, so a player without rights gets
        // NO_PERMISSION even for invalid text.
        if (player == null || !canUseNickname(player)) {
            return NickResult.NO_PERMISSION;
        }

        final String nickname = normalize(rawNickname);

        if (!isValidNickname(nickname)) {
            return NickResult.INVALID;
        }

        // Choosing one's own account name removes the nickname.
        if (nickname.equalsIgnoreCase(player.getName())) {
            // clearNickname checks permission again and returns CLEARED, so typing your own name
            // in any case (for example "steve" for "Steve") gives CLEARED, not CHANGED.
            return clearNickname(player);
        }

        // Uses the trimmed nickname, so " Alex" and "alex" clash with an existing "Alex".
        if (isNameTaken(player.getUniqueId(), nickname)) {
            return NickResult.TAKEN;
        }

        final UUID uuid = player.getUniqueId();
        // The map is updated before the file write; if saving fails, the nickname stays active in
        // memory and only a warning is logged.
        nicknames.put(uuid, nickname);

        synchronized (nicknamesConfig) {
            String base = uuid.toString();
            nicknamesConfig.set(base + ".nickname", nickname);
            // The account name is stored next to the nickname; this class never reads it back.
            nicknamesConfig.set(base + ".lastName", player.getName());
            saveFile();
        }

        refreshDisplay(player);
        return NickResult.CHANGED;
    }

    public NickResult clearNickname(Player player) {
        if (player == null || !canUseNickname(player)) {
            return NickResult.NO_PERMISSION;
        }

        final UUID uuid = player.getUniqueId();
        nicknames.remove(uuid);

        synchronized (nicknamesConfig) {
            // Setting the UUID key to null removes the whole section, including lastName.
            nicknamesConfig.set(uuid.toString(), null);
            saveFile();
        }

        refreshDisplay(player);
        return NickResult.CLEARED;
    }

    /**
     * The first check that succeeds grants access: op or either permission node, then a DONO team,
     * then a DONO cargo, then VIP; a missing manager skips only its own check.
     */
    public boolean canUseNickname(Player player) {
        if (player == null) return false;
        if (player.isOp()
                || player.hasPermission("kingdoms.admin")
                || player.hasPermission("kingdoms.nick")) {
            return true;
        }

        final UUID uuid = player.getUniqueId();
        if (plugin.getTeamManager() != null && plugin.getTeamManager().getTeamType(uuid) == TeamType.DONO) {
            return true;
        }
        if (plugin.getCargoManager() != null && plugin.getCargoManager().getCargoType(uuid) == CargoType.DONO) {
            return true;
        }
        return plugin.getVipManager() != null && plugin.getVipManager().hasVip(uuid);
    }

    public void refreshDisplay(Player player) {
        if (player == null) return;

        String nickname = getNickname(player);
        // The account name is used whenever no nickname is set, so clearing a nickname restores
        // the normal display.
        String shownName = nickname.isBlank() ? player.getName() : nickname;
        Component displayName = Component.text(shownName, NamedTextColor.WHITE);

        // Each call is wrapped on its own so that a failure in one of these setters does not stop
        // the others or the scoreboard refresh below.
        try { player.displayName(displayName); } catch (Throwable ignored) {}
        try { player.setDisplayName(shownName); } catch (Throwable ignored) {}
        try {
            // The entity custom name is shown only while a nickname exists; clearing sets it to
            // null and hides it.
            player.customName(nickname.isBlank() ? null : displayName);
            player.setCustomNameVisible(!nickname.isBlank());
        } catch (Throwable ignored) {}

        if (plugin.getTeamManager() != null) {
            plugin.getTeamManager().refreshPlayer(player);
            plugin.getTeamManager().refreshAll();

            // Runs the same refresh again 2 ticks later (a Bukkit scheduler delay) as long as the
            // player is still online.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && plugin.getTeamManager() != null) {
                    plugin.getTeamManager().refreshPlayer(player);
                    plugin.getTeamManager().refreshAll();
                }
            }, 2L);
        }

        // Sends the command tree again; failures are ignored.
        try { player.updateCommands(); } catch (Throwable ignored) {}
    }

    public void refreshAllDisplays() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            refreshDisplay(online);
        }
    }

    /**
     * No dirty flag is kept here, so this always writes the file.
     */
    public void saveIfNeeded() {
        synchronized (nicknamesConfig) {
            saveFile();
        }
    }

    private void loadNicknames() {
        nicknames.clear();

        // Only top-level keys are read; keys that are not UUIDs make UUID.fromString throw
        // IllegalArgumentException and are skipped by the catch below.
        for (String key : nicknamesConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                String nick = normalize(nicknamesConfig.getString(key + ".nickname", ""));

                // Older entries store the nickname directly under the UUID key.
                if (nick.isBlank()) {
                    nick = normalize(nicknamesConfig.getString(key, ""));
                }

                // Entries that fail the current rules (for example a dot after allowDot is turned
                // off) are left out of the map but stay in the file.
                if (isValidNickname(nick)) {
                    nicknames.put(uuid, nick);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private boolean isNameTaken(UUID uuid, String nickname) {
        String wanted = nickname.toLowerCase(Locale.ROOT);

        // Account names of other online players count as taken; offline account names are not
        // checked.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.getUniqueId().equals(uuid) && online.getName().equalsIgnoreCase(nickname)) {
                return true;
            }
        }

        // Nicknames of every other stored UUID count, online or not; the caller's own UUID is
        // skipped, so setting the same nickname again in a different case is allowed.
        for (Map.Entry<UUID, String> entry : nicknames.entrySet()) {
            if (!entry.getKey().equals(uuid) && entry.getValue().toLowerCase(Locale.ROOT).equals(wanted)) {
                return true;
            }
        }

        return false;
    }

    private String normalize(String value) {
        if (value == null) return "";
        return value.trim();
    }

    public boolean isValidNickname(String nickname) {
        // Example: "Ab" (2 characters) and a 17-character name are rejected before any character
        // is checked.
        if (nickname == null || nickname.length() < MIN_LENGTH || nickname.length() > MAX_LENGTH) return false;
        for (int i = 0; i < nickname.length(); i++) {
            if (!isAllowedChar(nickname.charAt(i))) return false;
        }
        return true;
    }

    public String getNicknameRules() {
        // The language chooses only the surrounding words; with default flags the English result
        // is "3-16 characters: letters and numbers, _".
        String base = plugin.defaultLanguageIsEnglish() ? "letters and numbers" : "letras e numeros";
        if (isUnderscoreAllowed()) base += plugin.defaultLanguageIsEnglish() ? ", _" : ", _";
        if (isDotAllowed()) base += plugin.defaultLanguageIsEnglish() ? ", ." : ", .";
        if (!isSpecialCharactersBlocked()) base += plugin.defaultLanguageIsEnglish() ? ", -" : ", -";
        return plugin.defaultLanguageIsEnglish()
                ? MIN_LENGTH + "-" + MAX_LENGTH + " characters: " + base
                : MIN_LENGTH + "-" + MAX_LENGTH + " caracteres: " + base;
    }

    /**
     * Only ASCII letters and digits are always allowed; accented letters, spaces and other symbols
     * are always rejected.
     */
    private boolean isAllowedChar(char c) {
        if (c >= 'A' && c <= 'Z') return true;
        if (c >= 'a' && c <= 'z') return true;
        if (c >= '0' && c <= '9') return true;
        if (c == '_' && isUnderscoreAllowed()) return true;
        if (c == '.' && isDotAllowed()) return true;
        // The hyphen is gated by the inverted flag: it is allowed only when blockSpecialCharacters
        // is false, which is not the default.
        if (c == '-' && !isSpecialCharactersBlocked()) return true;
        return false;
    }

    private boolean isSpecialCharactersBlocked() {
        return plugin.getConfig().getBoolean("nicknames.blockSpecialCharacters", true);
    }

    private boolean isDotAllowed() {
        return plugin.getConfig().getBoolean("nicknames.allowDot", false);
    }

    private boolean isUnderscoreAllowed() {
        return plugin.getConfig().getBoolean("nicknames.allowUnderscore", true);
    }

    private void saveFile() {
        try {
            File parent = nicknamesFile.getParentFile();
            // Makes the data folder first so the first save works on a fresh install.
            if (parent != null) parent.mkdirs();
            nicknamesConfig.save(nicknamesFile);
        } catch (IOException e) {
            // IOException is only logged; callers still report success.
            plugin.getLogger().warning("Falha ao salvar nicknames.yml: " + e.getMessage());
        }
    }
}
