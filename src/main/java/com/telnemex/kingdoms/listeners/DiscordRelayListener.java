/*
 * Sends chat, joins, quits, advancements and deaths to Discord through the bridge from
 * plugin.getDiscordBridgeManager(), fetched again on every event; the constructor's DiscordBridge
 * argument is not kept. joinedPlayers records whose join was announced, so a quit is announced
 * only after an announced join, and a join at most once until the player quits. Vanished players
 * and players still logging in or awaiting a Discord link are not announced on join or quit, and
 * Bedrock names bypass the login and link check.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.discord.DiscordBridge;
import com.telnemex.kingdoms.managers.AuthManager;
import com.telnemex.kingdoms.managers.DiscordLinkManager;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class DiscordRelayListener implements Listener {

    private final Main plugin;
    /**
     * UUIDs whose join was announced; added in notifyJoin, removed in onQuit.
     */
    private final Set<UUID> joinedPlayers = ConcurrentHashMap.newKeySet();

    public DiscordRelayListener(Main plugin, DiscordBridge discord) {
        this.plugin = plugin;
    }

    /**
     * Chat needs isBridgeActive, whereas joins and quits need isBridgeReady and advancements and
     * deaths need isConnected. The message is serialized to plain text, dropping formatting.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        DiscordBridge bridge = plugin.getDiscordBridgeManager();
        if (bridge == null) return;
        if (!bridge.isBridgeActive()) return;
        Player player = event.getPlayer();
        if (plugin.getVanishManager() != null
                && plugin.getVanishManager().isVanished(player.getUniqueId())) {
            return;
        }
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        bridge.relayChatToDiscord(player, message);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        DiscordBridge bridge = plugin.getDiscordBridgeManager();
        if (bridge == null) return;
        if (!bridge.isBridgeReady()) return;
        Player player = event.getPlayer();
        if (plugin.getVanishManager() != null
                && plugin.getVanishManager().isVanished(player.getUniqueId())) {
            return;
        }
        // If the player is still gated at the retry, nothing is announced, and because
        // joinedPlayers was never filled their quit is not announced either.
        if (isDiscordGated(player, true)) {
            // Retry once after 80 ticks in case login or linking finished in the meantime.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                DiscordBridge b = plugin.getDiscordBridgeManager();
                if (b == null || !b.isBridgeReady()) return;
                if (!player.isOnline()) return;
                if (isDiscordGated(player, true)) return;
                notifyJoin(b, player);
            }, 80L);
            return;
        }
        notifyJoin(bridge, player);
    }

    /**
     * LOWEST priority runs this early. The UUID is removed before the vanish and gate checks, so
     * the entry is cleared even when no quit is announced.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        DiscordBridge bridge = plugin.getDiscordBridgeManager();
        if (bridge == null) return;
        if (!bridge.isBridgeReady()) return;
        Player player = event.getPlayer();
        if (!joinedPlayers.remove(player.getUniqueId())) return;
        if (plugin.getVanishManager() != null
                && plugin.getVanishManager().isVanished(player.getUniqueId())) {
            return;
        }
        // The quit gate also counts a pending transfer, which the join gate does not.
        if (isDiscordGated(player, false)) return;
        bridge.announceQuit(player);
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        DiscordBridge bridge = plugin.getDiscordBridgeManager();
        if (bridge == null) return;
        if (!bridge.isConnected()) return;
        String key = event.getAdvancement().getKey().toString();
        // Recipe unlocks and advancements without a chat-announcing display are skipped.
        if (key.startsWith("minecraft:recipes/")) return;
        AdvancementDisplay display = event.getAdvancement().getDisplay();
        if (display == null || !display.doesAnnounceToChat()) return;
        String title = PlainTextComponentSerializer.plainText().serialize(display.title());
        bridge.announceAdvancement(event.getPlayer(), key, title);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        DiscordBridge bridge = plugin.getDiscordBridgeManager();
        if (bridge == null) return;
        if (!bridge.isConnected()) return;
        bridge.announceDeath(event.getEntity(), event.getDeathMessage());
    }

    /**
     * A null player is gated and a missing auth manager gates nobody. With onJoin false, a pending
     * transfer also gates.
     */
    private boolean isDiscordGated(Player player, boolean onJoin) {
        if (player == null) return true;
        AuthManager auth = plugin.getAuthManager();
        if (auth == null) return false;
        if (auth.isBedrockName(player.getName())) return false;
        DiscordLinkManager gate = plugin.getDiscordLinkGateManager();
        if (onJoin) {
            if (!auth.isAuthenticated(player.getUniqueId())) return true;
            if (auth.isAwaiting(player.getUniqueId())) return true;
            return gate != null && gate.isPlayerAwaitingLink(player);
        }
        if (auth.isPendingTransfer(player.getUniqueId())) return true;
        if (!auth.isAuthenticated(player.getUniqueId())) return true;
        if (auth.isAwaiting(player.getUniqueId())) return true;
        return gate != null && gate.isPlayerAwaitingLink(player);
    }

    private void notifyJoin(DiscordBridge bridge, Player player) {
        if (bridge == null || player == null) return;
        // add returns false when the UUID is already present, which prevents a second join
        // announcement before a quit.
        if (!joinedPlayers.add(player.getUniqueId())) return;
        bridge.announceJoin(player);
    }
}
