/*
 * Routes each chat message down one of three paths, checked in order. A sender with chat disabled
 * is blocked. If the clan module is on and the player has clan chat toggled, the message is
 * diverted to clan chat. Otherwise it is either re-rendered in place or cancelled and re-sent by
 * the channel manager. The paths that take over delivery cancel the event and schedule the send
 * with runTask, which moves it onto the main server thread.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ChatChannelManager;
import com.telnemex.kingdoms.managers.PrefixVisualManager;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    private final Main plugin;

    public ChatListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player player = e.getPlayer();
        ChatChannelManager chatManager = plugin.getChatChannelManager();
        // A null channel manager skips only this check. This check runs before the clan check, so
        // a player with chat disabled cannot use clan chat either.
        if (chatManager != null && chatManager.hasChatDisabled(player)) {
            e.setCancelled(true);
            player.sendMessage(Component.text("Seu chat esta desativado. Use /desativar chat para ativar novamente.", NamedTextColor.RED));
            return;
        }
        if (plugin.getClanManager() != null
                && plugin.getModuleToggleManager() != null
                && plugin.getModuleToggleManager().isEnabled("cla")
                && plugin.getClanManager().isClanChatEnabled(player.getUniqueId())) {
            // The message component is captured before cancelling so the scheduled task sends the
            // original text.
            Component message = e.message();
            e.setCancelled(true);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getClanManager().sendClanChat(player, message, false);
            });
            return;
        }
        // Here the event is not cancelled and only its renderer is replaced, so the server still
        // delivers the message to viewers with this custom format.
        if (chatManager == null || !chatManager.shouldHandleChat()) {
            e.renderer(ChatRenderer.viewerUnaware((source, sourceDisplayName, message) -> {
                try {
                    PrefixVisualManager visualManager = plugin.getPrefixVisualManager();
                    if (visualManager != null) {
                        // When the prefix visual manager exists it formats the whole line on its
                        // own, and the team-based format below is skipped.
                        return visualManager.renderChat(source, message);
                    }
                    UUID uuid = source.getUniqueId();
                    Component prefixComp = plugin.getTeamManager().getPrefixComponent(uuid);
                    NamedTextColor nameColor = plugin.getTeamManager().getNameColor(uuid);
                    // A missing or empty display name falls back to the account name, coloured by
                    // the sender's team.
                    Component name = (sourceDisplayName == null || sourceDisplayName.equals(Component.empty()))
                            ? Component.text(source.getName(), nameColor)
                            : sourceDisplayName;

                    // Builds prefix, name, a gray ": " and the message, giving for example
                    // "[prefix]Name: hello".
                    return Component.empty()
                            .append(prefixComp)
                            .append(name)
                            .append(Component.text(": ", NamedTextColor.GRAY))
                            .append(message);
                } catch (Throwable ex) {
                    // Any failure while rendering, including a null team manager, degrades to the
                    // bare message instead of losing the chat line.
                    return message;
                }
            }));
            return;
        }

        Component message = e.message();
        e.setCancelled(true);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The sender may leave between the chat event and the next tick, so offline senders
            // are skipped.
            if (!player.isOnline()) return;
            chatManager.sendChatMessage(player, message);
        });
    }
}
