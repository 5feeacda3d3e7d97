// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

public interface WorldBorder {
    void setCenter(double x, double z);
    Location getCenter();
    void setSize(double size);
    double getSize();
    boolean isInside(Location location);
}
