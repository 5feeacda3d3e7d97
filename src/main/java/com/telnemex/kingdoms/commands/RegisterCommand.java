/*
 * Handles player self-registration with a password. After AuthManager accepts the password it
 * syncs the mod bridge, lifts blindness, restores the inventory and refreshes the command list;
 * then, unless a Discord link gate holds the player, it sends them to the location AuthManager
 * kept from before authentication and may transfer them to a configured host and port. The two
 * private helpers read the authRouting config section and are called in that order: teleport
 * first, transfer second.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class RegisterCommand implements CommandExecutor {
    private final Main plugin;
    private final AuthManager authManager;

    public RegisterCommand(Main plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("auth.register.players_only"));
            return true;
        }

        // Returning false lets Bukkit print the registered usage.
        if (args.length < 1) {
            return false;
        }

        String senha = args[0];

        // Bedrock names are turned away before the registered check, so they never reach register.
        if (authManager.isBedrockName(player.getName())) {
            player.sendMessage(plugin.tr("auth.register.bedrock_skip"));
            return true;
        }

        if (authManager.isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.tr("auth.register.already_registered"));
            return true;
        }

        if (authManager.register(player, senha)) {
            // The bridge receives state and sync now and again after 6 ticks (about 0.3 seconds at
            // 20 ticks per second), with online status rechecked because the player may leave in
            // between.
            if (plugin.getJavaModBridgeManager() != null) {
                plugin.getJavaModBridgeManager().sendAuthState(player);
                plugin.getJavaModBridgeManager().syncPlayer(player);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) return;
                    plugin.getJavaModBridgeManager().syncPlayer(player);
                    plugin.getJavaModBridgeManager().sendAuthState(player);
                }, 6L);
            }
            player.sendMessage(plugin.tr("auth.register.success"));
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            authManager.restoreInventory(player);
            // The gate is only consulted when its manager exists; a true result holds the player
            // and skips the teleport and transfer below.
            boolean discordGateActive = plugin.getDiscordLinkGateManager() != null && plugin.getDiscordLinkGateManager().tryHoldUntilLinked(player);
            // Any Throwable from updateCommands is swallowed so the rest of registration still
            // runs; the refresh is repeated after 10 ticks.
            try {
                player.updateCommands();
            } catch (Throwable ignored) {
            }
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                try {
                    player.updateCommands();
                } catch (Throwable ignored) {
                }
            }, 10L);
            if (!discordGateActive) {
                teleportToPreAuthLocation(player);
                transferForRoute(player, "authRouting.transferOnRegistrar");
            }
        } else {
            // Any false from register is reported as an invalid password.
            player.sendMessage(plugin.tr("auth.register.invalid_password"));
        }

        return true;
    }

    /**
     * Sends the player to the configured host by transfer. It returns early for Bedrock names, for
     * mod clients whose route IP AuthManager trusts, when routing or the given route key is off,
     * when the host is blank or the port is outside 1 to 65535, and when the player already joined
     * through that host.
     */
    private void transferForRoute(Player player, String configKey) {
        if (player == null) return;

        if (authManager.isBedrockName(player.getName())) {
            return;
        }

        if (plugin.getJavaModBridgeManager() != null
                && plugin.getJavaModBridgeManager().isModClient(player)
                && authManager.hasTrustedRouteIp(player.getUniqueId())) {
            return;
        }

        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("authRouting.enabled", true)) return;
        if (!config.getBoolean(configKey, true)) return;

        String host = config.getString("authRouting.playitHost", "").trim();
        int port = config.getInt("authRouting.playitPort", 25565);
        if (host.isBlank() || port <= 0 || port > 65535) return;

        if (authManager.joinedViaHostname(player.getUniqueId(), host)) {
            return;
        }

        // A missing address counts as an empty string, which matches no loopback form.
        String actualIp = player.getAddress() == null ? "" : player.getAddress().getAddress().getHostAddress();
        boolean directLoopbackRoute = "127.0.0.1".equals(actualIp) || "::1".equals(actualIp) || "0:0:0:0:0:0:0:1".equals(actualIp);
        boolean trackedByProxy = authManager.hasTrackedJoinHostname(player.getUniqueId());
        if (config.getBoolean("authRouting.oldRouteLoopbackOnly", true)
                && !directLoopbackRoute
                && !trackedByProxy) {
            return;
        }

        // The bypass window is at least 5 seconds: a configured 20 marks the transfer pending
        // until now plus 20000 ms, and a configured 2 is raised to 5000 ms.
        int bypassSeconds = Math.max(5, config.getInt("authRouting.transferBypassSeconds", 20));
        // The pending mark is set before transfer so it is already in place for the reconnect; if
        // transfer throws, the mark is cleared and the player is shown the address that failed.
        authManager.markPendingTransfer(player.getUniqueId(), System.currentTimeMillis() + (bypassSeconds * 1000L));
        player.sendMessage(plugin.tr("auth.route.reconnecting"));
        try {
            player.transfer(host, port);
        } catch (Throwable ignored) {
            authManager.clearPendingTransfer(player.getUniqueId());
            player.sendMessage(plugin.tr("auth.route.transfer_failed", "address", host + ":" + port));
        }
    }

    private void teleportToPreAuthLocation(Player player) {
        if (player == null) return;

        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("authRouting.enabled", true)) return;
        if (!config.getBoolean("authRouting.lobby.enabled", true)) return;

        Location returnLocation = authManager.consumePreAuthLocation(player.getUniqueId());
        // Nothing happens when AuthManager has no stored location or the stored one has a null
        // world.
        if (returnLocation == null || returnLocation.getWorld() == null) return;

        player.teleport(returnLocation);
    }
}
