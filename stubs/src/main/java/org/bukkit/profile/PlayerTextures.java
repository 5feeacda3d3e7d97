// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();
    void setSkin(URL skinUrl, SkinModel skinModel);
    SkinModel getSkinModel();
    URL getCape();
    void setCape(URL capeUrl);

    enum SkinModel {
        CLASSIC,
        SLIM
    }
}
