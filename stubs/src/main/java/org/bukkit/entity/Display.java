// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setViewRange(float range);

    enum Billboard {
        CENTER
    }
}
