// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

/** Labels (name, aliases and "prefix:label") to commands; the first registration of a plain label wins. */
public class StandinCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    /**
     * Unlike Bukkit's command map, this stub never calls command.register(this).
     */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean plain = add(command.getName(), prefix, command, false);
        for (String alias : command.getAliases()) add(alias, prefix, command, true);
        return plain;
    }

    private boolean add(String label, String prefix, Command command, boolean alias) {
        String l = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + l, command);
        if (known.containsKey(l) && (alias || known.get(l) != command)) return false;
        known.put(l, command);
        return true;
    }

    public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Map<String, Command> getKnownCommands() { return known; }
}
