// Stand-in for the Geyser API: a Bedrock client played an emote.
package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.geyser.api.connection.GeyserConnection;

public record ClientEmoteEvent(GeyserConnection connection, String emoteId) {
}
