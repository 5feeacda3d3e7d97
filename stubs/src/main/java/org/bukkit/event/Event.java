// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event;

/**
 * Bukkit's Event also declares an abstract getHandlers(); this one does not, so subclasses need
 * not define it.
 */
public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
