/*
 * Gives every online player one key of a configured crate on a repeating timer; start() replaces
 * any running timer and stop() cancels it.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Module keys_timer: every keysTimer.intervalMinutes (default 60) each online player gets one key
 * of crate keysTimer.crate (default the first crate).
 */
public class KeyTimerManager {

    private final Main plugin;
    private BukkitTask task;

    public KeyTimerManager(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels any earlier timer first, so calling start again does not leave two running.
        stop();
        // Minutes times 1200 ticks, e.g. 60 gives 72000 ticks; values below 1 become 1 minute.
        long ticks = Math.max(1L, plugin.getConfig().getLong("keysTimer.intervalMinutes", 60L)) * 1200L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::giveKeys, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void giveKeys() {
        CrateManager crates = plugin.getCrateManager();
        List<String> ids = crates.getCrateIds();
        // With no crates nothing is given, and the default crate below would not exist.
        if (ids.isEmpty()) {
            return;
        }
        String crate = plugin.getConfig().getString("keysTimer.crate", ids.get(0));
        for (Player player : Bukkit.getOnlinePlayers()) {
            crates.giveKeys(player, crate, 1);
        }
    }
}
