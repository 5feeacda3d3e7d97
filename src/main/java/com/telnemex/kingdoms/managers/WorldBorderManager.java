/*
 * Applies world borders per world environment from config. Overworld, nether and end each get a
 * size and a center, taken from borders.<dim>.center.x/z or else the world's own spawn.
 * resetBorders recenters every world on its spawn with a fixed size. Each world is wrapped in its
 * own catch, so one failure is logged and the loop continues.
 */
package com.telnemex.kingdoms.managers;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldBorderManager {
    private final JavaPlugin plugin;

    public WorldBorderManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sizes are read once, with defaults of 8000, 5000 and 12000. Every world of the same
     * environment gets the same size; two NORMAL worlds without a configured center each center on
     * their own spawn. Worlds of any other environment are left unchanged.
     */
    public void applyBorders() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("borders.enabled", false)) return;
        double overworldSize = cfg.getDouble("borders.overworld.size", 8000.0);
        double netherSize = cfg.getDouble("borders.nether.size", 5000.0);
        double endSize = cfg.getDouble("borders.end.size", 12000.0);

        for (World w : plugin.getServer().getWorlds()) {
            // Catching Throwable per world keeps a failing world from aborting the borders of the
            // rest.
            try {
                if (w.getEnvironment() == World.Environment.NORMAL) {
                    double cx = centerX(cfg, "borders.overworld", w);
                    double cz = centerZ(cfg, "borders.overworld", w);
                    w.getWorldBorder().setCenter(cx, cz);
                    w.getWorldBorder().setSize(overworldSize);
                    plugin.getLogger().info("Applied overworld border: " + overworldSize + " center (" + cx + ", " + cz + ") to " + w.getName());
                } else if (w.getEnvironment() == World.Environment.NETHER) {
                    double cx = centerX(cfg, "borders.nether", w);
                    double cz = centerZ(cfg, "borders.nether", w);
                    w.getWorldBorder().setCenter(cx, cz);
                    w.getWorldBorder().setSize(netherSize);
                    plugin.getLogger().info("Applied nether border: " + netherSize + " center (" + cx + ", " + cz + ") to " + w.getName());
                } else if (w.getEnvironment() == World.Environment.THE_END) {
                    double cx = centerX(cfg, "borders.end", w);
                    double cz = centerZ(cfg, "borders.end", w);
                    w.getWorldBorder().setCenter(cx, cz);
                    w.getWorldBorder().setSize(endSize);
                    plugin.getLogger().info("Applied end border: " + endSize + " center (" + cx + ", " + cz + ") to " + w.getName());
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed applying border to world " + w.getName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * isSet is used instead of a default value, so an explicit 0 is honoured rather than replaced
     * by the spawn X; for example "borders.nether" reads borders.nether.center.x.
     */
    private double centerX(FileConfiguration cfg, String path, World w) {
        String key = path + ".center.x";
        return cfg.isSet(key) ? cfg.getDouble(key) : w.getSpawnLocation().getX();
    }

    private double centerZ(FileConfiguration cfg, String path, World w) {
        String key = path + ".center.z";
        return cfg.isSet(key) ? cfg.getDouble(key) : w.getSpawnLocation().getZ();
    }

    /**
     * Ignores borders.enabled and touches every world, including those applyBorders skipped
     * because of their environment.
     */
    public void resetBorders() {
        for (World w : plugin.getServer().getWorlds()) {
            try {
                w.getWorldBorder().setCenter(w.getSpawnLocation().getX(), w.getSpawnLocation().getZ());
                w.getWorldBorder().setSize(59999968.0);
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed resetting border on world " + w.getName() + ": " + t.getMessage());
            }
        }
    }
}
