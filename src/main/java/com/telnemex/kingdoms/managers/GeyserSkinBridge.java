/*
 * Keeps Bedrock players' skins on Geyser in line with the skins SkinManager builds. While
 * subscribed, onSessionSkinApply replaces the skin, cape and geometry that Geyser is about to
 * apply, passing the original cape and geometry in as inputs. broadcastSkin pushes a player's
 * built skin to every online Geyser connection. Both paths do nothing when the "skin" module is
 * toggled off, and a missing toggle manager counts as on.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.bukkit.entity.Player;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.bedrock.SessionSkinApplyEvent;
import org.geysermc.geyser.api.skin.SkinData;

public final class GeyserSkinBridge {

    private final Main plugin;
    private final SkinManager skinManager;
    private final EventRegistrar eventRegistrar;
    private boolean enabled;

    public GeyserSkinBridge(Main plugin, SkinManager skinManager) {
        this.plugin = plugin;
        this.skinManager = skinManager;
        this.eventRegistrar = EventRegistrar.of(this);
    }

    public boolean enable() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")) {
            return false;
        }
        try {
            // enabled is set only after subscribe returns, so a failed subscribe leaves
            // broadcastSkin inert.
            GeyserApi.api().eventBus().subscribe(eventRegistrar, SessionSkinApplyEvent.class, this::onSessionSkinApply);
            enabled = true;
            return true;
        } catch (Throwable t) {
            enabled = false;
            plugin.getLogger().warning("Falha ao iniciar sincronizacao de skins com Geyser: " + t.getMessage());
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
    }

    public void broadcastSkin(Player player) {
        if (!enabled || player == null || !player.isOnline()) {
            return;
        }
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("skin")) {
            return;
        }
        // A null result means there is nothing to send, and no connection is contacted.
        SkinData data = skinManager.buildBedrockSkin(player, null, null);
        if (data == null) {
            return;
        }
        for (GeyserConnection connection : GeyserApi.api().onlineConnections()) {
            // Each send is wrapped on its own so one failing connection does not stop the loop for
            // the others.
            try {
                connection.sendSkin(player.getUniqueId(), data);
            } catch (Throwable ignored) {
            }
        }
    }

    private void onSessionSkinApply(SessionSkinApplyEvent event) {
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("skin")) {
            return;
        }
        try {
            // The slim flag is stored before the build so SkinManager already has it for this
            // uuid.
            skinManager.setSlimFlag(event.uuid(), event.slim());
            SkinData original = event.originalSkin();
            SkinData data = skinManager.buildBedrockSkin(event.uuid(), event.username(), event.slim(),
                    original != null ? original.cape() : null,
                    original != null ? original.geometry() : null);
            if (data == null) {
                return;
            }
            // These setters replace what Geyser would otherwise apply; when the build returns null
            // the event keeps its original skin.
            event.skin(data.skin());
            event.cape(data.cape());
            event.geometry(data.geometry());
        } catch (Throwable t) {
            plugin.getLogger().warning("Falha ao aplicar skin no Geyser para " + event.username() + ": " + t.getMessage());
        }
    }
}
