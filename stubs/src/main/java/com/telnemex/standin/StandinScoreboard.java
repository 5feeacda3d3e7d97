// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class StandinScoreboard implements Scoreboard {
    private final Map<String, StandinTeam> teams = new LinkedHashMap<>();
    private final Map<String, StandinObjective> objectives = new LinkedHashMap<>();

    @Override public Team getTeam(String name) { return teams.get(name); }
    @Override public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandinTeam t = new StandinTeam(name);
        teams.put(name, t);
        return t;
    }

    @Override
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.entries.contains(entry)).findFirst().orElse(null);
    }

    @Override public Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        // The criteria and the display name are dropped here, while Paper stores them and returns
        // them from the objective's getters.
        StandinObjective o = new StandinObjective();
        objectives.put(name, o);
        return o;
    }

    @Override
    public Set<String> getEntries() {
        Set<String> out = new LinkedHashSet<>();
        objectives.values().forEach(o -> out.addAll(o.scores.keySet()));
        return out;
    }

    @Override public void resetScores(String entry) { objectives.values().forEach(o -> o.scores.remove(entry)); }

    final class StandinTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();

        StandinTeam(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public Component prefix() { return prefix; }
        @Override public void prefix(Component value) { prefix = value == null ? Component.empty() : value; }
        /**
         * The suffix and colour are discarded here, while Paper stores them and returns them from
         * suffix() and color().
         */
        @Override public void suffix(Component value) { }
        @Override public void color(NamedTextColor value) { }
        @Override public Set<String> getEntries() { return new LinkedHashSet<>(entries); }

        /** An entry is in at most one team of a scoreboard. */
        @Override
        public void addEntry(String entry) {
            teams.values().forEach(t -> t.entries.remove(entry));
            entries.add(entry);
        }

        @Override public boolean removeEntry(String entry) { return entries.remove(entry); }
    }

    final class StandinObjective implements Objective {
        private DisplaySlot slot;
        private final Map<String, Integer> scores = new LinkedHashMap<>();

        @Override public void displayName(Component value) { }
        @Override public DisplaySlot getDisplaySlot() { return slot; }

        @Override
        public void setDisplaySlot(DisplaySlot value) {
            if (value != null) objectives.values().forEach(o -> { if (o.slot == value) o.slot = null; });
            slot = value;
        }

        @Override
        public Score getScore(String entry) {
            return score -> scores.put(entry, score);
        }
    }
}
