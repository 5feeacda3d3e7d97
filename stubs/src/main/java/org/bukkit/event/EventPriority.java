// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR (declaration order). */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
