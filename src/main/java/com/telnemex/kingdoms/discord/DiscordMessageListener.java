/*
 * Routes incoming Discord messages to the bridge: human messages in the control channel go to
 * handleControlMessage, direct messages go to handleDirectMessage, and chat-channel messages go to
 * broadcastToServer, with bot and webhook messages dropped before the last two.
 */
package com.telnemex.kingdoms.discord;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class DiscordMessageListener
extends ListenerAdapter {
    private final DiscordBridge bridge;

    public DiscordMessageListener(DiscordBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        String message = event.getMessage().getContentRaw();
        long channelId = event.getChannel().getIdLong();

        // In the control channel only webhooks and this bot's own messages are excluded, so other
        // bots still reach handleControlMessage; link requests end here, and anything else
        // continues only when the control channel is also the chat channel.
        if (event.isFromGuild() && channelId == this.bridge.getControlChannelId()) {
            if (!event.isWebhookMessage() && event.getAuthor().getIdLong() != event.getJDA().getSelfUser().getIdLong() && message != null && !message.trim().isEmpty()) {
                this.bridge.handleControlMessage(message);
                if (this.bridge.isLinkRequest(message)) {
                    return;
                }
            }
            if (channelId != this.bridge.getChatChannelId()) {
                return;
            }
        }

        if (event.getAuthor().isBot() || event.isWebhookMessage()) {
            return;
        }

        if (!event.isFromGuild()) {
            if (message != null && !message.trim().isEmpty()) {
                this.bridge.handleDirectMessage(event.getAuthor(), message);
            }
            return;
        }

        if (!this.bridge.isBridgeUsable()) {
            return;
        }
        if (channelId != this.bridge.getChatChannelId()) {
            return;
        }
        if (message != null && !message.trim().isEmpty()) {
            String authorName = event.getMember() != null ? event.getMember().getEffectiveName() : event.getAuthor().getName();
            this.bridge.broadcastToServer(authorName, message);
            return;
        }
        // A chat-channel message with empty or blank content is reported through
        // warnMissingMessageContent instead of being relayed.
        this.bridge.warnMissingMessageContent();
    }
}
