// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    void displayName(Component name);
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
}
