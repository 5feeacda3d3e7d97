/*
 * Tags players who damage each other in PvP for a configurable number of seconds, limits some
 * teleport-style commands while they are tagged, and shows a countdown in the action bar. A damage
 * event sets the same expiry timestamp on both the victim and the attacker. Quit and death events
 * clear the tag, and a death while tagged can also open a window during which "back" stays
 * blocked. The command checks read both timestamp maps, and the remaining time they report is the
 * later of the two windows. A repeating scheduler task refreshes the action bars and uses
 * actionBarPlayers to know whose bar must be blanked.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CombatLogListener implements Listener {

    /**
     * Turns '&' colour codes and hex colours in the configurable action bar template into an
     * Adventure component.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final Main plugin;
    /**
     * Epoch-millisecond expiry of each player's combat tag. A missing entry counts as 0 (not
     * tagged), and expired entries are removed lazily when isInCombat reads them.
     */
    private final Map<UUID, Long> combatUntil = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond end of the post-death "back" block. Expired entries are removed lazily by
     * isBackBlockedAfterDeath.
     */
    private final Map<UUID, Long> blockBackUntil = new ConcurrentHashMap<>();
    /**
     * Players who currently have a combat bar showing, so that only those players get an empty bar
     * when their tag ends or the feature is turned off.
     */
    private final Set<UUID> actionBarPlayers = ConcurrentHashMap.newKeySet();

    public CombatLogListener(Main plugin) {
        this.plugin = plugin;
        // Runs updateActionBars on the main thread, first after 5 ticks and then every 10 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateActionBars, 5L, 10L);
    }

    /**
     * MONITOR priority with ignoreCancelled means only damage that actually went through starts a
     * tag. A projectile counts as damage from the player who shot it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        Player victim = event.getEntity() instanceof Player player ? player : null;
        Player damager = resolveDamagingPlayer(event.getDamager());
        // Skips non-player victims, damage from non-player sources, and players hurting themselves
        // with their own projectiles.
        if (victim == null || damager == null || victim.getUniqueId().equals(damager.getUniqueId())) {
            return;
        }
        if (!isEnabled()) {
            return;
        }

        // Each hit restarts the window for both players. For example, with timerSeconds 8 and a
        // current time of 1000 ms, both players are tagged until 9000 ms.
        long until = System.currentTimeMillis() + (getTimerSeconds() * 1000L);
        combatUntil.put(victim.getUniqueId(), until);
        combatUntil.put(damager.getUniqueId(), until);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The tag must be read before it is removed, because isInCombat reads the same map.
        boolean inCombat = isInCombat(player);
        combatUntil.remove(player.getUniqueId());
        if (!inCombat) {
            return;
        }
        // Killing a player who logs out while tagged is opt-in (the default is false). Any failure
        // from setHealth is swallowed.
        if (plugin.getConfig().getBoolean("combatLog.killOnQuit", false)) {
            try {
                player.setHealth(0.0);
            } catch (Throwable ignored) {
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // As in onQuit, the tag is read before it is removed. Without the tag, the death does not
        // start a back-block window.
        boolean inCombat = isInCombat(player);
        combatUntil.remove(player.getUniqueId());
        if (!inCombat) {
            return;
        }
        if (plugin.getConfig().getBoolean("combatLog.blockBackAfterDeath", true)) {
            // The back-block window lasts the same length as a combat tag and is counted from the
            // moment of death.
            blockBackUntil.put(player.getUniqueId(), System.currentTimeMillis() + (getTimerSeconds() * 1000L));
        }
    }

    public boolean isPlainCommandBlocked(Player player, String label) {
        if (player == null || label == null || label.isBlank()) {
            return false;
        }
        String normalized = label.trim().toLowerCase(Locale.ROOT);
        // Namespaced labels (plugin:command) are never treated as blocked here
        if (normalized.indexOf(':') >= 0) {
            return false;
        }
        return isCommandBlocked(player, normalized);
    }

    /**
     * The checks run in a fixed order: module toggle, then the post-death back block (which still
     * applies after death has cleared the tag), then the combat tag, then a per-command config
     * flag that defaults to true. Labels not listed in the switch are never blocked.
     */
    public boolean isCommandBlocked(Player player, String label) {
        if (player == null || label == null || label.isBlank()) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }
        String normalized = label.trim().toLowerCase(Locale.ROOT);
        if ("back".equals(normalized) && isBackBlockedAfterDeath(player)) {
            return true;
        }
        if (!isInCombat(player)) {
            return false;
        }

        return switch (normalized) {
            case "home" -> plugin.getConfig().getBoolean("combatLog.blockHome", true);
            case "back" -> plugin.getConfig().getBoolean("combatLog.blockBack", true);
            case "warp" -> plugin.getConfig().getBoolean("combatLog.blockWarp", true);
            case "rtp" -> plugin.getConfig().getBoolean("combatLog.blockRtp", true);
            // The three TPA-style labels all share the single blockTpa flag.
            case "tpa", "aceitar", "negar" -> plugin.getConfig().getBoolean("combatLog.blockTpa", true);
            case "clanbase" -> plugin.getConfig().getBoolean("combatLog.blockClanBase", true);
            default -> false;
        };
    }

    /**
     * Returns whether the command was blocked. The time in the message includes the back-block
     * window, so it can be non-zero after death even though the player is no longer tagged.
     */
    public boolean sendCommandBlocked(Player player, String label) {
        if (!isCommandBlocked(player, label)) {
            return false;
        }
        if (player != null) {
            player.sendMessage(plugin.tr("commands.combatlog.command_blocked", "time", Long.toString(getCombatRemainingSeconds(player))));
        }
        return true;
    }

    public boolean isClanBaseBlocked(Player player) {
        return isCommandBlocked(player, "clanbase");
    }

    public boolean isInCombat(Player player) {
        if (player == null) {
            return false;
        }
        // An absent entry defaults to 0, which is always in the past, so an untagged player
        // returns false without any special case.
        long until = combatUntil.getOrDefault(player.getUniqueId(), 0L);
        if (until <= System.currentTimeMillis()) {
            combatUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public long getCombatRemainingSeconds(Player player) {
        if (player == null) {
            return 0L;
        }
        long now = System.currentTimeMillis();
        long combatMillis = combatUntil.getOrDefault(player.getUniqueId(), 0L) - now;
        long backBlockMillis = blockBackUntil.getOrDefault(player.getUniqueId(), 0L) - now;
        // The later of the two deadlines wins. For example, with 2500 ms of combat left and no
        // back block, the result is (2500 + 999) / 1000 = 3 seconds.
        long remainingMillis = Math.max(combatMillis, backBlockMillis);
        if (remainingMillis <= 0L) {
            return 0L;
        }
        // Round up to whole seconds
        return Math.max(1L, (remainingMillis + 999L) / 1000L);
    }

    /**
     * Clears all tags and back blocks and blanks the bars of tracked players who are still online.
     * The set is copied to an array before iterating.
     */
    public void clearAll() {
        combatUntil.clear();
        blockBackUntil.clear();
        for (UUID uuid : actionBarPlayers.toArray(UUID[]::new)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendActionBar(Component.empty());
            }
        }
        actionBarPlayers.clear();
    }

    private void updateActionBars() {
        // When showActionbar is turned off, any bars already shown are blanked, and the loop stops
        // until it is turned back on.
        if (!plugin.getConfig().getBoolean("combatLog.showActionbar", true)) {
            clearActionBars();
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            long remaining = getCombatRemainingSeconds(player);
            // Players on the mod bridge client never get this bar. A bar they were shown earlier
            // is blanked once.
            boolean bridgeClient = plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().isModClient(player);
            // Remaining time can be positive from the back-block window alone, so isInCombat
            // limits the bar to players who are actually tagged.
            if (remaining > 0L && isInCombat(player)) {
                if (bridgeClient) {
                    if (actionBarPlayers.remove(player.getUniqueId())) {
                        player.sendActionBar(Component.empty());
                    }
                    continue;
                }
                actionBarPlayers.add(player.getUniqueId());
                player.sendActionBar(legacySerializer.deserialize(formatActionBar(remaining)));
            } else {
                // Sending an empty bar only when the player was in the set avoids overwriting
                // other action bar messages every half second.
                if (actionBarPlayers.remove(player.getUniqueId())) {
                    player.sendActionBar(Component.empty());
                }
            }
        }
    }

    private void clearActionBars() {
        for (UUID uuid : actionBarPlayers.toArray(UUID[]::new)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendActionBar(Component.empty());
            }
        }
        actionBarPlayers.clear();
    }

    private String formatActionBar(long remainingSeconds) {
        // Both {time} and %time% are substituted. A missing or blank template falls back to the
        // built-in default.
        String template = plugin.getConfig().getString("combatLog.actionbarMessage", "&cEm combate por &f{time}s");
        if (template == null || template.isBlank()) {
            template = "&cEm combate por &f{time}s";
        }
        return template
                .replace("{time}", Long.toString(remainingSeconds))
                .replace("%time%", Long.toString(remainingSeconds));
    }

    private boolean isBackBlockedAfterDeath(Player player) {
        // Turning off blockBackAfterDeath disables the block at once, even for windows that are
        // already recorded.
        if (player == null || !plugin.getConfig().getBoolean("combatLog.blockBackAfterDeath", true)) {
            return false;
        }
        long until = blockBackUntil.getOrDefault(player.getUniqueId(), 0L);
        if (until <= System.currentTimeMillis()) {
            // Expired windows are removed on read.
            blockBackUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    private boolean isEnabled() {
        // A missing toggle manager counts as disabled, so no tags are set and no commands are
        // blocked.
        return plugin.getModuleToggleManager() != null
                && plugin.getModuleToggleManager().isEnabled("combatlog");
    }

    private int getTimerSeconds() {
        // Defaults to 8 seconds. Zero or negative config values are raised to 1.
        return Math.max(1, plugin.getConfig().getInt("combatLog.timerSeconds", 8));
    }

    private Player resolveDamagingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        // Projectiles whose shooter is not a player (mobs, blocks) return null, so they never
        // start a tag.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
