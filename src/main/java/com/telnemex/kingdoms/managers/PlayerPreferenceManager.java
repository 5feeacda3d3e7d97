/*
 * Stores three per-player on/off preferences (TPA, chat and logshop) as byte flags in the player's
 * persistent data container, each under its own namespaced key. Each public read or toggle method
 * delegates to readFlag or toggleFlag with its key, and a missing flag reads as off.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public class PlayerPreferenceManager {

    private final NamespacedKey tpaDisabledKey;
    private final NamespacedKey chatDisabledKey;
    private final NamespacedKey logshopDisabledKey;

    public PlayerPreferenceManager(Main plugin) {
        this.tpaDisabledKey = new NamespacedKey(plugin, "pref_tpa_disabled");
        this.chatDisabledKey = new NamespacedKey(plugin, "pref_chat_disabled");
        this.logshopDisabledKey = new NamespacedKey(plugin, "pref_logshop_disabled");
    }

    public boolean isTpaDisabled(Player player) {
        return readFlag(player, tpaDisabledKey);
    }

    public boolean toggleTpaDisabled(Player player) {
        return toggleFlag(player, tpaDisabledKey);
    }

    public boolean isChatDisabled(Player player) {
        return readFlag(player, chatDisabledKey);
    }

    public boolean toggleChatDisabled(Player player) {
        return toggleFlag(player, chatDisabledKey);
    }

    public boolean isLogshopDisabled(Player player) {
        return readFlag(player, logshopDisabledKey);
    }

    public boolean toggleLogshopDisabled(Player player) {
        return toggleFlag(player, logshopDisabledKey);
    }

    /**
     * Flips the stored value, writes 1 or 0, and returns the new value; a null player returns
     * false without writing. updateCommands resends the client's command list, and any error it
     * raises is ignored so the new value is still returned.
     */
    private boolean toggleFlag(Player player, NamespacedKey key) {
        if (player == null) {
            return false;
        }

        boolean nextValue = !readFlag(player, key);
        player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) (nextValue ? 1 : 0));
        try {
            player.updateCommands();
        } catch (Throwable ignored) { }
        return nextValue;
    }

    /**
     * A missing flag, or any stored byte other than 1, reads as false.
     */
    private boolean readFlag(Player player, NamespacedKey key) {
        if (player == null) {
            return false;
        }
        Byte value = player.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        return value != null && value == 1;
    }
}
