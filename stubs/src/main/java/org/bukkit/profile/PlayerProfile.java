// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.profile;

import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    String getName();
    PlayerTextures getTextures();
    void setTextures(PlayerTextures textures);
    boolean isComplete();
    CompletableFuture<PlayerProfile> update();
}
