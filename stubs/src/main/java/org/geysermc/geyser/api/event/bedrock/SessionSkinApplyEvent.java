// Stand-in for the Geyser API: fired when a Bedrock player's skin is applied; handlers may replace it.
package org.geysermc.geyser.api.event.bedrock;

import java.util.UUID;
import org.geysermc.geyser.api.skin.Cape;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.api.skin.SkinGeometry;

public final class SessionSkinApplyEvent {
    private final String username;
    private final UUID uuid;
    private final boolean slim;
    private final SkinData originalSkin;
    private Skin skin;
    private Cape cape;
    private SkinGeometry geometry;

    public SessionSkinApplyEvent(String username, UUID uuid, boolean slim, SkinData originalSkin) {
        this.username = username;
        this.uuid = uuid;
        this.slim = slim;
        this.originalSkin = originalSkin;
        this.skin = originalSkin.skin();
        this.cape = originalSkin.cape();
        this.geometry = originalSkin.geometry();
    }

    public String username() { return username; }
    public UUID uuid() { return uuid; }
    public boolean slim() { return slim; }
    public SkinData originalSkin() { return originalSkin; }
    public SkinData skinData() { return new SkinData(skin, cape, geometry); }
    public void skin(Skin skin) { this.skin = skin; }
    public void cape(Cape cape) { this.cape = cape; }
    public void geometry(SkinGeometry geometry) { this.geometry = geometry; }
}
