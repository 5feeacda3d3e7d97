// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);
}
