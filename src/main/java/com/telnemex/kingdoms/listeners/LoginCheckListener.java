/*
 * Checks each still-allowed pre-login with the multi-account manager and kicks the player when it
 * returns a reason. It runs at highest priority and returns early for logins that other handlers
 * have already refused. It also returns early when the manager defers the check, so nothing is
 * tracked here in that case.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.managers.MultiAccountManager;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class LoginCheckListener implements Listener {

    private final MultiAccountManager multiAccountManager;

    public LoginCheckListener(MultiAccountManager multiAccountManager) {
        this.multiAccountManager = multiAccountManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        UUID uuid = event.getUniqueId();
        String playerName = event.getName();
        if (this.multiAccountManager.shouldDeferPreLoginCheck(uuid, playerName)) {
            return;
        }

        InetAddress address = event.getAddress();
        // A missing address is passed as an empty string rather than null.
        String ip = address == null ? "" : address.getHostAddress();
        String blockReason = this.multiAccountManager.checkAndTrackLogin(uuid, playerName, ip);
        // A null or blank reason lets the login through; any other reason kicks the player with
        // KICK_OTHER and shows that text as the message.
        if (blockReason != null && !blockReason.isBlank()) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, blockReason);
        }
    }
}
