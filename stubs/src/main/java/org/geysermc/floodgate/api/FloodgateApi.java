// Stand-in for the floodgate API: the Bedrock players the host joined, and forms sent to them.
package org.geysermc.floodgate.api;

import com.telnemex.standin.BedrockStandin;
import java.util.UUID;
import org.geysermc.cumulus.form.Form;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() { return INSTANCE; }
    public boolean isFloodgatePlayer(UUID uuid) { return BedrockStandin.isBedrock(uuid); }
    public boolean sendForm(UUID uuid, Form form) { return BedrockStandin.show(uuid, form); }
}
