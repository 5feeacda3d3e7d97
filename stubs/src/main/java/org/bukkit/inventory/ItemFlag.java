// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
