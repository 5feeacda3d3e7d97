/*
 * One executor serves both channel commands, and the global flag fixed at construction chooses
 * which channel it acts on. Checks run from broadest to narrowest: the chat module is enabled, the
 * player's own chat is not disabled, and the chosen channel is enabled. With no arguments the
 * player's default channel is switched. With arguments they are joined into one text component and
 * sent once through the manager.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ChatChannelManager;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /g and /l: with a message, sends it once to the global or local channel; without one, makes that
 * channel the player's default for ordinary chat.
 */
public class ChatChannelCommand implements CommandExecutor {

    private final Main plugin;
    /**
     * True for the global-channel command and false for the local one.
     */
    private final boolean global;

    public ChatChannelCommand(Main plugin, boolean global) {
        this.plugin = plugin;
        this.global = global;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        ChatChannelManager chatManager = plugin.getChatChannelManager();
        if (chatManager == null || !chatManager.isChatModuleEnabled()) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }
        if (chatManager.hasChatDisabled(player)) {
            player.sendMessage(plugin.tr("chat.channel.chat_disabled"));
            return true;
        }
        if (global ? !chatManager.isGlobalChatEnabled() : !chatManager.isLocalChatEnabled()) {
            player.sendMessage(plugin.tr(global ? "chat.channel.global_disabled" : "chat.channel.local_disabled"));
            return true;
        }
        if (args.length == 0) {
            // Only the global channel checks sending rights before switching, and switching to
            // local has no such check.
            if (global && !chatManager.canSendGlobal(player)) {
                player.sendMessage(plugin.tr("chat.channel.global_blocked"));
                return true;
            }
            chatManager.setChannel(player, global ? "global" : "local");
            player.sendMessage(plugin.tr(global ? "chat.channel.switched_global" : "chat.channel.switched_local"));
            return true;
        }
        // Arguments are joined back together with single spaces and wrapped as a plain text
        // component.
        Component message = Component.text(String.join(" ", args));
        if (global) {
            chatManager.sendGlobalChat(player, message);
        } else {
            chatManager.broadcastLocal(player, message, true);
        }
        return true;
    }
}
