package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.BedrockStandin;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plug-in from the class path, as the host loads it. */
public abstract class PluginTestBase {
    @TempDir
    protected Path runDir;
    protected StandinServer server;
    protected Main plugin;
    /**
     * Bedrock players joined here. Each is quit through BedrockStandin before the server stops.
     */
    private final List<UUID> bedrockPlayers = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // The shipped config, with the update check pointed at this machine instead of the public API.
        Path config = runDir.resolve("plugins/AuraEssentials/config.yml");
        Files.createDirectories(config.getParent());
        // The test class path must contain /config.yml; without it `shipped` is null and setup
        // fails.
        try (var shipped = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(shipped.readAllBytes(), StandardCharsets.UTF_8)
                    + "updateChecker:\n  apiBaseUrl: http://127.0.0.1:9/v2\n");
        }
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
    }

    @AfterEach
    void stopServer() {
        // Bedrock sessions are ended before the server they joined is stopped.
        bedrockPlayers.forEach(BedrockStandin::quit);
        server.stop();
    }

    /** Starts the server again with Geyser-Spigot and floodgate present (the host's --bedrock). */
    protected void startWithGeyser() throws Exception {
        server = StandinServer.start(runDir);
        // Installed after the server starts but before the plug-in loads, so the plug-in finds
        // Geyser and floodgate at load time.
        BedrockStandin.install(runDir.resolve("plugins"));
        plugin = (Main) server.loadPluginFromClasspath();
    }

    /** A Bedrock player ".name" joined through floodgate. */
    protected StandinPlayer bedrock(String name) throws Exception {
        // The UUID comes from the server's offline record, so the floodgate join and the server
        // join share one identity.
        UUID uuid = server.offline("." + name).getUniqueId();
        bedrockPlayers.add(uuid);
        BedrockStandin.join(uuid, "." + name);
        return server.join("." + name);
    }

    /** The last form shown to the player, as the host prints it. */
    protected static String form(StandinPlayer player) {
        String prefix = "[form " + player.getName() + "] ";
        List<String> forms = StandinServer.output().stream().filter(line -> line.startsWith(prefix)).toList();
        // Gives an empty string when no form was printed for this player.
        return forms.isEmpty() ? "" : forms.get(forms.size() - 1).substring(prefix.length());
    }

    protected void answer(StandinPlayer player, String typed) {
        assertTrue(BedrockStandin.answer(player.getUniqueId(), typed), "no form open for " + player.getName());
        server.tick(1);
    }

    /** A player who joined, registered and is logged in. */
    protected StandinPlayer loggedIn(String name) throws Exception {
        StandinPlayer player = server.join(name);
        // The same password is used later by /entrar after a rejoin or restart.
        server.command(player, "/registrar senha123 senha123");
        server.tick(1);
        return player;
    }

    /** The text a player reads for a translation key (colour codes stripped, as the host prints). */
    protected String text(String key, String... replacements) {
        return org.bukkit.ChatColor.stripColor(plugin.tr(key, replacements));
    }

    protected static String last(StandinPlayer player) {
        var messages = player.messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
