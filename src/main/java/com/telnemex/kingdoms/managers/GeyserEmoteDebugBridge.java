/*
 * Logs Bedrock emote use through Geyser when Geyser-Spigot is running and the plugin's emote debug
 * setting is on. enable subscribes onClientEmote, and each event writes one console line with the
 * player's connection details and the emote id. The line is flagged new the first time that id is
 * seen. shutdown unregisters and forgets the seen ids, so after a re-enable every id counts as new
 * again.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.bedrock.ClientEmoteEvent;

public final class GeyserEmoteDebugBridge {

    private final Main plugin;
    private final EventRegistrar eventRegistrar;
    /**
     * A concurrent set because events may arrive off the main server thread; it only grows while
     * enabled.
     */
    private final Set<String> seenEmoteIds = ConcurrentHashMap.newKeySet();
    private boolean enabled;

    public GeyserEmoteDebugBridge(Main plugin) {
        this.plugin = plugin;
        this.eventRegistrar = EventRegistrar.of(this);
    }

    public boolean enable() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")) {
            return false;
        }
        if (!plugin.isBedrockEmoteDebugEnabled()) {
            return false;
        }

        try {
            GeyserApi.api().eventBus().subscribe(eventRegistrar, ClientEmoteEvent.class, this::onClientEmote);
            enabled = true;
            plugin.getLogger().info("Bedrock emote debug habilitado. IDs nativos usados pelos jogadores serao registrados no console.");
            return true;
        } catch (Throwable throwable) {
            enabled = false;
            plugin.getLogger().warning("Falha ao iniciar debug de emotes do Geyser: "
                    + throwable.getClass().getSimpleName() + " - " + throwable.getMessage());
            return false;
        }
    }

    public void shutdown() {
        if (!enabled) {
            return;
        }
        try {
            GeyserApi.api().eventBus().unregisterAll(eventRegistrar);
        } catch (Throwable ignored) {
        }
        enabled = false;
        seenEmoteIds.clear();
    }

    private void onClientEmote(ClientEmoteEvent event) {
        // The enabled check drops events that arrive after shutdown has flipped the flag.
        if (!enabled || event == null || event.connection() == null) {
            return;
        }

        // A null or blank id becomes "unknown", so all such emotes share one seen entry.
        String emoteId = valueOrUnknown(event.emoteId());
        // add returns false for an id already in the set, which gives the new= flag.
        boolean newId = seenEmoteIds.add(emoteId);
        GeyserConnection connection = event.connection();

        plugin.getLogger().info("[AuraEssentials][BedrockEmoteDebug]"
                + " javaPlayer=" + valueOrUnknown(connection.javaUsername())
                + " bedrockPlayer=" + valueOrUnknown(connection.bedrockUsername())
                + " uuid=" + connection.javaUuid()
                + " xuid=" + valueOrUnknown(connection.xuid())
                + " platform=" + valueOrUnknown(String.valueOf(connection.platform()))
                + " language=" + valueOrUnknown(connection.languageCode())
                + " input=" + valueOrUnknown(String.valueOf(connection.inputMode()))
                + " ui=" + valueOrUnknown(String.valueOf(connection.uiProfile()))
                + " emoteId=" + emoteId
                + " new=" + newId);
    }

    /**
     * Also applied after String.valueOf, where a null value becomes the text "null" and passes
     * through unchanged.
     */
    private String valueOrUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
