/*
 * Runs a maintenance mode: while it is enabled in config, players without bypass rights are sent
 * through the proxy to another server shortly after joining, and the server-list MOTD is replaced.
 * The constructor fills in any missing config keys with defaults. Getters read config live, and
 * setters save immediately, so changes apply on the next join or ping. onJoin and onServerListPing
 * fire only once an instance is registered as a Bukkit listener.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;

public class MaintenanceManager implements Listener {

    private static final String configPrefix = "maintenance";
    private final Main plugin;

    public MaintenanceManager(Main plugin) {
        this.plugin = plugin;
        setDefaultConfig();
    }

    /**
     * Each key is written only when absent, so existing values are kept, and the config is saved
     * once at the end, only if something was added.
     */
    public void setDefaultConfig() {
        boolean dirty = false;
        if (!plugin.getConfig().isSet("maintenance.enabled")) {
            plugin.getConfig().set("maintenance.enabled", false);
            dirty = true;
        }
        if (!plugin.getConfig().isSet("maintenance.targetServer")) {
            plugin.getConfig().set("maintenance.targetServer", "bedwars");
            dirty = true;
        }
        if (!plugin.getConfig().isSet("maintenance.currentServerName")) {
            plugin.getConfig().set("maintenance.currentServerName", "lobby");
            dirty = true;
        }
        if (!plugin.getConfig().isSet("maintenance.redirectDelayTicks")) {
            plugin.getConfig().set("maintenance.redirectDelayTicks", 20);
            dirty = true;
        }
        if (!plugin.getConfig().isSet("maintenance.message")) {
            plugin.getConfig().set("maintenance.message", "&cServidor em manutencao. Enviando voce para &f{server}&c...");
            dirty = true;
        }
        if (!plugin.getConfig().isSet("maintenance.motdEnabled")) {
            plugin.getConfig().set("maintenance.motdEnabled", true);
            dirty = true;
        }
        if (!plugin.getConfig().isSet("maintenance.motd")) {
            plugin.getConfig().set("maintenance.motd", "&cNexaRealm em manutencao\n&7Mundo principal fechado. Minigames disponiveis.");
            dirty = true;
        }
        if (dirty) {
            plugin.saveConfig();
        }
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("maintenance.enabled", false);
    }

    public void setEnabled(boolean enabled) {
        plugin.getConfig().set("maintenance.enabled", enabled);
        plugin.saveConfig();
    }

    public String getTargetServer() {
        return plugin.getConfig().getString("maintenance.targetServer", "bedwars").trim();
    }

    public void setTargetServer(String targetServer) {
        plugin.getConfig().set("maintenance.targetServer", sanitizeServerName(targetServer));
        plugin.saveConfig();
    }

    public String getCurrentServerName() {
        return plugin.getConfig().getString("maintenance.currentServerName", "lobby").trim();
    }

    public void setCurrentServerName(String currentServerName) {
        plugin.getConfig().set("maintenance.currentServerName", sanitizeServerName(currentServerName));
        plugin.saveConfig();
    }

    public boolean canBypassMaintenance(Player player) {
        return player != null
                && (player.isOp()
                || player.hasPermission("kingdoms.admin")
                || player.hasPermission("kingdoms.maintenance.admin")
                || player.hasPermission("kingdoms.maintenance.bypass"));
    }

    /**
     * Returns true only when the proxy reports a successful connect. It returns false if
     * maintenance is off, the player is null, offline or can bypass, the target is blank, or the
     * target equals the current server name in any case, so a player is never sent to the server
     * they are already on.
     */
    public boolean redirectIfMaintenance(Player player) {
        if (!isEnabled() || player == null || !player.isOnline() || canBypassMaintenance(player)) {
            return false;
        }

        String target = getTargetServer();
        if (target.isBlank() || target.equalsIgnoreCase(getCurrentServerName())) {
            return false;
        }

        ProxyConnectManager proxy = plugin.getProxyConnectManager();
        if (proxy == null || !proxy.connect(player, target)) {
            return false;
        }

        // The message is sent only after the connect succeeds, with {server} replaced by the
        // target name.
        String message = plugin.getConfig().getString("maintenance.message", "");
        if (message != null && !message.isBlank()) {
            player.sendMessage(colorize(message.replace("{server}", target)));
        }
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!isEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        // The delay is at least 1 tick, so the redirect runs after the join has completed; the
        // redirect call itself checks isEnabled and whether the player is online again.
        int delay = Math.max(1, plugin.getConfig().getInt("maintenance.redirectDelayTicks", 20));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> redirectIfMaintenance(player), delay);
    }

    @EventHandler
    public void onServerListPing(ServerListPingEvent event) {
        if (!isEnabled() || !plugin.getConfig().getBoolean("maintenance.motdEnabled", true)) {
            return;
        }

        String motd = plugin.getConfig().getString("maintenance.motd", "");
        if (motd == null || motd.isBlank()) {
            return;
        }

        // Turns a literal backslash-n from the config into a real newline, for a two-line MOTD.
        event.setMotd(colorize(motd.replace("\\n", "\n")));
    }

    /**
     * Trims, then strips everything except letters, digits, underscore, dot and hyphen: " lobby#1
     * " becomes "lobby1". Null becomes "", which redirectIfMaintenance treats as no target.
     */
    private String sanitizeServerName(String serverName) {
        if (serverName == null) {
            return "";
        }
        return serverName.trim().replaceAll("[^A-Za-z0-9_.-]", "");
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
