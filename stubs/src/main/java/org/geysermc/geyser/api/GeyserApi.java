// Stand-in for the Geyser API: only the members the plug-in calls.
package org.geysermc.geyser.api;

import com.telnemex.standin.BedrockStandin;
import java.util.List;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventBus;

public final class GeyserApi {
    private static final GeyserApi API = new GeyserApi();
    private final EventBus eventBus = new EventBus();

    public static GeyserApi api() { return API; }
    public EventBus eventBus() { return eventBus; }
    public List<GeyserConnection> onlineConnections() { return BedrockStandin.connections(); }
}
