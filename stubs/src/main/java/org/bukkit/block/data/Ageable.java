// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    int getMaximumAge();
}
