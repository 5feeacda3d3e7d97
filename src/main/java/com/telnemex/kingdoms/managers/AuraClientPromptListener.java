/*
 * Sends players a chat prompt with a clickable download link some time after they join, and
 * records in auraclient_prompt_seen.yml who has already received it. onJoin checks the config
 * switch and the auth manager's Bedrock-name check, then schedules sendPrompt. sendPrompt checks
 * those conditions again, adds the required-client and mod-client checks, and only then sends. Two
 * UUID sets hold the state: sessionPrompted blocks a repeat until shutdown clears it, and
 * seenPlayers is loaded in the constructor and saved after each prompt. When notifyOnlyOnce is on,
 * seenPlayers blocks repeats across restarts.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class AuraClientPromptListener implements Listener {

    private final Main plugin;
    private final File file;
    private final YamlConfiguration config;
    /**
     * Mirrors the YAML list "players" and is consulted only when notifyOnlyOnce is true.
     */
    private final Set<UUID> seenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Kept only in memory, so a player gets at most one prompt per session even when
     * notifyOnlyOnce is false.
     */
    private final Set<UUID> sessionPrompted = ConcurrentHashMap.newKeySet();

    public AuraClientPromptListener(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "auraclient_prompt_seen.yml");
        this.config = YamlConfiguration.loadConfiguration(file);
        for (String raw : config.getStringList("players")) {
            try {
                seenPlayers.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
                /* entrada invalida do YAML; ignora. */
            }
        }
    }

    /** Limpa os avisos da sessao. */
    public void shutdown() {
        sessionPrompted.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("auraClientPrompt.enabled", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        if (plugin.getAuthManager() != null && plugin.getAuthManager().isBedrockName(player.getName())) {
            return;
        }
        // The configured ticks are used, defaulting to the handshake timeout, with a floor of 20.
        // For example, a configured 5 becomes 20 and 100 stays 100.
        long delay = Math.max(20L, plugin.getConfig().getLong(
            "auraClientPrompt.delayTicks",
            plugin.auraClientHandshakeTimeoutTicks()
        ));
        // The captured Player may have quit before the task runs, which is why sendPrompt checks
        // isOnline first.
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendPrompt(player), delay);
    }

    private void sendPrompt(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        // Settings are read again at send time, so a change made during the delay is honored.
        if (!plugin.getConfig().getBoolean("auraClientPrompt.enabled", true)) {
            return;
        }
        if (plugin.isAuraClientRequired()) {
            return;
        }
        if (plugin.getAuthManager() != null && plugin.getAuthManager().isBedrockName(player.getName())) {
            return;
        }
        if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().isModClient(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        boolean notifyOnlyOnce = plugin.getConfig().getBoolean("auraClientPrompt.notifyOnlyOnce", true);

        // add returns false when the UUID is already present, so this line both tests and marks
        // the session. The mark stays even when the once-only check below then returns.
        if (!sessionPrompted.add(uuid)) {
            return;
        }
        if (notifyOnlyOnce && seenPlayers.contains(uuid)) {
            return;
        }

        String url = plugin.getConfig().getString(
            "auraClientPrompt.downloadUrl",
            "https://downloads.example/?mod=AuraClient#downloads"
        ).trim();

        player.sendMessage(plugin.tr("auraclient.prompt.line1"));
        player.sendMessage(plugin.tr("auraclient.prompt.line2"));
        // A blank URL suppresses only the clickable line; the two translated lines are still sent.
        if (!url.isBlank()) {
            player.sendMessage(
                Component.text(url, NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.openUrl(url))
            );
        }

        if (notifyOnlyOnce) {
            seenPlayers.add(uuid);
            savePromptState();
        }
    }

    private void savePromptState() {
        // Sorting keeps the list order in the file stable, because each save rewrites the whole
        // list.
        config.set("players", seenPlayers.stream().map(UUID::toString).sorted().toList());
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar aviso do AuraClient: " + e.getMessage());
        }
    }
}
