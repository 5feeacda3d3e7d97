// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event;

/** Marker kept per event class as in Bukkit; the stand-in's EventBus does the dispatch. */
public final class HandlerList {
}
