// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    Set<Team> getTeams();
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
    Objective getObjective(String name);
    Objective registerNewObjective(String name, Criteria criteria, net.kyori.adventure.text.Component displayName);
    Set<String> getEntries();
    void resetScores(String entry);
}
