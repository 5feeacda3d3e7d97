/*
 * Tracks vanished player UUIDs in a concurrent set. toggleVanish flips a player's state, hides or
 * shows them for each other online viewer, broadcasts a fake quit or join line and refreshes
 * teams. handleJoin hides vanished players from a newcomer, and handleQuit drops the quitting
 * player's state, so vanish does not carry over to the next session.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hides vanished staff from players who may not see them. The state lasts for the session only:
 * it is dropped when the player quits.
 */
public class VanishManager {

    private final Main plugin;
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public VanishManager(Main plugin) {
        this.plugin = plugin;
    }

    /** Returns the new state: true means the player is now vanished. */
    public boolean toggleVanish(Player player) {
        // add() returns false when the UUID is already present, which is the signal to un-vanish.
        boolean nowVanished = vanished.add(player.getUniqueId());
        if (!nowVanished) {
            vanished.remove(player.getUniqueId());
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(player)) continue;
            // Viewers allowed to see vanished players, and everyone when un-vanishing, get
            // showPlayer.
            if (nowVanished && !canSeeVanished(viewer)) {
                viewer.hidePlayer(plugin, player);
            } else {
                viewer.showPlayer(plugin, player);
            }
        }
        if (plugin.getConfig().getBoolean("vanish.fakeJoinQuitMessages", true)) {
            // Vanishing broadcasts a quit line and reappearing a join line; the broadcast reaches
            // everyone, staff included.
            Bukkit.broadcast(nowVanished ? fakeQuitMessage(player) : fakeJoinMessage(player));
        }
        if (plugin.getTeamManager() != null) {
            plugin.getTeamManager().refreshAll();
        }
        return nowVanished;
    }

    public boolean isVanished(UUID uuid) {
        // A null UUID counts as not vanished.
        return uuid != null && vanished.contains(uuid);
    }

    public boolean canSeeVanished(Player viewer) {
        return viewer.isOp() || viewer.hasPermission("kingdoms.vanish") || viewer.hasPermission("kingdoms.admin");
    }

    /** Hides every vanished player from the one joining, unless they may see them. */
    public void handleJoin(Player player) {
        // Viewers who may see vanished players are left unchanged.
        if (canSeeVanished(player)) return;
        for (UUID uuid : vanished) {
            Player hidden = Bukkit.getPlayer(uuid);
            if (hidden != null && !hidden.equals(player)) {
                player.hidePlayer(plugin, hidden);
            }
        }
    }

    public void handleQuit(Player player) {
        vanished.remove(player.getUniqueId());
    }

    /** The same text JoinSetupListener shows for a returning player, or the vanilla one. */
    private Component fakeJoinMessage(Player player) {
        String message = plugin.getConfig().getString("welcome.joinMessage", "&e{player} entrou no servidor.");
        // Falls back to the vanilla translated join message when welcome messages are off or the
        // text is blank.
        if (!plugin.getConfig().getBoolean("welcome.enabled", true) || message == null || message.isBlank()) {
            return Component.translatable("multiplayer.player.joined", NamedTextColor.YELLOW, Component.text(player.getName()));
        }
        String name = plugin.getNicknameManager() == null ? player.getName() : plugin.getNicknameManager().getDisplayName(player);
        // Uses the nickname when a nickname manager exists, and & colour codes in the configured
        // text are applied.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message.replace("{player}", name));
    }

    private Component fakeQuitMessage(Player player) {
        return Component.translatable("multiplayer.player.left", NamedTextColor.YELLOW, Component.text(player.getName()));
    }
}
