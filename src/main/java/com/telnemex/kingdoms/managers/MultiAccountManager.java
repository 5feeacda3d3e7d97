/*
 * Limits how many player accounts may log in from one IP address. Each account's last nickname and
 * IP are remembered in multiaccounts.yml, while the limits and a list of exempt nicknames come
 * from the "multiAccount" section of the main plugin config. A login check counts the other
 * tracked accounts on the incoming IP, then either returns a kick message or records the login, so
 * only accepted logins update the stored IP. When the auth manager reports a registered player
 * with a bound device and a trusted route IP, the check can be deferred and later run against that
 * trusted IP. Public methods are synchronized, so settings, the bypass set and the tracked map
 * change together.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MultiAccountManager {
    private final Main plugin;
    private final File accountsFile;
    private FileConfiguration accountsConfig;
    private final Map<UUID, TrackedAccount> trackedAccounts = new ConcurrentHashMap<>();
    /**
     * Holds nicknames already trimmed and lowercased, so every lookup must pass through
     * normalizeNickname.
     */
    private final Set<String> bypassNicknames = ConcurrentHashMap.newKeySet();
    private boolean enabled = true;
    private boolean unlimitedAccounts = false;
    private int maxAccountsPerIp = 1;
    private String kickMessage = "Limite de 1 conta por IP.";

    public MultiAccountManager(Main plugin) {
        this.plugin = plugin;
        this.accountsFile = new File(plugin.getDataFolder(), "multiaccounts.yml");
        // Settings load before accounts, and reloadSettings overwrites every initializer value
        // above.
        reloadSettings();
        loadAccounts();
    }

    public synchronized void reloadSettings() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("multiAccount");
        // A missing section or key leaves checking off, so the limit is opt-in.
        this.enabled = section != null && section.getBoolean("enabled", false);
        this.unlimitedAccounts = section != null && section.getBoolean("unlimitedAccounts", false);
        // The value is clamped to at least 1, so a configured 0 or -3 becomes 1.
        this.maxAccountsPerIp = Math.max(1, section == null ? 1 : section.getInt("maxAccountsPerIp", 1));
        // The default message is built after clamping, so with maxAccountsPerIp 3 it reads "Limite
        // de 3 conta(s) por IP.".
        this.kickMessage = section == null
            ? "Limite de " + maxAccountsPerIp + " conta(s) por IP."
            : section.getString("kickMessage", "Limite de " + maxAccountsPerIp + " conta(s) por IP.");
        bypassNicknames.clear();
        List<String> configuredBypass = section == null ? Collections.emptyList() : section.getStringList("bypassNicknames");
        for (String name : configuredBypass) {
            if (name == null || name.isBlank()) {
                continue;
            }
            bypassNicknames.add(normalizeNickname(name));
        }
    }

    public synchronized boolean addBypassNickname(String nickname) {
        if (nickname == null || nickname.isBlank()) {
            return false;
        }
        String key = normalizeNickname(nickname);
        // The set is persisted only when it actually changed, so re-adding an existing name writes
        // nothing and returns false.
        boolean added = bypassNicknames.add(key);
        if (added) {
            saveBypassNicknames();
        }
        return added;
    }

    public synchronized boolean removeBypassNickname(String nickname) {
        if (nickname == null || nickname.isBlank()) {
            return false;
        }
        boolean removed = bypassNicknames.remove(normalizeNickname(nickname));
        if (removed) {
            saveBypassNicknames();
        }
        return removed;
    }

    public synchronized List<String> listBypassNicknames() {
        ArrayList<String> entries = new ArrayList<>(bypassNicknames);
        Collections.sort(entries);
        return entries;
    }

    public synchronized boolean isBypassNickname(String nickname) {
        if (nickname == null || nickname.isBlank()) {
            return false;
        }
        return bypassNicknames.contains(normalizeNickname(nickname));
    }

    /**
     * Returns a kick message to refuse the login, or null to allow it. When checking is disabled,
     * or the IP is blank or loopback, the login is allowed without being recorded; a null UUID is
     * refused even when checking is disabled.
     */
    public synchronized String checkAndTrackLogin(UUID uuid, String nickname, String trackedIp) {
        if (uuid == null) {
            return "Falha ao validar conta.";
        }

        if (!enabled) {
            return null;
        }

        String safeNickname = nickname == null ? "" : nickname.trim();
        String safeIp = trackedIp == null ? "" : trackedIp.trim();
        if (!isTrackableIp(safeIp)) {
            return null;
        }

        boolean isBypassed = isBypassNickname(safeNickname);

        // Bypassed nicknames and unlimited mode skip counting but still reach trackAccount, so
        // their IP is recorded.
        if (!isBypassed && !unlimitedAccounts && !safeIp.isEmpty()) {
            int linkedAccounts = 0;
            for (Map.Entry<UUID, TrackedAccount> entry : trackedAccounts.entrySet()) {
                UUID trackedUuid = entry.getKey();
                TrackedAccount account = entry.getValue();
                if (account == null || account.trackedIp == null) {
                    continue;
                }
                if (!safeIp.equals(account.trackedIp)) {
                    continue;
                }
                // Neither the joining account nor accounts whose stored name is bypassed count
                // toward the limit.
                if (trackedUuid.equals(uuid)) {
                    continue;
                }
                if (isBypassNickname(account.name)) {
                    continue;
                }
                linkedAccounts++;
                // The login is refused once the count reaches the limit. For example, with
                // maxAccountsPerIp 2 and two other accounts on the IP, the second makes
                // linkedAccounts 2 and the kick message is returned.
                if (linkedAccounts >= maxAccountsPerIp) {
                    return kickMessage;
                }
            }
        }

        // This line is reached only when the login is accepted, so a refused login never
        // overwrites the account's previous IP.
        trackAccount(uuid, safeNickname, safeIp);
        return null;
    }

    /**
     * Returns true only when checking is enabled, the nickname is not bypassed, and the auth
     * manager confirms registration, a bound device and a trusted route IP; if any of these is
     * missing, the normal pre-login check runs.
     */
    public synchronized boolean shouldDeferPreLoginCheck(UUID uuid, String nickname) {
        if (uuid == null || !enabled) {
            return false;
        }

        if (isBypassNickname(nickname)) {
            return false;
        }

        if (plugin.getAuthManager() == null) {
            return false;
        }

        return plugin.getAuthManager().isRegistered(uuid)
            && plugin.getAuthManager().hasBoundDevice(uuid)
            && plugin.getAuthManager().hasTrustedRouteIp(uuid);
    }

    public synchronized String checkTrustedDeviceLogin(UUID uuid, String nickname) {
        if (plugin.getAuthManager() == null) {
            return null;
        }

        // Uses the trusted route IP from the auth manager rather than the connection address. For
        // a non-null UUID, a blank trusted IP lets the login through without tracking it.
        return checkAndTrackLogin(uuid, nickname, plugin.getAuthManager().getTrustedRouteIp(uuid));
    }

    public synchronized void shutdown() {
        saveAccounts();
    }

    public synchronized int getMaxAccountsPerIp() {
        return maxAccountsPerIp;
    }

    public synchronized boolean isUnlimitedAccounts() {
        return unlimitedAccounts;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        // The switch is written into the main config so that it survives reloadSettings and
        // restarts; an unchanged value skips the write.
        plugin.getConfig().set("multiAccount.enabled", enabled);
        plugin.saveConfig();
    }

    public synchronized String getTrackedIp(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        TrackedAccount account = trackedAccounts.get(uuid);
        if (account == null || !isTrackableIp(account.trackedIp)) {
            return "";
        }
        return account.trackedIp;
    }

    /**
     * Unlike the login check, this counts every account on the IP, including bypassed ones.
     */
    public synchronized int countAccountsForIp(String ip) {
        if (!isTrackableIp(ip)) {
            return 0;
        }
        int count = 0;
        for (TrackedAccount account : trackedAccounts.values()) {
            if (account != null && ip.equals(account.trackedIp)) {
                count++;
            }
        }
        return count;
    }

    private String normalizeNickname(String nickname) {
        return nickname.trim().toLowerCase(Locale.ROOT);
    }

    // Blank and loopback addresses are never tracked
    private boolean isTrackableIp(String ip) {
        if (ip == null || ip.isBlank()) {
            return false;
        }
        if ("127.0.0.1".equals(ip)) {
            return false;
        }
        return !"::1".equals(ip) && !"0:0:0:0:0:0:0:1".equals(ip);
    }

    /**
     * A missing file is created empty first, and I/O errors during creation are ignored. Entries
     * whose key is not a valid UUID are skipped silently.
     */
    private void loadAccounts() {
        if (!accountsFile.exists()) {
            try {
                accountsFile.getParentFile().mkdirs();
                accountsFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        accountsConfig = YamlConfiguration.loadConfiguration(accountsFile);
        trackedAccounts.clear();

        ConfigurationSection players = accountsConfig.getConfigurationSection("players");
        if (players == null) {
            return;
        }

        for (String uuidStr : players.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String name = accountsConfig.getString("players." + uuidStr + ".name", "");
                String ip = accountsConfig.getString("players." + uuidStr + ".ip", "");
                TrackedAccount account = new TrackedAccount();
                account.name = name == null ? "" : name;
                account.trackedIp = ip == null ? "" : ip;
                trackedAccounts.put(uuid, account);
            } catch (Exception ignored) {
            }
        }
    }

    private void trackAccount(UUID uuid, String nickname, String trackedIp) {
        TrackedAccount existing = trackedAccounts.get(uuid);
        // Skipping identical data avoids rewriting the whole accounts file on every repeated login
        // with the same name and IP.
        if (existing != null
            && equalsNullSafe(existing.name, nickname)
            && equalsNullSafe(existing.trackedIp, trackedIp)) {
            return;
        }

        TrackedAccount account = existing == null ? new TrackedAccount() : existing;
        account.name = nickname == null ? "" : nickname;
        account.trackedIp = trackedIp == null ? "" : trackedIp;
        trackedAccounts.put(uuid, account);

        if (accountsConfig == null) {
            accountsConfig = YamlConfiguration.loadConfiguration(accountsFile);
        }
        String pathBase = "players." + uuid;
        accountsConfig.set(pathBase + ".name", account.name);
        accountsConfig.set(pathBase + ".ip", account.trackedIp);
        saveAccounts();
    }

    private boolean equalsNullSafe(String left, String right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    private void saveAccounts() {
        if (accountsConfig == null) {
            return;
        }
        try {
            accountsConfig.save(accountsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar multiaccounts.yml: " + e.getMessage());
        }
    }

    /**
     * Bypass names are kept sorted and normalized in the main plugin config, not the accounts
     * file, so the list that reloadSettings reads back matches the set.
     */
    private void saveBypassNicknames() {
        ArrayList<String> entries = new ArrayList<>(bypassNicknames);
        Collections.sort(entries);
        plugin.getConfig().set("multiAccount.bypassNicknames", entries);
        plugin.saveConfig();
    }

    private static final class TrackedAccount {
        private String name;
        private String trackedIp;
    }
}
