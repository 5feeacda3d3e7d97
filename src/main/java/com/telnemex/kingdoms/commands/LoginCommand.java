/*
 * Completes the login of a registered player from a password argument, then restores their state.
 * The client bridge gets the auth state, blindness is removed, the saved inventory comes back and
 * the client's command list is resent. Unless the Discord link gate holds the player, they are
 * moved back to their remembered pre-auth location and may be transferred to a configured host.
 * Several of these follow-up steps are repeated a few ticks later on the scheduler, and the
 * delayed tasks skip players who have left.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuthManager;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class LoginCommand implements CommandExecutor {
    private final Main plugin;
    private final AuthManager authManager;

    public LoginCommand(Main plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.tr("auth.login.players_only"));
            return true;
        }

        if (args.length < 1) {
            return false; // Uso correto
        }

        Player player = (Player) sender;
        if (!authManager.isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.tr("auth.login.not_registered"));
            return true;
        }

        String password = args[0];
        // login returns false for a wrong password; the player then sees only the wrong-password
        // message and nothing below runs.
        if (authManager.login(player, password)) {
            if (plugin.getJavaModBridgeManager() != null) {
                // Aplica imediatamente e reaplica em curto atraso.
                plugin.getJavaModBridgeManager().sendAuthState(player);
                plugin.getJavaModBridgeManager().refreshClientFeatures(player);
                // 6 ticks is about 0.3 seconds at the normal 20 ticks per second. The delayed pass
                // refreshes features before resending the auth state, the reverse of the immediate
                // pass.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) return;
                    plugin.getJavaModBridgeManager().refreshClientFeatures(player);
                    plugin.getJavaModBridgeManager().sendAuthState(player);
                }, 6L);
            }
            player.sendMessage(plugin.tr("auth.login.success"));
            // Remover o efeito de blindness ao logar
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            // Restaurar inventário após o login
            authManager.restoreInventory(player);
            // True means the gate is holding the player until their Discord account is linked; the
            // teleport and transfer below are then skipped.
            boolean discordForceVerify = plugin.getDiscordLinkGateManager() != null && plugin.getDiscordLinkGateManager().tryHoldUntilLinked(player);
            // Errors from updateCommands are swallowed here and in the 10-tick retry, so the rest
            // of the login still runs.
            try {
                // Reenvia árvore de comandos ao cliente.
                player.updateCommands();
            } catch (Throwable ignored) {}
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                try {
                    player.updateCommands();
                } catch (Throwable ignored) {}
            }, 10L);

            if (!discordForceVerify) {
                teleportToLobby(player);
                routeTransfer(player, "authRouting.transferOnEntrar");
            }
        } else {
            player.sendMessage(plugin.tr("auth.login.wrong_password"));
        }
        return true;
    }

    /**
     * Each guard below returns without transferring. A transfer happens only when routing and the
     * given path are on (both default to true) and a target host and port are set. The player must
     * also not have already joined through that host, and when oldRouteLoopbackOnly is on they
     * must have come from a loopback address or have a tracked join hostname.
     */
    private void routeTransfer(Player player, String transferPath) {
        if (player == null) return;
        if (authManager.isBedrockName(player.getName())) return;
        if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().isModClient(player)
                && authManager.hasTrustedRouteIp(player.getUniqueId())) {
            // Cliente com mod e IP confiavel: entrar sem transferencia forcada.
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("authRouting.enabled", true)) return;
        if (!cfg.getBoolean(transferPath, true)) return;

        String targetHost = cfg.getString("authRouting.playitHost", "").trim();
        int targetPort = cfg.getInt("authRouting.playitPort", 25565);
        // A blank host or a port outside 1 to 65535 stops routing; for example, a configured port
        // of 70000 leaves the player where they are.
        if (targetHost.isBlank() || targetPort <= 0 || targetPort > 65535) return;
        if (authManager.joinedViaHostname(player.getUniqueId(), targetHost)) return;
        InetSocketAddress inetAddress = player.getAddress();
        String remoteIp = inetAddress == null ? "" : inetAddress.getAddress().getHostAddress();
        // The IPv4 text form and both IPv6 text forms of the loopback address count as a local
        // source.
        boolean sourceLocalhost = "127.0.0.1".equals(remoteIp)
                || "::1".equals(remoteIp)
                || "0:0:0:0:0:0:0:1".equals(remoteIp);
        boolean trackedJoinHost = authManager.hasTrackedJoinHostname(player.getUniqueId());
        boolean oldRouteOnly = cfg.getBoolean("authRouting.oldRouteLoopbackOnly", true);
        if (oldRouteOnly && !sourceLocalhost && !trackedJoinHost) return;

        // The bypass window is at least 5 seconds. A configured 20 marks the transfer pending
        // until now plus 20000 ms, while a configured 2 is raised to 5 and gives 5000 ms.
        int bypassSeconds = Math.max(5, cfg.getInt("authRouting.transferBypassSeconds", 20));
        authManager.markPendingTransfer(player.getUniqueId(), System.currentTimeMillis() + (bypassSeconds * 1000L));
        player.sendMessage(plugin.tr("auth.route.reconnecting"));

        // If transfer throws, the pending mark is cleared and the player is told the host:port
        // that failed.
        try {
            player.transfer(targetHost, targetPort);
        } catch (Throwable error) {
            authManager.clearPendingTransfer(player.getUniqueId());
            player.sendMessage(plugin.tr("auth.route.transfer_failed", "address", targetHost + ":" + targetPort));
        }
    }

    private void teleportToLobby(Player player) {
        if (player == null) return;
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("authRouting.enabled", true)) return;
        if (!cfg.getBoolean("authRouting.lobby.enabled", true)) return;

        // Only a stored location whose world is non-null is used; without one the player is not
        // moved.
        Location rememberedLocation = authManager.consumePreAuthLocation(player.getUniqueId());
        if (rememberedLocation != null && rememberedLocation.getWorld() != null) {
            player.teleport(rememberedLocation);
            return;
        }

    }
}
