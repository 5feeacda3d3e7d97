// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    String getName();
    Component prefix();
    void prefix(Component prefix);
    void suffix(Component suffix);
    void color(NamedTextColor color);
    Set<String> getEntries();
    void addEntry(String entry);
    boolean removeEntry(String entry);
}
