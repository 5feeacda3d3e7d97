/*
 * Sends the configured resource pack to Java players and tracks, per player, whether they loaded
 * the current version. A pack version is identified by a signature: the lower-case SHA-1 when it
 * is valid, otherwise the URL. sendPackTo remembers the signature it sent in pendingSignatures,
 * and the status listener records client responses against it in java_resource_pack_players.yml
 * until a final answer arrives. hasLoadedPack compares the stored result with the current
 * signature, so changing the URL or hash makes every player count as not loaded. Settings are read
 * from the plugin config on each call.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public class JavaResourcePackManager implements Listener {

    /**
     * Parses legacy & colour codes in the prompt.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    private final Main plugin;
    private final File statusFile;
    private final YamlConfiguration statusConfig;
    /**
     * Only players in this map have their status events recorded.
     */
    private final ConcurrentHashMap<UUID, String> pendingSignatures = new ConcurrentHashMap<>();

    public JavaResourcePackManager(Main plugin) {
        this.plugin = plugin;
        this.statusFile = new File(plugin.getDataFolder(), "java_resource_pack_players.yml");
        // Loaded once at construction; later writes go through recordStatus, which saves the whole
        // file each time.
        this.statusConfig = YamlConfiguration.loadConfiguration(statusFile);
    }

    public boolean isEnabled() {
        // A blank URL disables sending even when the enabled flag is true.
        return plugin.getConfig().getBoolean("javaResourcePack.enabled", true) && !getUrl().isBlank();
    }

    public boolean shouldSendPack(Player player) {
        if (player == null || !isEnabled()) {
            return false;
        }
        // With sendEveryJoin on, the pack goes out every time; otherwise only players without a
        // successful load of the current signature get it.
        if (plugin.getConfig().getBoolean("javaResourcePack.sendEveryJoin", true)) {
            return true;
        }
        return !hasLoadedPack(player.getUniqueId());
    }

    public void sendPack(Player player) {
        sendPackTo(player, false);
    }

    public boolean sendPackTo(Player player, boolean manualRequest) {
        if (player == null || !player.isOnline() || !isEnabled()) {
            return false;
        }
        String url = getUrl();
        String sha1 = getSha1();
        boolean required = isRequired();
        Component prompt = getPrompt();
        String signature = getSignature();
        // The pending signature and REQUESTED status are stored before the send, so a status event
        // arriving right after finds them.
        pendingSignatures.put(player.getUniqueId(), signature);
        recordStatus(player, signature, manualRequest ? "MANUAL_REQUESTED" : "REQUESTED");

        try {
            if (sha1.isBlank()) {
                player.setResourcePack(url, "", required, prompt);
                return true;
            }
            // A hash that is not 40 hex characters is not passed on; the pack is sent with an
            // empty hash, and getSignature falls back to the URL for the same config.
            if (!sha1.matches("(?i)[0-9a-f]{40}")) {
                plugin.getLogger().warning("SHA1 do resource pack Java invalido; enviando pack sem hash fixo.");
                player.setResourcePack(url, "", required, prompt);
                return true;
            }
            player.setResourcePack(url, sha1, required, prompt);
            return true;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Falha ao enviar resource pack Java para " + player.getName() + ": " + throwable.getMessage());
            // On failure the player is no longer pending, so later events for this send are
            // ignored.
            pendingSignatures.remove(player.getUniqueId());
            recordStatus(player, signature, "FAILED_SEND");
            return false;
        }
    }

    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String signature = pendingSignatures.get(uuid);
        if (signature == null || signature.isBlank()) {
            return;
        }
        String status = event.getStatus() == null ? "UNKNOWN" : event.getStatus().name();
        recordStatus(player, signature, status);
        // Only these three statuses end tracking; any other status is recorded and keeps the
        // player pending.
        if (status.equals("SUCCESSFULLY_LOADED") || status.equals("DECLINED") || status.equals("FAILED_DOWNLOAD")) {
            pendingSignatures.remove(uuid);
        }
    }

    public boolean hasLoadedPack(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        String base = "players." + uuid;
        String status = statusConfig.getString(base + ".status", "");
        String signature = statusConfig.getString(base + ".signature", "");
        // A blank stored signature never counts as loaded.
        return "SUCCESSFULLY_LOADED".equalsIgnoreCase(status)
                && !signature.isBlank()
                && signature.equalsIgnoreCase(getSignature());
    }

    public String getPackStatus(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return statusConfig.getString("players." + uuid + ".status", "");
    }

    public String getSignature() {
        String sha1 = getSha1();
        // A mixed-case 40-character hash is returned in lower case, so comparisons ignore the
        // configured case; anything else yields the trimmed URL.
        if (sha1.matches("(?i)[0-9a-f]{40}")) {
            return sha1.toLowerCase(Locale.ROOT);
        }
        return getUrl();
    }

    /**
     * Synchronized with saveStatus so calls from the listener and from senders do not interleave
     * writes; a blank signature records nothing.
     */
    private synchronized void recordStatus(Player player, String signature, String status) {
        if (player == null || signature == null || signature.isBlank()) {
            return;
        }
        String base = "players." + player.getUniqueId();
        statusConfig.set(base + ".name", player.getName());
        statusConfig.set(base + ".signature", signature);
        statusConfig.set(base + ".url", getUrl());
        statusConfig.set(base + ".sha1", getSha1());
        statusConfig.set(base + ".status", status == null ? "UNKNOWN" : status);
        statusConfig.set(base + ".updatedAt", Instant.now().toString());
        saveStatus();
    }

    private synchronized void saveStatus() {
        try {
            statusConfig.save(statusFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Falha ao salvar status do resource pack Java: " + exception.getMessage());
        }
    }

    public String getUrl() {
        return plugin.getConfig().getString("javaResourcePack.url", "").trim();
    }

    public String getSha1() {
        return plugin.getConfig().getString("javaResourcePack.sha1", "").trim();
    }

    public boolean isRequired() {
        return plugin.getConfig().getBoolean("javaResourcePack.required", true);
    }

    public Component getPrompt() {
        String raw = plugin.getConfig().getString("javaResourcePack.prompt", "").trim();
        if (raw.isBlank()) {
            raw = plugin.defaultLanguageIsEnglish()
                    ? "&eServer pack required to view the official glyphs."
                    : "&ePack do servidor necessario para ver os glyphs oficiais.";
        }
        // Section signs are turned into ampersands first, so prompts written with either colour
        // prefix are parsed.
        return legacySerializer.deserialize(raw.replace('\u00A7', '&'));
    }
}
