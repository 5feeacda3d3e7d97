/*
 * Runs the companion mod's plug-in message protocol on one channel. Players who send "hello" are
 * tracked as mod clients and receive login state, enabled features and screen-open requests.
 * Incoming lines are split into a type and a value. sendAuthState gives a bound device that still
 * has to log in a per-player nonce, and a valid Ed25519 signature of that nonce in "proof"
 * finishes the login through completeLogin. Probes keep one pending listener per player, answered
 * by the mod's reply or by unavailable() when replaced, cleared or shut down.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.extensions.api.AuraClientProbeFinding;
import com.telnemex.kingdoms.extensions.api.AuraClientProbeRequest;
import com.telnemex.kingdoms.extensions.api.AuraClientProbeResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffectType;

/**
 * Server side of the companion client mod. One plug-in channel carries UTF-8 text lines. The server
 * sends "hello", "auth:register|login|authenticated", "challenge:NONCE", "features:MODULE,..." (the
 * modules of ModuleRegistry that are on) and "open:SCREEN[:ARGUMENT]";
 * the mod answers "hello[:VERSION]", binds its device once logged in with "bind:KEY" (Ed25519 public
 * key, Base64 X.509) or drops it with "unbind", and logs a bound device in with "proof:SIGNATURE"
 * (Base64 signature of the nonce). Extension probes go out as "probe:" and TAB-separated key=value
 * fields (mods, classes, loadedMods, clientHash, publicIp, publicIpUrl) and come back the same way
 * (version, hash, ip, and finding=TYPE|ID|VALUE|DETAIL once per finding).
 */
public class JavaModBridgeManager implements PluginMessageListener {

    /**
     * Both directions use this channel; start() must register it before messages flow, and
     * shutdown() undoes that.
     */
    private static final String CHANNEL = "auraclient:bridge";

    private final Main plugin;
    private final SecureRandom random = new SecureRandom();
    /**
     * Filled only by an incoming "hello". Auth state, features and screen-open requests are only
     * sent to players in this set.
     */
    private final Set<UUID> modClients = ConcurrentHashMap.newKeySet();
    /**
     * The text after "hello:", or "" when the mod sent a bare "hello"; passed on when a device is
     * bound.
     */
    private final Map<UUID, String> modVersions = new ConcurrentHashMap<>();
    /**
     * One Base64 nonce per player, kept until a valid proof, clearPlayer or shutdown, so resending
     * the auth state repeats the same nonce.
     */
    private final Map<UUID, String> challenges = new ConcurrentHashMap<>();
    /**
     * Pending probe listener per player. Every path removes the entry before answering, so a
     * listener gets at most one answer.
     */
    private final Map<UUID, Consumer<AuraClientProbeResult>> probes = new ConcurrentHashMap<>();

    public JavaModBridgeManager(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Incoming messages on the channel are delivered to onPluginMessageReceived.
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
    }

    public void shutdown() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        modClients.clear();
        modVersions.clear();
        challenges.clear();
        // Each pending probe gets unavailable(); the concurrent key set lets cancelProbe remove
        // entries during the iteration.
        probes.keySet().forEach(this::cancelProbe);
    }

    /** True once the player's client answered the handshake. */
    public boolean isModClient(Player player) {
        return player != null && modClients.contains(player.getUniqueId());
    }

    public void sendHandshake(Player player) {
        send(player, "hello");
    }

    /** Pushes the login state; a bound device that still has to log in also gets its challenge. */
    public void sendAuthState(Player player) {
        AuthManager auth = plugin.getAuthManager();
        // Players without the mod get nothing.
        if (!isModClient(player)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        boolean loggedIn = isLoggedIn(auth, uuid);
        // Unregistered players get "register" and logged-in ones "authenticated"; everyone else
        // gets "login". See isLoggedIn for what counts as logged in.
        send(player, "auth:" + (!auth.isRegistered(uuid) ? "register" : loggedIn ? "authenticated" : "login"));
        if (!loggedIn && auth.hasBoundDevice(uuid)) {
            // computeIfAbsent reuses a pending nonce, so the mod signs the same one however often
            // this runs. 32 random bytes encode to 44 Base64 characters.
            send(player, "challenge:" + challenges.computeIfAbsent(uuid, key -> {
                byte[] nonce = new byte[32];
                random.nextBytes(nonce);
                return Base64.getEncoder().encodeToString(nonce);
            }));
        }
    }

    /** Tells the mod which modules are on. */
    public void refreshClientFeatures(Player player) {
        ModuleRegistry modules = plugin.getModuleToggleManager();
        if (isModClient(player)) {
            // Keys of enabled modules joined by commas in the order getModules returns, e.g.
            // "features:clans,shop". With none enabled the line is "features:".
            send(player, "features:" + modules.getModules().stream().map(ModuleRegistry.ModuleDescriptor::key)
                    .filter(modules::isEnabled).collect(Collectors.joining(",")));
        }
    }

    /** The login state, then the features. */
    public void syncPlayer(Player player) {
        // Auth state first, then features; both are skipped for players not in modClients.
        sendAuthState(player);
        refreshClientFeatures(player);
    }

    public void clearPlayer(UUID uuid) {
        // Also cancels a pending probe, so its listener receives unavailable().
        modClients.remove(uuid);
        modVersions.remove(uuid);
        challenges.remove(uuid);
        cancelProbe(uuid);
    }

    /** One probe per player at a time: a newer request, or leaving, answers the older one unavailable(). */
    public void requestClientProbe(Player player, AuraClientProbeRequest request, Consumer<AuraClientProbeResult> listener) {
        // The older listener is answered before the new request goes out, so it never receives
        // this reply.
        Consumer<AuraClientProbeResult> older = probes.put(player.getUniqueId(), listener);
        if (older != null) {
            older.accept(AuraClientProbeResult.unavailable());
        }
        // Not gated on modClients. Fields are TAB-separated key=value pairs with lists
        // comma-joined, e.g. "probe:mods=a,b", TAB, "classes=", TAB, "loadedMods=true" and so on.
        if (!send(player, "probe:mods=" + String.join(",", request.modIds()) + "\tclasses=" + String.join(",", request.classNames())
                + "\tloadedMods=" + request.includeLoadedMods() + "\tclientHash=" + request.includeClientHash()
                + "\tpublicIp=" + request.includePublicIp() + "\tpublicIpUrl=" + request.publicIpLookupUrl())) {
            // For an offline player, the new listener is answered unavailable() at once.
            cancelProbe(player.getUniqueId());
        }
    }

    /** Op, kingdoms.admin or the scoreboard tag OP, with or without the mod. */
    public boolean hasAdminAccess(Player player) {
        return player != null && (player.isOp() || player.hasPermission("kingdoms.admin")
                || player.getScoreboardTags().contains("OP"));
    }

    public boolean hasModAdminAccess(Player player) {
        // Needs both the mod handshake and admin access.
        return isModClient(player) && hasAdminAccess(player);
    }

    public boolean prefersChestMenu(Player player) {
        // Returns false for a null player or a missing menu preference manager.
        return player != null && plugin.getMenuPreferenceManager() != null
                && plugin.getMenuPreferenceManager().isNativeInventoryGui(player.getUniqueId());
    }

    public boolean tryClanMenu(Player player) {
        // Each try* and open* method returns false when the player is not a mod client or is
        // offline, so false means nothing was sent.
        return open(player, "clan");
    }

    public boolean tryRankMenu(Player player) {
        return open(player, "clan_rank");
    }

    public boolean tryAlliesMenu(Player player) {
        return open(player, "clan_allies");
    }

    public boolean tryProfileMenu(Player player) {
        return open(player, "clan_profile");
    }

    public boolean openLinkScreen(Player player) {
        return open(player, "link");
    }

    public boolean openDuelMenu(Player player) {
        return open(player, "duel");
    }

    public boolean openMainMenuScreen(Player player) {
        return open(player, "menu");
    }

    /** The help flag is passed to the mod as given. */
    public boolean openMenu(Player player, boolean help) {
        return open(player, "menu:" + help);
    }

    /** The flag is passed to the mod as given. */
    public boolean openRules(Player player, boolean flag) {
        return open(player, "rules:" + flag);
    }

    public boolean openHomesMenu(Player player) {
        return open(player, "homes");
    }

    public boolean openSetHomeScreen(Player player) {
        return open(player, "sethome");
    }

    public boolean openWarpMenu(Player player) {
        return open(player, "warps");
    }

    public boolean openMissionScreen(Player player) {
        return open(player, "missions");
    }

    public boolean openShopScreen(Player player) {
        return open(player, "shop");
    }

    public boolean openPixScreen(Player player) {
        return open(player, "pix");
    }

    public boolean openTpaMenu(Player player, List<Player> candidates) {
        // Names joined by commas, e.g. "tpa:PlayerA,PlayerB"; an empty list sends "tpa:".
        return open(player, "tpa:" + candidates.stream().map(Player::getName).collect(Collectors.joining(",")));
    }

    public boolean sendTpaRequest(Player target, Player requester) {
        // Sent to the target, naming the requester.
        return open(target, "tpa_request:" + requester.getName());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Whitespace is trimmed first, and only the first colon separates type from value.
        // "hello:1.2" gives type "hello" and value "1.2", while a bare "unbind" gives an empty
        // value.
        String line = new String(message, StandardCharsets.UTF_8).trim();
        int colon = line.indexOf(':');
        String type = colon < 0 ? line : line.substring(0, colon);
        String value = colon < 0 ? "" : line.substring(colon + 1);
        UUID uuid = player.getUniqueId();
        AuthManager auth = plugin.getAuthManager();
        switch (type) {
            case "hello" -> {
                modClients.add(uuid);
                // A repeated hello overwrites the version and resends the auth state.
                modVersions.put(uuid, value);
                sendAuthState(player);
            }
            case "bind" -> {
                // Binding needs the handshake, a finished login and a value that parses as an
                // Ed25519 X.509 key; otherwise the line is ignored.
                if (isModClient(player) && isLoggedIn(auth, uuid) && isPublicKey(value)) {
                    auth.bindDevice(uuid, value, modVersions.getOrDefault(uuid, ""));
                }
            }
            case "unbind" -> {
                if (isModClient(player) && isLoggedIn(auth, uuid)) {
                    auth.clearBoundDevice(uuid);
                }
            }
            case "proof" -> {
                String challenge = challenges.get(uuid);
                // The nonce is removed only after a successful check, so a wrong signature can be
                // retried against the same nonce.
                if (challenge != null && auth.isAwaiting(uuid)
                        && verify(auth.getBoundDevicePublicKey(uuid), challenge, value)) {
                    challenges.remove(uuid);
                    completeLogin(player, auth);
                }
            }
            case "probe" -> {
                // Removing first makes only the first reply count; replies with no pending probe
                // are dropped.
                Consumer<AuraClientProbeResult> listener = probes.remove(uuid);
                if (listener != null) {
                    listener.accept(parseProbe(value));
                }
            }
            // Unknown types are ignored.
            default -> {
            }
        }
    }

    private static boolean isLoggedIn(AuthManager auth, UUID uuid) {
        // A player still awaiting login counts as not logged in, even when marked authenticated.
        return auth.isAuthenticated(uuid) && !auth.isAwaiting(uuid);
    }

    private AuraClientProbeResult parseProbe(String fields) {
        Map<String, String> values = new HashMap<>();
        List<AuraClientProbeFinding> findings = new ArrayList<>();
        // Fields are split on TAB and then at the first '=', so values may contain '='. A field
        // without '=' becomes a key with an empty value, and for repeated keys other than finding
        // the last one wins.
        for (String field : fields.split("\t")) {
            int equals = field.indexOf('=');
            String key = equals < 0 ? field : field.substring(0, equals);
            String value = equals < 0 ? "" : field.substring(equals + 1);
            if (key.equals("finding")) {
                // At most four parts, so DETAIL may itself contain '|'. Missing parts become "",
                // e.g. "finding=class|a.B" gives ("class", "a.B", "", "").
                String[] parts = value.split("\\|", 4);
                findings.add(new AuraClientProbeFinding(parts[0], parts.length > 1 ? parts[1] : "",
                        parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : ""));
            } else {
                values.put(key, value);
            }
        }
        // Marked available with the arrival time; an absent version, hash or ip becomes "".
        return new AuraClientProbeResult(true, values.getOrDefault("version", ""), values.getOrDefault("hash", ""),
                values.getOrDefault("ip", ""), System.currentTimeMillis(), findings);
    }

    private void cancelProbe(UUID uuid) {
        // Does nothing when no probe is pending.
        Consumer<AuraClientProbeResult> listener = probes.remove(uuid);
        if (listener != null) {
            listener.accept(AuraClientProbeResult.unavailable());
        }
    }

    /** The end of a password login (LoginCommand), reached through the bound device instead. */
    private void completeLogin(Player player, AuthManager auth) {
        // The per-IP limit deferred at pre-login (LoginCheckListener) runs here, on the trusted route IP.
        String blocked = plugin.getMultiAccountManager().checkTrustedDeviceLogin(player.getUniqueId(), player.getName());
        // A null or blank result lets the login go on. Anything else is used as the kick message
        // and stops here, before authentication.
        if (blocked != null && !blocked.isBlank()) {
            player.kickPlayer(blocked);
            return;
        }
        auth.authenticate(player.getUniqueId());
        auth.restoreInventory(player);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.sendMessage(plugin.tr("auth.login.success"));
        // Sent after authenticate, so the mod now receives "authenticated" and no new challenge.
        sendAuthState(player);
        player.updateCommands();
        boolean gated = plugin.getDiscordLinkGateManager() != null && plugin.getDiscordLinkGateManager().tryHoldUntilLinked(player);
        // If the Discord gate holds the player, or either routing flag (both default true) is off,
        // consumePreAuthLocation is not called and the stored location stays in AuthManager.
        Location preAuth = gated || !plugin.getConfig().getBoolean("authRouting.enabled", true)
                || !plugin.getConfig().getBoolean("authRouting.lobby.enabled", true)
                ? null : auth.consumePreAuthLocation(player.getUniqueId());
        // A location whose world is gone is skipped.
        if (preAuth != null && preAuth.getWorld() != null) {
            player.teleport(preAuth);
        }
    }

    private boolean open(Player player, String screen) {
        return isModClient(player) && send(player, "open:" + screen);
    }

    private boolean send(Player player, String line) {
        // True only means the message was handed to the server for an online player, not that the
        // mod read it.
        if (player == null || !player.isOnline()) {
            return false;
        }
        player.sendPluginMessage(plugin, CHANNEL, line.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private boolean isPublicKey(String key) {
        try {
            // Any exception, such as malformed Base64 or a key of another algorithm, counts as not
            // a key.
            KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            return true;
        } catch (Exception invalid) {
            return false;
        }
    }

    private boolean verify(String publicKey, String challenge, String signature) {
        try {
            // Every exception is caught, so any failure, including a null or malformed key or
            // signature, returns false.
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            // The signature covers the UTF-8 bytes of the Base64 nonce text, not the decoded
            // random bytes.
            verifier.update(challenge.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception invalid) {
            return false;
        }
    }
}
