// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Map<String, Command> getKnownCommands();
}
