// Stand-in for the Geyser API: one Bedrock session; skins sent to it are printed.
package org.geysermc.geyser.api.connection;

import java.util.UUID;
import org.geysermc.geyser.api.skin.SkinData;

public record GeyserConnection(String javaUsername, String bedrockUsername, UUID javaUuid, String xuid,
                               String platform, String languageCode, String inputMode, String uiProfile) {
    public void sendSkin(UUID uuid, SkinData data) {
        System.out.println("[geyser " + bedrockUsername + "] skin of " + uuid + ": " + data.skin().textureId()
                + " (" + data.geometry().geometryName() + ")");
    }
}
