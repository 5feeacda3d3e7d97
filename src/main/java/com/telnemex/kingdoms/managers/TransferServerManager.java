/*
 * Reads the server list from transfer_servers.yml once, at construction, keeping the file's order;
 * later edits are not picked up. getServers hands out copies, findServer looks an entry up by id
 * or name, and connect sends the player to the entry's host and port, reporting any failure as a
 * translated message.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        // The name falls back to the id, the host to "" and the port to 25565.
        for (String id : section.getKeys(false)) {
            servers.add(new TransferServerEntry(id, section.getString(id + ".name", id), section.getString(id + ".description", ""),
                    section.getString(id + ".host", ""), section.getInt(id + ".port", 25565)));
        }
    }

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    public List<TransferServerEntry> getServers() {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(servers);
    }

    /** Matches the id or the name, ignoring case. */
    public TransferServerEntry findServer(String query) {
        for (TransferServerEntry entry : servers) {
            // The first entry in file order whose id or name matches wins.
            if (entry.id().equalsIgnoreCase(query) || entry.name().equalsIgnoreCase(query)) {
                return entry;
            }
        }
        return null;
    }

    public void connect(Player player, TransferServerEntry entry) {
        try {
            // Any Throwable from the transfer, including an Error, ends in a message to the player
            // instead of propagating.
            player.transfer(entry.getHost(), entry.getPort());
        } catch (Throwable error) {
            player.sendMessage(plugin.tr("auth.route.transfer_failed", "address", entry.getHost() + ":" + entry.getPort()));
        }
    }
}
