package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The servers listed by /servers, read from transfer_servers.yml ("servers.<id>" with name, host,
 * port and description); joining one transfers the client to its host and port.
 */
public class TransferServerManager {

    private final Main plugin;
    private final List<TransferServerEntry> servers = new ArrayList<>();

    public record TransferServerEntry(String id, String name, String description, String host, int port) {
        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    public TransferServerManager(Main plugin) {
        this.plugin = plugin;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "transfer_servers.yml"))
                .getConfigurationSection("servers");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String host = section.getString(id + ".host", "").trim();
            int port = section.getInt(id + ".port", 25565);
            if (!host.isBlank() && port > 0 && port <= 65535) {
                servers.add(new TransferServerEntry(id, section.getString(id + ".name", id),
                        section.getString(id + ".description", ""), host, port));
            }
        }
    }

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    public List<TransferServerEntry> getServers() {
        return new ArrayList<>(servers);
    }

    /** Matches the id, then the name, ignoring case. */
    public TransferServerEntry findServer(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (TransferServerEntry entry : servers) {
            if (entry.id().toLowerCase(Locale.ROOT).equals(needle)) {
                return entry;
            }
        }
        for (TransferServerEntry entry : servers) {
            if (entry.name().toLowerCase(Locale.ROOT).equals(needle)) {
                return entry;
            }
        }
        return null;
    }

    public boolean connect(Player player, TransferServerEntry entry) {
        if (player == null || entry == null) {
            return false;
        }
        player.sendMessage(plugin.tr("transfer_server.connecting", "server", entry.name()));
        try {
            player.transfer(entry.getHost(), entry.getPort());
            return true;
        } catch (Throwable error) {
            player.sendMessage(plugin.tr("auth.route.transfer_failed", "address", entry.getHost() + ":" + entry.getPort()));
            return false;
        }
    }
}
