/*
 * Holds players behind a login or registration step until AuthManager marks them authenticated. On
 * join it first sends mod-bridge handshakes, schedules either the client-mod check or the
 * resource-pack fallback, and records a trusted route. It then takes one path: bypass when the
 * login module is off, auto-authenticate recognised Bedrock players, accept a pending transfer, or
 * hold unregistered and registered players in the lobby with blindness and a masked inventory.
 * While a player is awaiting and not authenticated, the HIGH-priority handlers cancel
 * block-to-block movement, interaction, inventory, block, chat, combat, targeting and most
 * commands. Per-player state lives in AuthManager's flags and in a local map of notice times that
 * quit clears.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;
import com.telnemex.kingdoms.managers.WarpManager;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LoginListener implements Listener {

    private final Main plugin;
    private final AuthManager authManager;

    /**
     * Delay for the deferred login prompt of bound-device players; it equals the 12-tick delay of
     * the last auth-state resend in refreshModBridge.
     */
    private static final long REPEAT_DELAY_TICKS = 12L;

    /**
     * Epoch millis of the last notice sent to each player; onQuit removes entries, and so do
     * onJoin's authenticated paths, so a new session starts unthrottled.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> noticeTimes = new java.util.concurrent.ConcurrentHashMap<>();

    public LoginListener(Main plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        String name = p.getName();
        // A null address yields an empty string, which isLocalAddress rejects and
        // recordTrustedRoute skips.
        String joinIp = p.getAddress() == null ? "" : p.getAddress().getAddress().getHostAddress();
        boolean localJoin = isLocalAddress(joinIp);

        // Read once per join; while true it suppresses join notices and the link-gate hand-off.
        boolean onboardingPending = isOnboardingPending(p);

        // These four calls run before any auth branch, so even players who bypass login get
        // handshakes and the client check.
        refreshModBridgeOnJoin(p);
        applyResourcePackFallback(p);
        enforceAuraClient(p);
        recordTrustedRoute(p, joinIp);

        // With the login module off, every joining player is authenticated at once; blindness from
        // an earlier hold is removed and the masked inventory is restored.
        if (!isLoginModuleEnabled()) {
            authManager.clearRuntimeState(id);
            authManager.authenticate(id);
            authManager.restoreInventory(p);
            noticeTimes.remove(id);
            p.removePotionEffect(PotionEffectType.BLINDNESS);
            if (!onboardingPending && plugin.getDiscordLinkGateManager() != null) {
                plugin.getDiscordLinkGateManager().tryHoldUntilLinked(p);
            }
            return;
        }

        // Both the name check and the forms manager must agree; unlike the other bypasses, this
        // path neither clears runtime state nor removes blindness.
        if (authManager.isBedrockName(name) && plugin.getBedrockFormsManager() != null
                && plugin.getBedrockFormsManager().isBedrockPlayer(p)) {
            authManager.authenticate(id);
            authManager.restoreInventory(p);
            noticeTimes.remove(id);
            if (!onboardingPending && plugin.getDiscordLinkGateManager() != null) {
                plugin.getDiscordLinkGateManager().tryHoldUntilLinked(p);
            }
            return;
        }

        long now = System.currentTimeMillis();
        // A pending transfer matched on this time and IP authenticates without a prompt, and the
        // IP is kept as a trusted route.
        if (authManager.consumePendingTransfer(id, now, joinIp)) {
            authManager.storeTrustedRouteIp(id, joinIp);
            authManager.authenticate(id);
            authManager.restoreInventory(p);
            noticeTimes.remove(id);
            p.removePotionEffect(PotionEffectType.BLINDNESS);
            boolean linkGateStarted = !onboardingPending && plugin.getDiscordLinkGateManager() != null
                    && plugin.getDiscordLinkGateManager().tryHoldUntilLinked(p);
            // When the link gate takes hold, the player is neither moved back to the pre-auth
            // location nor sent the reconnect notice.
            if (!linkGateStarted) {
                restorePreAuthLocation(p);
                if (!onboardingPending) {
                    sendThrottledNotice(p, plugin.tr("access.auth_reconnect_complete"));
                }
            }
            return;
        }

        // Unregistered players are reset and held inline, with the same three steps as holdPlayer;
        // the prompted flag is not set, so the register notice can repeat through onCommand.
        if (!authManager.isRegistered(id)) {
            authManager.clearRuntimeState(id);
            authManager.setAwaiting(id);
            authManager.clearPrompted(id);
            teleportToLobby(p, localJoin);
            authManager.maskInventory(p);
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 99999999, 1, false, false));
            if (!onboardingPending) {
                sendThrottledNotice(p, plugin.tr("access.auth_register_first"));
            }
            return;
        }

        // Registered players start awaiting with a cleared prompt flag, so exactly one login
        // notice is allowed per join.
        authManager.setAwaiting(id);
        authManager.clearPrompted(id);
        // Players with a bound device get the prompt delayed so the mod bridge can answer first
        boolean nativeBridgeAuth = plugin.getJavaModBridgeManager() != null
                && authManager.hasBoundDevice(id);
        // Here the hold is deferred: scheduleLoginPrompt holds the player only if they are still
        // awaiting and unauthenticated after the delay.
        if (nativeBridgeAuth) {
            refreshModBridge(p);
            scheduleLoginPrompt(p, localJoin, plugin.tr("access.auth_login_first"), REPEAT_DELAY_TICKS);
            return;
        }

        // Otherwise the hold and prompt happen now, and markPrompted stops the scheduled or
        // repeated prompt from sending it again.
        holdPlayer(p, localJoin);
        if (!onboardingPending && !authManager.wasPrompted(id)) {
            sendThrottledNotice(p, plugin.tr("access.auth_login_first"));
            authManager.markPrompted(id);
        }
        refreshModBridge(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        // Restoring here keeps a masked inventory from persisting past the session.
        authManager.restoreInventory(p);
        // The pre-auth location is kept while a transfer is pending so the transfer path on the
        // next join can consume it.
        if (!authManager.isPendingTransfer(id)) {
            authManager.clearPreAuthLocation(id);
        }
        authManager.clearJoinHostname(id);
        authManager.clearRuntimeState(id);
        if (plugin.getJavaModBridgeManager() != null) {
            plugin.getJavaModBridgeManager().clearPlayer(id);
        }
        noticeTimes.remove(id);
    }

    /**
     * Matching is by lowercase prefix; for example "/LOGIN secret" lowercases to "/login secret"
     * and passes. Admins may also run the aurasetup language command while held.
     */
    private boolean isCommandAllowed(Player player, String message) {
        String lower = message.toLowerCase();
        if (lower.startsWith("/entrar")
                || lower.startsWith("/login")
                || lower.startsWith("/registrar")
                || lower.startsWith("/register")) {
            return true;
        }
        return isAdmin(player) && isAuraSetupLanguageCommand(lower);
    }

    /**
     * All three conditions must hold; turning the login module off frees everyone even if still
     * flagged as awaiting.
     */
    private boolean isRestricted(Player p) {
        UUID id = p.getUniqueId();
        return isLoginModuleEnabled() && authManager.isAwaiting(id) && !authManager.isAuthenticated(id);
    }

    /**
     * With no toggle manager the module counts as enabled.
     */
    private boolean isLoginModuleEnabled() {
        return plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("login");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMove(PlayerMoveEvent e) {
        if (!isRestricted(e.getPlayer())) {
            return;
        }
        // Only a change of block X or Z is cancelled, so turning the head, moving within a block
        // or moving vertically still pass; from x 10.2 to 10.8 in the same block is allowed.
        if (e.getFrom().getBlockX() != e.getTo().getBlockX()
                || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        if (isRestricted(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrop(PlayerDropItemEvent e) {
        if (e.getPlayer() == null) {
            return;
        }
        if (isRestricted(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPickup(EntityPickupItemEvent e) {
        // Only player pickups are gated; mobs picking up items are untouched.
        if (!(e.getEntity() instanceof Player)) {
            return;
        }
        if (isRestricted((Player) e.getEntity())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onOpenInv(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player) {
            if (isRestricted((Player) e.getPlayer())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInvClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player) {
            if (isRestricted((Player) e.getWhoClicked())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInvDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player) {
            if (isRestricted((Player) e.getWhoClicked())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (isRestricted(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent e) {
        if (isRestricted(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onChat(AsyncPlayerChatEvent e) {
        if (isRestricted(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent e) {
        // A restricted player takes no damage of any kind; other entities are left alone.
        if (e.getEntity() instanceof Player) {
            if (isRestricted((Player) e.getEntity())) {
                e.setCancelled(true);
            }
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDamageByEntity(EntityDamageByEntityEvent e) {
        // The attacker is the player directly or the shooter of a projectile; a restricted
        // attacker cancels first, otherwise a restricted victim cancels.
        Player attacker = resolveAttackingPlayer(e.getDamager());
        if (attacker != null && isRestricted(attacker)) {
            e.setCancelled(true);
            return;
        }
        if (e.getEntity() instanceof Player && isRestricted((Player) e.getEntity())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        if (e.getTarget() instanceof Player) {
            if (!isRestricted((Player) e.getTarget())) {
                return;
            }
            // Clearing the target as well as cancelling stops the mob from keeping the held player
            // as its target.
            e.setTarget(null);
            e.setCancelled(true);
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!isRestricted(e.getPlayer())) {
            return;
        }
        // The notice depends on registration, so a blocked command tells the player which of the
        // two commands to use.
        if (!isCommandAllowed(e.getPlayer(), e.getMessage())) {
            e.setCancelled(true);
            Player p = e.getPlayer();
            if (!authManager.isRegistered(p.getUniqueId())) {
                sendThrottledNotice(p, plugin.tr("access.auth_register_first"));
            } else {
                sendThrottledNotice(p, plugin.tr("access.auth_login_first"));
            }
        }
    }

    /**
     * Sends at most one notice per cooldown window and stamps the time only when a message
     * actually goes out.
     */
    private void sendThrottledNotice(Player p, String message) {
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        // The cooldown defaults to 2500 ms and is floored at 500 ms; with the last notice at 1000
        // and now at 3000, the 2000 ms gap is under 2500 and the notice is dropped.
        long cooldownMs = Math.max(500L, plugin.getConfig().getLong("authNoticeCooldownMillis", 2500L));
        // A missing entry reads as 0, so a player's first notice is sent.
        long lastSentAt = noticeTimes.getOrDefault(id, 0L);
        if (now - lastSentAt < cooldownMs) {
            return;
        }

        noticeTimes.put(id, now);
        p.sendMessage(message);
    }

    /**
     * Sends the auth state on the next tick and again after 4 and 12 ticks; the delayed sends are
     * skipped once the player is offline.
     */
    private void refreshModBridge(Player p) {
        if (p == null || plugin.getJavaModBridgeManager() == null) {
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getJavaModBridgeManager().sendAuthState(p);
        });

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) {
                plugin.getJavaModBridgeManager().sendAuthState(p);
            }
        }, 4L);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) {
                plugin.getJavaModBridgeManager().sendAuthState(p);
            }
        }, 12L);
    }

    /**
     * The delay is clamped to at least one tick; when it fires, the task rechecks online, awaiting
     * and authenticated state before holding.
     */
    private void scheduleLoginPrompt(Player p, boolean localJoin, String prompt, long repeatDelayTicks) {
        if (p == null) {
            return;
        }

        UUID id = p.getUniqueId();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) {
                return;
            }
            if (!authManager.isAwaiting(id) || authManager.isAuthenticated(id)) {
                return;
            }
            holdPlayer(p, localJoin);
            // An onboarding player is still held but gets no prompt.
            if (isOnboardingPending(p)) {
                return;
            }
            if (!authManager.wasPrompted(id)) {
                sendThrottledNotice(p, prompt);
                authManager.markPrompted(id);
            }
        }, Math.max(1L, repeatDelayTicks));
    }

    /**
     * Teleports to the lobby, masks the inventory, and applies blindness at amplifier 1 with
     * ambient and particles off.
     */
    private void holdPlayer(Player player, boolean localJoin) {
        if (player == null) {
            return;
        }
        teleportToLobby(player, localJoin);
        authManager.maskInventory(player);
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 99999999, 1, false, false));
    }

    /**
     * False when no onboarding manager exists.
     */
    private boolean isOnboardingPending(Player player) {
        return player != null
                && plugin.getSetupOnboardingManager() != null
                && plugin.getSetupOnboardingManager().isOnboarding(player);
    }

    private boolean isAdmin(Player player) {
        return player != null && (player.isOp() || player.hasPermission("kingdoms.admin"));
    }

    /**
     * The leading slash is optional, and words are split on runs of whitespace; "/aurasetup
     * language pt" splits into aurasetup, language, pt and passes.
     */
    private boolean isAuraSetupLanguageCommand(String lowerMessage) {
        if (lowerMessage == null) {
            return false;
        }
        String normalized = lowerMessage.startsWith("/") ? lowerMessage.substring(1) : lowerMessage;
        String[] split = normalized.trim().split("\\s+");
        return split.length >= 2 && "aurasetup".equals(split[0]) && "language".equals(split[1]);
    }

    /**
     * Only the IPv4 loopback and the two IPv6 loopback spellings count; other 127.x addresses do
     * not.
     */
    private boolean isLocalAddress(String joinIp) {
        return joinIp != null
                && !joinIp.isBlank()
                && ("127.0.0.1".equals(joinIp)
                || "::1".equals(joinIp)
                || "0:0:0:0:0:0:0:1".equals(joinIp));
    }

    /**
     * Returns null for projectiles without a player shooter and for every other damager.
     */
    private Player resolveAttackingPlayer(org.bukkit.entity.Entity damager) {
        if (damager instanceof Player) {
            return (Player) damager;
        }
        if (damager instanceof Projectile) {
            Projectile projectile = (Projectile) damager;
            if (projectile.getShooter() instanceof Player) {
                return (Player) projectile.getShooter();
            }
        }
        return null;
    }

    /**
     * Both routing toggles default to true; the pre-auth location is remembered before the lobby
     * lookup, even when no target is then found.
     */
    private void teleportToLobby(Player player, boolean localJoin) {
        if (player == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("authRouting.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("authRouting.lobby.enabled", true)) {
            return;
        }

        String worldName = plugin.getConfig().getString("authRouting.lobby.world", "").trim();
        authManager.rememberPreAuthLocation(player, worldName);

        Location target = findLobbyLocation(player, worldName);
        if (target == null || target.getWorld() == null) {
            return;
        }

        // The teleport runs on the next tick and is skipped if the player has left.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            player.teleport(target);
        });
    }

    private void restorePreAuthLocation(Player player) {
        if (player == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("authRouting.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("authRouting.lobby.enabled", true)) {
            return;
        }

        // Consuming removes the stored location, so it is restored only once.
        Location target = authManager.consumePreAuthLocation(player.getUniqueId());
        if (target == null || target.getWorld() == null) {
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            player.teleport(target);
        });
    }

    /**
     * The lobby_login warp wins; failing that, the configured world's spawn is used, falling back
     * to the player's world when the name is blank or that world is not loaded.
     */
    private Location findLobbyLocation(Player player, String preferredWorldName) {
        if (plugin.getWarpManager() != null) {
            WarpManager.Warp warp = plugin.getWarpManager().getWarp("lobby_login");
            if (warp != null && warp.location != null && warp.location.getWorld() != null) {
                // Cloned so the returned location is a copy and not the warp's own location.
                return warp.location.clone();
            }
        }

        World world = preferredWorldName == null || preferredWorldName.isBlank()
                ? player.getWorld()
                : plugin.getServer().getWorld(preferredWorldName);
        if (world == null) {
            world = player.getWorld();
        }
        if (world == null) {
            return null;
        }
        return world.getSpawnLocation().clone();
    }

    /**
     * Stores the join IP as trusted only for a non-blank, non-loopback IP when the player joined
     * through the configured playitHost hostname.
     */
    private void recordTrustedRoute(Player player, String joinIp) {
        if (player == null) {
            return;
        }
        if (joinIp == null || joinIp.isBlank() || isLocalAddress(joinIp)) {
            return;
        }

        String playitHost = plugin.getConfig().getString("authRouting.playitHost", "").trim();
        if (playitHost.isBlank()) {
            return;
        }
        if (!authManager.joinedViaHostname(player.getUniqueId(), playitHost)) {
            return;
        }

        authManager.storeTrustedRouteIp(player.getUniqueId(), joinIp);
    }

    /**
     * Sends the handshake on the next tick and again after 2 and 6 ticks, skipping the delayed
     * sends if the player is offline.
     */
    private void refreshModBridgeOnJoin(Player player) {
        if (player == null || plugin.getJavaModBridgeManager() == null) {
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getJavaModBridgeManager().sendHandshake(player);
        });

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                plugin.getJavaModBridgeManager().sendHandshake(player);
            }
        }, 2L);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                plugin.getJavaModBridgeManager().sendHandshake(player);
            }
        }, 6L);
    }

    /**
     * Kicks Java players who are not recognised as mod clients once the handshake timeout passes;
     * bedrock names are exempt.
     */
    private void enforceAuraClient(Player player) {
        if (player == null) {
            return;
        }
        if (!plugin.isAuraClientRequired()) {
            return;
        }

        if (authManager.isBedrockName(player.getName())) {
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            // The requirement is checked again on expiry, so turning it off during the wait spares
            // the player.
            if (!plugin.isAuraClientRequired()) {
                return;
            }
            if (authManager.isBedrockName(player.getName())) {
                return;
            }
            // If there is no bridge manager, no player can prove the mod, so the kick goes ahead.
            if (plugin.getJavaModBridgeManager() != null
                    && plugin.getJavaModBridgeManager().isModClient(player)) {
                return;
            }

            // A null or blank configured message falls back to the built-in text.
            String message = plugin.auraClientRequiredKickMessage();
            player.kickPlayer(message == null || message.isBlank()
                    ? "Este servidor exige o AuraClient para entrar."
                    : message);
        }, plugin.auraClientHandshakeTimeoutTicks());
    }

    /**
     * Runs only when the client mod is not required; after the same timeout it sends the pack to
     * players who turned out not to be mod clients.
     */
    private void applyResourcePackFallback(Player player) {
        if (player == null) {
            return;
        }
        if (plugin.isAuraClientRequired()) {
            return;
        }

        if (authManager.isBedrockName(player.getName())) {
            return;
        }
        if (plugin.getJavaResourcePackManager() == null
                || !plugin.getJavaResourcePackManager().shouldSendPack(player)) {
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (plugin.isAuraClientRequired()) {
                return;
            }
            if (authManager.isBedrockName(player.getName())) {
                return;
            }
            if (plugin.getJavaModBridgeManager() != null
                    && plugin.getJavaModBridgeManager().isModClient(player)) {
                return;
            }
            // shouldSendPack is asked again, so a change during the wait is respected.
            if (plugin.getJavaResourcePackManager() != null
                    && plugin.getJavaResourcePackManager().shouldSendPack(player)) {
                plugin.getJavaResourcePackManager().sendPack(player);
            }
        }, plugin.auraClientHandshakeTimeoutTicks());
    }

}
