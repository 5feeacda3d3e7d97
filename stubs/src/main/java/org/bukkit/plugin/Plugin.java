// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    Server getServer();
}
