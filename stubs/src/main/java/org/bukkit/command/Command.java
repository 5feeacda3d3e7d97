// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage;
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Null lets the caller fall back to player names, as the server does. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return null;
    }

    public boolean testPermission(CommandSender target) {
        // The permission is checked as one node here; Bukkit's Command splits it on semicolons and
        // passes when the sender has any one of them.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
