/*
 * Holds one PvP-blocked flag per dimension (overworld, nether, end), read from the plugin config
 * in reload and written back by setBlocked. Lookups go either by a live world's environment or by
 * a text alias, and normalizeWorldName maps aliases, in any case and with surrounding spaces, onto
 * the three canonical names. The flags are volatile, so a change made on one thread is seen by
 * others.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.Locale;

import org.bukkit.World;

public class WorldPvpControl {

    private final Main plugin;
    private volatile boolean overworldBlocked;
    private volatile boolean netherBlocked;
    private volatile boolean endBlocked;

    public WorldPvpControl(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.overworldBlocked = plugin.getConfig().getBoolean("pvpControl.overworldBlocked", false);
        this.netherBlocked = plugin.getConfig().getBoolean("pvpControl.netherBlocked", false);
        this.endBlocked = plugin.getConfig().getBoolean("pvpControl.endBlocked", false);
    }

    public boolean isBlocked(World world) {
        if (world == null) return false;
        World.Environment env = world.getEnvironment();
        if (env == World.Environment.NORMAL) return overworldBlocked;
        if (env == World.Environment.NETHER) return netherBlocked;
        if (env == World.Environment.THE_END) return endBlocked;
        // Any other environment, such as a custom one, is never blocked.
        return false;
    }

    public boolean isBlockedIn(String worldAlias) {
        String normalized = normalizeWorldName(worldAlias);
        if (normalized == null) return false;
        if (normalized.equals("overworld")) return overworldBlocked;
        if (normalized.equals("nether")) return netherBlocked;
        // An alias that normalized to neither overworld nor nether can only be end here.
        return endBlocked;
    }

    public boolean setBlocked(String worldAlias, boolean blocked) {
        String normalized = normalizeWorldName(worldAlias);
        if (normalized == null) return false;

        if (normalized.equals("overworld")) {
            // Returns true without saving when the flag already has the requested value; false
            // comes back only for an unknown alias.
            if (overworldBlocked == blocked) return true;
            overworldBlocked = blocked;
            plugin.getConfig().set("pvpControl.overworldBlocked", blocked);
        } else if (normalized.equals("nether")) {
            if (netherBlocked == blocked) return true;
            netherBlocked = blocked;
            plugin.getConfig().set("pvpControl.netherBlocked", blocked);
        } else {
            if (endBlocked == blocked) return true;
            endBlocked = blocked;
            plugin.getConfig().set("pvpControl.endBlocked", blocked);
        }

        // The config file is saved only when a flag actually changed.
        plugin.saveConfig();
        return true;
    }

    /**
     * For example " Fim " becomes "end" and "mundo" becomes "overworld"; blank or unknown input
     * gives null.
     */
    public String normalizeWorldName(String worldAlias) {
        if (worldAlias == null || worldAlias.isBlank()) return null;
        String key = worldAlias.trim().toLowerCase(Locale.ROOT);
        if (key.equals("overworld") || key.equals("mundo") || key.equals("normal")) return "overworld";
        if (key.equals("nether")) return "nether";
        if (key.equals("end") || key.equals("the_end") || key.equals("fim")) return "end";
        return null;
    }
}
