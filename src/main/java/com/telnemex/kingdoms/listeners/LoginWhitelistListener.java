/*
 * Blocks logins from players the whitelist manager does not allow, before they join, kicking them
 * with the manager's whitelist message.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.managers.WhitelistManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class LoginWhitelistListener implements Listener {

    private final WhitelistManager whitelistManager;

    public LoginWhitelistListener(WhitelistManager whitelistManager) {
        this.whitelistManager = whitelistManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs at HIGHEST priority and leaves logins already refused by earlier handlers alone,
        // keeping their result and message.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        // With no manager or the whitelist turned off, every login passes.
        if (whitelistManager == null || !whitelistManager.isEnabled()) {
            return;
        }

        if (whitelistManager.isAllowed(event.getName(), event.getUniqueId())) {
            return;
        }

        event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                whitelistManager.getKickMessage(event.getName())
        );
    }
}
