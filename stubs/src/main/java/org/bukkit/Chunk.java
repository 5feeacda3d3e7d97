// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    org.bukkit.entity.Entity[] getEntities();
}
