/*
 * Keeps players who must link a Discord account in a gated state until they have linked.
 * tryHoldUntilLinked adds the player to the gate, moves them to a lobby, sends gate messages, and
 * on Bedrock clients schedules a link form. A repeating task re-checks every gated player, shows a
 * reminder, re-sends forms after a cooldown, and calls onLinkComplete once the bridge reports a
 * link. onLinkComplete releases the player and either transfers them to a configured host or
 * teleports them back to their remembered location. All per-player state sits in concurrent
 * UUID-keyed collections that clearLinkState empties together; shutdown cancels the scheduled
 * tasks and clears everything.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.discord.DiscordBridge;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DiscordLinkManager {

    private final Main plugin;
    /**
     * Holds players who still have to link, not ones who have finished.
     */
    private final Set<UUID> gatedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs that currently have a link form sent to them. While present, no new form is scheduled,
     * until clearFormPending or clearLinkState removes them.
     */
    private final Set<UUID> formPending = ConcurrentHashMap.newKeySet();
    /**
     * Time of the last gate chat message, used for the 3-second throttle in sendGateMessage.
     */
    private final Map<UUID, Long> lastGateMessage = new ConcurrentHashMap<>();
    /**
     * Earliest time at which checkPlayers may schedule another form for the player.
     */
    private final Map<UUID, Long> formCooldownUntil = new ConcurrentHashMap<>();
    /**
     * At most one scheduled form task per player. A new schedule cancels the old task.
     */
    private final Map<UUID, BukkitTask> pendingTasks = new ConcurrentHashMap<>();

    private static final long messageCooldownMillis = 3000L;
    private static final long bedrockFormCooldownMillis = 5000L;

    private final BukkitTask checkTask;

    public DiscordLinkManager(Main plugin) {
        this.plugin = plugin;

        // Checks gated players every 40 ticks, starting after 40 ticks. The handle is kept so
        // shutdown can cancel it.
        checkTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkPlayers, 40L, 40L);
    }

    public boolean isForcedOnJoin() {
        return plugin.getConfig().getBoolean("discordLink.forceOnJoin", false);
    }

    public boolean isAwaitingLink(UUID uuid) {
        return uuid != null && gatedPlayers.contains(uuid);
    }

    public boolean isPlayerAwaitingLink(Player player) {
        return player != null && isAwaitingLink(player.getUniqueId());
    }

    /**
     * Returns true if the player is now held. When linking is not required, leftover state is
     * cleared instead. "added" is true only on the first hold, so the chat message bypasses its
     * cooldown then.
     */
    public boolean tryHoldUntilLinked(Player player) {
        if (!isLinkRequired(player)) {
            clearLinkState(player == null ? null : player.getUniqueId());
            return false;
        }

        UUID uuid = player.getUniqueId();
        boolean added = gatedPlayers.add(uuid);

        routeToLobby(player);

        sendGateMessage(player, null, added);

        scheduleBedrockForm(player, 10L, null);

        try {
            // Re-sends the command tree to the client. Any failure is ignored.
            player.updateCommands();
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Acts only on players who were gated. State is cleared before the player is routed, so later
     * checks no longer treat them as awaiting a link. If the transfer does not happen, the player
     * is teleported back to the stored pre-auth location.
     */
    public void onLinkComplete(Player player) {
        if (player == null) {
            return;
        }
        boolean wasPending = isAwaitingLink(player.getUniqueId());
        clearLinkState(player.getUniqueId());
        if (!wasPending) {
            return;
        }

        if (!isBedrockPlayer(player)) {
            player.sendMessage(ChatColor.GREEN + "Discord vinculado com sucesso.");
            player.sendActionBar(net.kyori.adventure.text.Component.empty());
        }

        try {
            player.updateCommands();
        } catch (Throwable ignored) {
        }

        Location target = findPreAuthLocation(player);
        if (target != null && target.getWorld() != null) {
            plugin.getAuthManager().overridePreAuthLocation(player.getUniqueId(), target);
        }

        if (!transferToPlayit(player)) {
            returnFromPreAuth(player);
        }
    }

    public void release(UUID uuid) {
        clearLinkState(uuid);
    }

    /**
     * Sends the form only to online, gated players on Bedrock clients who have no form
     * outstanding. Any earlier scheduled task is cancelled and replaced. The delay is at least 1
     * tick.
     */
    public void scheduleBedrockForm(Player player, long delayTicks, String customMessage) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!isPlayerAwaitingLink(player)) {
            return;
        }
        if (plugin.getBedrockFormsManager() == null) {
            return;
        }
        if (!plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            return;
        }
        if (isFormPending(player.getUniqueId())) {
            return;
        }

        UUID uuid = player.getUniqueId();
        BukkitTask existing = pendingTasks.remove(uuid);
        if (existing != null) {
            existing.cancel();
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pendingTasks.remove(uuid);
            Player online = Bukkit.getPlayer(uuid);
            if (online == null || !online.isOnline()) {
                return;
            }
            // The requirement is checked again when the task runs, because the player may have
            // linked or been released during the delay.
            if (!isLinkRequired(online)) {
                clearLinkState(uuid);
                return;
            }
            formPending.add(uuid);
            // The 5-second cooldown starts when the form is sent, not when it is closed.
            formCooldownUntil.put(uuid, System.currentTimeMillis() + bedrockFormCooldownMillis);
            plugin.getBedrockFormsManager().sendLinkForm(online, customMessage);
        }, Math.max(1L, delayTicks));

        pendingTasks.put(uuid, task);
    }

    public void clearFormPending(Player player) {
        if (player == null) {
            return;
        }
        formPending.remove(player.getUniqueId());
    }

    public boolean isFormPending(UUID uuid) {
        return uuid != null && formPending.contains(uuid);
    }

    public void shutdown() {
        for (BukkitTask task : pendingTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        pendingTasks.clear();
        if (checkTask != null) {
            checkTask.cancel();
        }
        gatedPlayers.clear();
        formPending.clear();
        lastGateMessage.clear();
        formCooldownUntil.clear();
    }

    /**
     * Not required when the player is offline, no bridge is available, or the account is already
     * linked. Players with a non-Bedrock name are also left alone while they are not yet
     * authenticated or still awaiting authentication. After that, the forced flag or accumulated
     * playtime decides.
     */
    public boolean isLinkRequired(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        DiscordBridge bridge = plugin.getDiscordBridgeManager();
        if (bridge == null) {
            return false;
        }
        if (bridge.isLinked(player.getUniqueId())) {
            return false;
        }
        AuthManager authManager = plugin.getAuthManager();
        if (authManager != null
                && !authManager.isBedrockName(player.getName())
                && (!authManager.isAuthenticated(player.getUniqueId()) || authManager.isAwaiting(player.getUniqueId()))) {
            return false;
        }
        if (isForcedOnJoin()) {
            return true;
        }
        return isRequiredAfterHours(player);
    }

    private boolean isRequiredAfterHours(Player player) {
        if (player == null) {
            return false;
        }
        // If requiredAfterHoursEnabled is not set, it defaults to whether requiredAfterHours is
        // positive.
        boolean enabled = plugin.getConfig().getBoolean("discordLink.requiredAfterHoursEnabled",
                plugin.getConfig().getInt("discordLink.requiredAfterHours", 0) > 0);
        if (!enabled) {
            return false;
        }
        int requiredHours = Math.max(0, plugin.getConfig().getInt("discordLink.requiredAfterHours", 0));
        if (requiredHours <= 0) {
            return false;
        }
        // PLAY_ONE_MINUTE is counted in ticks
        long requiredTicks = requiredHours * 60L * 60L * 20L;
        try {
            return player.getStatistic(Statistic.PLAY_ONE_MINUTE) >= requiredTicks;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void checkPlayers() {
        long now = System.currentTimeMillis();
        // Iterates over a copy, because clearLinkState and onLinkComplete remove entries during
        // the loop.
        for (UUID uuid : gatedPlayers.toArray(UUID[]::new)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                clearLinkState(uuid);
                continue;
            }

            // A player who no longer needs to link is either completed (if linked now) or simply
            // released without routing.
            if (!isLinkRequired(player)) {
                DiscordBridge bridge = plugin.getDiscordBridgeManager();
                if (bridge != null && bridge.isLinked(uuid)) {
                    onLinkComplete(player);
                } else {
                    clearLinkState(uuid);
                }
                continue;
            }

            // Java clients see the reminder every 40 ticks.
            if (!isBedrockPlayer(player)) {
                player.sendActionBar(net.kyori.adventure.text.Component.text(
                        plugin.tr("discord.link_required_actionbar"),
                        net.kyori.adventure.text.format.NamedTextColor.RED));
            }

            // A Bedrock player gets a new form only when none is outstanding, none is scheduled,
            // and the 5-second cooldown has passed.
            if (plugin.getBedrockFormsManager() != null
                    && plugin.getBedrockFormsManager().isBedrockPlayer(player)
                    && !isFormPending(uuid)
                    && !pendingTasks.containsKey(uuid)
                    && now >= formCooldownUntil.getOrDefault(uuid, 0L)) {
                scheduleBedrockForm(player, 1L, null);
            }
        }
    }

    /**
     * Bedrock players get nothing from here. Chat lines are throttled to one batch per 3 seconds
     * unless forceMessage is set, but the title is sent on every call (fade-in 5, stay 50,
     * fade-out 10 ticks).
     */
    private void sendGateMessage(Player player, String customMessage, boolean forceMessage) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (isBedrockPlayer(player)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long last = lastGateMessage.getOrDefault(uuid, 0L);
        if (forceMessage || now - last >= messageCooldownMillis) {
            lastGateMessage.put(uuid, now);
            player.sendMessage(plugin.tr("discord.link_gate_required"));
            player.sendMessage(plugin.tr("discord.link_gate_private_channel"));
            if (customMessage != null && !customMessage.isBlank()) {
                player.sendMessage(ChatColor.RED + customMessage);
            }
        }
        player.sendTitle(
                plugin.tr("discord.link_gate_title"),
                plugin.tr("discord.link_gate_subtitle"),
                5,
                50,
                10);
    }

    /**
     * The pre-auth location is recorded before any teleport, even when no lobby location can be
     * found.
     */
    private void routeToLobby(Player player) {
        if (player == null) {
            return;
        }

        if (!plugin.getConfig().getBoolean("authRouting.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("authRouting.lobby.enabled", true)) {
            return;
        }

        String lobbyWorldName = plugin.getConfig().getString("authRouting.lobby.world", "").trim();
        plugin.getAuthManager().rememberPreAuthLocation(player, lobbyWorldName);

        Location lobby = findLobbyLocation(player, lobbyWorldName);
        if (lobby == null || lobby.getWorld() == null) {
            return;
        }
        player.teleport(lobby);
    }

    /**
     * Sends the player back to the location recorded by routeToLobby, or to the one set by
     * overridePreAuthLocation. It does nothing when routing is off or no usable location is
     * stored.
     */
    private void returnFromPreAuth(Player player) {
        if (player == null) {
            return;
        }

        if (!plugin.getConfig().getBoolean("authRouting.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("authRouting.lobby.enabled", true)) {
            return;
        }

        Location preAuth = plugin.getAuthManager().consumePreAuthLocation(player.getUniqueId());
        if (preAuth == null || preAuth.getWorld() == null) {
            return;
        }
        player.teleport(preAuth);
    }

    /**
     * Returns true only when the transfer call did not throw. It skips Bedrock names, disabled
     * routing, a blank host, a port outside 1 to 65535, and players who already joined through
     * that host.
     */
    private boolean transferToPlayit(Player player) {
        if (player == null || plugin.getAuthManager().isBedrockName(player.getName())) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("authRouting.enabled", true)) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("authRouting.transferAfterVincular", true)) {
            return false;
        }

        String host = plugin.getConfig().getString("authRouting.playitHost", "").trim();
        int port = plugin.getConfig().getInt("authRouting.playitPort", 25565);
        if (host.isBlank() || port <= 0 || port > 65535) {
            return false;
        }
        if (plugin.getAuthManager().joinedViaHostname(player.getUniqueId(), host)) {
            return false;
        }

        // A missing address becomes "", which isLoopbackHost treats as not loopback.
        String ip = player.getAddress() == null ? "" : player.getAddress().getAddress().getHostAddress();
        boolean routedJoin = plugin.getAuthManager().hasTrackedJoinHostname(player.getUniqueId());
        // With oldRouteLoopbackOnly on (the default), only loopback connections or joins with a
        // tracked hostname are transferred.
        if (plugin.getConfig().getBoolean("authRouting.oldRouteLoopbackOnly", true)
                && !isLoopbackHost(ip)
                && !routedJoin) {
            return false;
        }

        int seconds = Math.max(5, plugin.getConfig().getInt("authRouting.transferBypassSeconds", 20));
        // The bypass window is at least 5 seconds (default 20) and is marked before the transfer.
        // It is cleared again if the transfer throws.
        plugin.getAuthManager().markPendingTransfer(player.getUniqueId(), System.currentTimeMillis() + (seconds * 1000L));
        player.sendMessage(ChatColor.GRAY + "Vinculo concluido. Reconectando pela rota protegida...");
        try {
            player.transfer(host, port);
            return true;
        } catch (Throwable ignored) {
            plugin.getAuthManager().clearPendingTransfer(player.getUniqueId());
            player.sendMessage(ChatColor.RED + "Falha ao redirecionar. Entre por: " + host + ":" + port);
            return false;
        }
    }

    /**
     * Clears the UUID from every per-player collection and cancels its scheduled form, so a
     * released player leaves no timers behind.
     */
    private void clearLinkState(UUID uuid) {
        if (uuid == null) {
            return;
        }
        gatedPlayers.remove(uuid);
        formPending.remove(uuid);
        lastGateMessage.remove(uuid);
        formCooldownUntil.remove(uuid);
        BukkitTask task = pendingTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    private boolean isBedrockPlayer(Player player) {
        return player != null && plugin.getBedrockFormsManager() != null
                && plugin.getBedrockFormsManager().isBedrockPlayer(player);
    }

    private boolean isLoopbackHost(String ip) {
        if (ip == null || ip.isBlank()) {
            return false;
        }
        // Exact string match on the IPv4 loopback address and both textual forms of the IPv6
        // loopback address.
        return "127.0.0.1".equals(ip) || "::1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip);
    }

    // Prefers the "lobby_login" warp, then the configured world's spawn, then the player's world spawn
    private Location findLobbyLocation(Player player, String lobbyWorldName) {
        if (plugin.getWarpManager() != null) {
            WarpManager.Warp warp = plugin.getWarpManager().getWarp("lobby_login");
            if (warp != null && warp.location != null && warp.location.getWorld() != null) {
                // Returns a clone so that callers cannot change the stored warp location.
                return warp.location.clone();
            }
        }
        World world = null;
        if (lobbyWorldName != null && !lobbyWorldName.isBlank()) {
            world = plugin.getServer().getWorld(lobbyWorldName);
        }
        if (world == null) {
            // Falls back to the player's current world when no lobby world name is set or that
            // world is not loaded.
            world = player.getWorld();
        }
        if (world == null) {
            return null;
        }
        return world.getSpawnLocation().clone();
    }

    private Location findPreAuthLocation(Player player) {
        return null;
    }
}
