// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING,
    MOTION_BLOCKING_NO_LEAVES
}
