/*
 * Forwards every player join and quit event, at default priority, to the mission manager's
 * handleJoin and handleQuit.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.managers.MissionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerSessionListener implements Listener {

    private final MissionManager missionManager;

    public PlayerSessionListener(MissionManager missionManager) {
        this.missionManager = missionManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        missionManager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        missionManager.handleQuit(event.getPlayer());
    }
}
