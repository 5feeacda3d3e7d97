/*
 * Checks the Discord account link features while the bridge has no connection. The link command
 * refuses, an admin unlink clears the stored link and gates the player, and a forced link holds a
 * logged-in player. A request file that can't be read survives a new request, and the setup
 * command writes config keys and rebuilds the bridge. Several tests set plugin config in memory
 * after the plugin loads, so the change reaches the running instance without being saved.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** The Discord service cannot be reached here: the bridge stays unconnected, as with the placeholder token. */
class DiscordTest extends PluginTestBase {

    @Test
    void linkingWithOrWithoutACodeIsRefusedWhileTheBotIsOffline() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/vincular AB12");
        assertEquals(text("commands.vincular.unavailable"), last(steve));
        server.command(steve, "/vincular");
        assertEquals(text("commands.vincular.unavailable"), last(steve));
        assertFalse(plugin.getDiscordBridgeManager().isLinked(steve.getUniqueId()));
    }

    @Test
    void adminUnlinkRemovesTheStoredLinkAndGatesTheOnlinePlayer() throws Exception {
        // The unique id is taken first so the links file can be written for this player while the
        // server is stopped, and the restarted plugin loads it.
        String uuid = server.offline("Steve").getUniqueId().toString();
        server.stop();
        Files.writeString(plugin.getDataFolder().toPath().resolve("discord_links.yml"),
                "links:\n  " + uuid + ":\n    discordId: '111222333'\n");
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        // Set only in memory on the new instance, before the player joins.
        plugin.getConfig().set("discordLink.forceOnJoin", true);
        StandinPlayer steve = loggedIn("Steve");
        // Forced linking is on, yet the stored link keeps the player out of the gate.
        assertFalse(plugin.getDiscordLinkGateManager().isPlayerAwaitingLink(steve));

        server.console("desvincular Steve");
        assertTrue(StandinServer.output().contains("[console] " + text("commands.desvincular.removed", "player", "Steve")));
        assertTrue(steve.messages().contains(text("commands.desvincular.removed_notice")));
        assertTrue(plugin.getDiscordLinkGateManager().isPlayerAwaitingLink(steve));
        // The removal is also written back to the links file, not only to memory.
        assertFalse(Files.readString(plugin.getDataFolder().toPath().resolve("discord_links.yml")).contains(uuid));

        // A second unlink finds no link left and reports that instead.
        server.console("desvincular Steve");
        assertTrue(StandinServer.output().contains("[console] " + text("commands.desvincular.not_linked")));
    }

    @Test
    void aRequestFileThatCannotBeReadIsNotOverwrittenByANewRequest() throws Exception {
        Path requests = plugin.getDataFolder().toPath().resolve("discord_external_requests.tsv");
        // The é is written as a single ISO-8859-1 byte, which is not valid UTF-8; the exact bytes
        // are kept for the comparison below.
        byte[] stored = "AB12\t111\t1467346816403243233\t0\t0\t0\tlinked\t\tJos\u00e9\t1\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(requests, stored);
        plugin.getDiscordBridgeManager().handleControlMessage("LINK_REQUEST|CD34|222|1467346816403243233|0|0");
        // The new request must leave the file byte for byte as it was.
        assertArrayEquals(stored, Files.readAllBytes(requests));
    }

    @Test
    void requiredLinkHoldsTheLoggedInPlayer() throws Exception {
        plugin.getConfig().set("discordLink.forceOnJoin", true);
        StandinPlayer steve = loggedIn("Steve");
        assertTrue(steve.events().contains("[title Steve] " + text("discord.link_gate_title") + " | " + text("discord.link_gate_subtitle")));
        server.command(steve, "/spawn");
        assertEquals(text("access.discord_link_first"), last(steve));
        assertFalse(server.move(steve, new Location(steve.getWorld(), 10, 64, 10)));
        server.chat(steve, "oi");
        assertEquals(text("access.discord_link_first"), last(steve));
        // 40 ticks, two seconds at 20 ticks per second, let the link reminder reach the action
        // bar.
        server.tick(40);
        assertTrue(steve.events().contains("[actionbar Steve] " + text("discord.link_required_actionbar")));
    }

    @Test
    void discordSetupSavesSettingsAndRestartsTheBridge() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        var before = plugin.getDiscordBridgeManager();
        server.command(steve, "/aurasetup discord canal abc");
        // endsWith is used because the reply carries more text before the invalid-channel message.
        assertTrue(last(steve).endsWith(text("aurasetup.discord_channel_invalid")), last(steve));
        server.command(steve, "/aurasetup discord canal 123456789012345678");
        assertEquals(123456789012345678L, plugin.getConfig().getLong("discordLink.controlChannelId"));
        // A valid channel replaces the bridge manager with a new instance.
        assertNotSame(before, plugin.getDiscordBridgeManager());
        server.command(steve, "/aurasetup discord horas 2");
        server.command(steve, "/aurasetup discord obrigar on");
        assertTrue(plugin.getConfig().getBoolean("discordLink.requiredAfterHoursEnabled"));
        assertEquals(2, plugin.getConfig().getInt("discordLink.requiredAfterHours"));
        assertTrue(plugin.getConfig().getBoolean("discordLink.forceOnJoin"));
    }
}
