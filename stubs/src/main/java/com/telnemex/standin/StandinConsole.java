// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The console: an operator with every permission; what it is sent is printed as "[console] text". */
public class StandinConsole implements ConsoleCommandSender {
    @Override public void sendMessage(String message) { StandinServer.print("[console] ", StandinServer.plain(message)); }
    @Override public void sendMessage(Component message) { StandinServer.print("[console] ", StandinServer.plain(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    /**
     * Always true here. On a server, a node whose default is false stays false for the console.
     */
    @Override public boolean hasPermission(String name) { return true; }
}
