/*
 * Runs per-player setup on join. It routes the player through the proxy manager, refreshes the
 * nickname display, sets the join message, applies VIP expiry and pending VIP grants, queues an
 * auction payout and applies a pending team. Team and permission group are then settled through
 * LuckPerms when the hook is available. Each of the three exit paths ends with the same finishing
 * steps: VIP expiry check, team refresh, delayed skin refresh, onboarding, lobby return, Bedrock
 * debug logs and a command resend. Most managers are null-checked before use; the VIP and team
 * managers are called directly.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;
import com.telnemex.kingdoms.managers.BedrockFormsManager;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinSetupListener implements Listener {

    private final Main plugin;

    public JoinSetupListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The player is sent to the proxy manager's own default server.
        if (plugin.getProxyConnectManager() != null) {
            plugin.getProxyConnectManager().connect(player, plugin.getProxyConnectManager().getDefaultServer());
        }
        if (plugin.getNicknameManager() != null) {
            plugin.getNicknameManager().refreshDisplay(player);
        }
        sendJoinMessage(event, player);
        plugin.getVipManager().applyForceExpireOnJoin(player);
        if (plugin.getClanManager() != null) {
            plugin.getClanManager().handleJoin(player);
        }
        // The result is checked with isBlank and no null check, so a blank string means no grant
        // is pending.
        String pendingVip = plugin.getVipManager().consumePendingVip(player.getName());
        if (!pendingVip.isBlank()) {
            plugin.getVipManager().setVip(player.getUniqueId(), pendingVip);
        }
        claimAuctionReward(player);
        // A pending team is null when none is queued; otherwise it is normalized with
        // TeamType.normalizeForSmp before being stored.
        TeamType team = plugin.getTeamManager().consumePendingTeam(player.getName());
        if (team != null) {
            team = normalizeTeam(team);
            plugin.getTeamManager().setTeam(player.getUniqueId(), team);
        }
        if (plugin.getAuraPermissionManager() != null) {
            plugin.getAuraPermissionManager().refreshPermissions(player);
        }
        try {
            // This branch runs only when the hook exists and reports itself available. Any
            // Throwable inside it falls through to the shared finishing steps after the catch.
            if (plugin.getLuckPermsHook() != null && plugin.getLuckPermsHook().isAvailable()) {
                // With a pending team, the primary group is pushed from it, for example DONO gives
                // "dono" and any other team gives "default". The finishing steps then run here,
                // and the return skips the fallback block.
                if (team != null) {
                    plugin.getLuckPermsHook().setPrimaryGroup(player.getUniqueId(), groupFor(team));
                    if (plugin.getAuraPermissionManager() != null) {
                        plugin.getAuraPermissionManager().refreshPermissions(player);
                    }
                    plugin.getVipManager().expireIfNeeded(player);
                    plugin.getTeamManager().refreshPlayer(player);
                    refreshSkin(player);
                    scheduleOnboarding(player);
                    sendToLobby(player);
                    logBedrockDebug(player);
                    try {
                        player.updateCommands();
                    } catch (Throwable ignored) {
                        // ignore
                    }
                    return;
                }
                // Without a pending team, the group is read back and the team is derived from it
                // inside the callback. "dono" gives DONO. "vip_azul", "vip_vermelho" and
                // "vip_sem_time" keep NONE but grant VIP "essencia". Any other group gives NONE.
                plugin.getLuckPermsHook().fetchPrimaryGroup(player.getUniqueId(), group -> {
                    TeamType result = TeamType.NONE;
                    boolean applyVip = false;
                    if ("dono".equalsIgnoreCase(group)) {
                        result = TeamType.DONO;
                    } else if ("vip_azul".equalsIgnoreCase(group)
                            || "vip_vermelho".equalsIgnoreCase(group)
                            || "vip_sem_time".equalsIgnoreCase(group)) {
                        applyVip = true;
                    }
                    if (applyVip && plugin.getVipManager() != null) {
                        plugin.getVipManager().setVip(player.getUniqueId(), "essencia");
                    }
                    // setTeam is called only when the stored team differs from the derived one.
                    if (plugin.getTeamManager().getTeamType(player.getUniqueId()) != result) {
                        plugin.getTeamManager().setTeam(player.getUniqueId(), result);
                    }
                    if (plugin.getAuraPermissionManager() != null) {
                        plugin.getAuraPermissionManager().refreshPermissions(player);
                    }
                    plugin.getVipManager().expireIfNeeded(player);
                    plugin.getTeamManager().refreshPlayer(player);
                    refreshSkin(player);
                    scheduleOnboarding(player);
                    sendToLobby(player);
                    logBedrockDebug(player);
                    try {
                        player.updateCommands();
                    } catch (Throwable ignored) {
                        // ignore
                    }
                });
                // The finishing steps run inside the callback, so returning here keeps them from
                // also running in the fallback below.
                return;
            }
        } catch (Throwable ignored) {
            // fallback below
        }
        // Reached when there is no hook, the hook is unavailable, or the LuckPerms branch threw.
        plugin.getVipManager().expireIfNeeded(player);
        plugin.getTeamManager().refreshPlayer(player);
        refreshSkin(player);
        scheduleOnboarding(player);
        sendToLobby(player);
        logBedrockDebug(player);
        try {
            player.updateCommands();
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Maps DONO to the group "dono" and every other team to "default".
     */
    private String groupFor(TeamType type) {
        if (type == TeamType.DONO) {
            return "dono";
        }
        return "default";
    }

    private TeamType normalizeTeam(TeamType type) {
        return TeamType.normalizeForSmp(type);
    }

    /**
     * Does nothing when welcome.enabled is false (the default is true). For a vanished player it
     * sets a null join message and returns. Otherwise it picks the first-join or regular path and
     * fallback, replaces {player} with the nickname display name, and translates '&' colour codes.
     * A blank or null configured message leaves the event's message as it was.
     */
    private void sendJoinMessage(PlayerJoinEvent event, Player player) {
        if (event == null || player == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("welcome.enabled", true)) {
            return;
        }
        if (plugin.getVanishManager() != null && plugin.getVanishManager().isVanished(player.getUniqueId())) {
            event.setJoinMessage(null);
            return;
        }
        boolean firstJoin = !player.hasPlayedBefore();
        String fallback = firstJoin ? "&aBem-vindo ao servidor, {player}!" : "&e{player} entrou no servidor.";
        String path = firstJoin ? "welcome.firstJoinMessage" : "welcome.joinMessage";
        String message = plugin.getConfig().getString(path, fallback);
        if (message == null || message.isBlank()) {
            return;
        }
        String displayName = plugin.getNicknameManager() == null ? player.getName() : plugin.getNicknameManager().getDisplayName(player);
        message = message.replace("{player}", displayName);
        message = ChatColor.translateAlternateColorCodes('&', message);
        event.setJoinMessage(message);
    }

    private void refreshSkin(Player player) {
        if (player == null) {
            return;
        }
        // The skin step is skipped only when a toggle manager exists and reports "skin" disabled;
        // with no toggle manager it runs.
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("skin")) {
            return;
        }
        // After 20 ticks, and only if the player is still online, the team display is refreshed
        // again and then the skin is refreshed.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            plugin.getTeamManager().refreshPlayer(player);
            if (plugin.getSkinManager() != null) {
                plugin.getSkinManager().refreshPlayerSkin(player);
            }
        }, 20L);
    }


    private void scheduleOnboarding(Player player) {
        if (player == null || plugin.getSetupOnboardingManager() == null) {
            return;
        }
        // Onboarding starts 5 ticks later, and only if the player is still online.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            plugin.getSetupOnboardingManager().startOnboarding(player);
        }, 5L);
    }

    private void sendToLobby(Player player) {
        if (player == null || plugin.getLobbySpawnManager() == null) {
            return;
        }
        plugin.getLobbySpawnManager().scheduleReturnOnJoin(player);
    }

    private void claimAuctionReward(Player player) {
        if (player == null || plugin.getAuctionManager() == null) {
            return;
        }
        // Pending auction sales are claimed 10 ticks after join. The amount is formatted with
        // Locale.US to two decimals, so 1234.5 shows as "1234.50" with a dot whatever the server
        // locale. No message is sent for zero.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            double amount = plugin.getAuctionManager().claimPendingSales(player);
            if (amount > 0) {
                player.sendMessage(plugin.tr("auction.claimed", "amount", String.format(Locale.US, "%.2f", amount)));
            }
        }, 10L);
    }

    private void logBedrockDebug(Player player) {
        if (player == null) {
            return;
        }
        if (!plugin.isBedrockDebugLoggingEnabled()) {
            return;
        }
        // Each checkpoint schedules its own task, so one join gives three log entries, labelled
        // for example "join+20t", "join+60t" and "join+100t".
        long[] checkpoints = new long[]{20L, 60L, 100L};
        for (long ticks : checkpoints) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                String checkpoint = "join+" + ticks + "t";
                BedrockFormsManager bedrockFormsManager = plugin.getBedrockFormsManager();
                if (bedrockFormsManager != null) {
                    bedrockFormsManager.logDebug(player, checkpoint);
                } else {
                    plugin.getLogger().info("[AuraEssentials][BedrockDebug][" + checkpoint + "] player=" + player.getName()
                            + " uuid=" + player.getUniqueId()
                            + " bedrockDetected=false"
                            + " floodgatePluginLoaded=" + plugin.getServer().getPluginManager().isPluginEnabled("floodgate")
                            + " floodgateApiAvailable=false"
                            + " geyserPluginLoaded=" + (plugin.getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")
                            || plugin.getServer().getPluginManager().isPluginEnabled("Geyser"))
                            + " server=" + plugin.getServer().getName()
                            + "@" + plugin.getServer().getIp() + ":" + plugin.getServer().getPort());
                }
            }, ticks);
        }
    }
}
