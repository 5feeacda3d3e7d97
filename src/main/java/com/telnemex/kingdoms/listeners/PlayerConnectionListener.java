package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.managers.VanishManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 🔌 PLAYER CONNECTION LISTENER
 * Gerencia os eventos de Join e Quit para o sistema de vanish.
 * Omite a mensagem de saída de players invisíveis.
 */
public class PlayerConnectionListener implements Listener {

    private final VanishManager vanishManager;

    public PlayerConnectionListener(VanishManager vanishManager) {
        this.vanishManager = vanishManager;
    }

    /**
     * MONITOR runs last, so join messages and other handlers run before handleJoin.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        vanishManager.handleJoin(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Se o player estava invisível, a mensagem de saída será omitida do chat
        if (vanishManager.isVanished(player.getUniqueId())) {
            event.quitMessage(null);
        }

        vanishManager.handleQuit(player);
    }
}
