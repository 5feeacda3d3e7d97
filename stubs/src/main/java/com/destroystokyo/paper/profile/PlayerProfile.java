// Stand-in for the Paper server API: only the members the plug-in calls.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    Set<ProfileProperty> getProperties();
    void setProperty(ProfileProperty property);
    boolean removeProperty(String property);
}
