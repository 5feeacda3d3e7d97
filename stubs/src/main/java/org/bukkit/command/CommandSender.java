// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    Server getServer();
    boolean isOp();
    void setOp(boolean value);
    boolean hasPermission(String name);
}
