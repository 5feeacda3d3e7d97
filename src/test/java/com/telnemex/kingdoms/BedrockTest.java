/*
 * Each test starts from a server restarted by startWithGeyser and joins players through bedrock().
 * It reads the current form as text with form(), where buttons appear as "[index] label", and
 * answer() sends back a button index or typed text. Other tests fire Geyser API events, write
 * Geyser config and pack files before a restart, or capture log records to check what the plugin
 * did at startup and at join.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.BedrockStandin;
import com.telnemex.standin.StandinPlayer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomBlocksEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The host's --bedrock: Geyser-Spigot and floodgate present, Bedrock players joined and forms answered through them. */
class BedrockTest extends PluginTestBase {
    @BeforeEach
    void restartWithGeyser() throws Exception {
        // The server PluginTestBase started is stopped first, so only the Geyser-enabled one runs.
        server.stop();
        startWithGeyser();
    }

    @Test
    void menuFormsRunTheChosenCommands() throws Exception {
        StandinPlayer steve = bedrock("Steve");
        server.command(steve, "/menu");
        assertTrue(form(steve).startsWith("Menu: [0] Warps | [1] Suas homes | [2] Definir home"), form(steve));
        // Button 2 opens an input form for the home name, which the typed answer fills in.
        answer(steve, "2");
        assertEquals("Definir home: <Nome da home>", form(steve));
        answer(steve, "casa");
        assertEquals(text("commands.sethome.defined", "home", "casa"), last(steve));
        server.command(steve, "/home");
        assertEquals("Suas homes: [0] casa", form(steve));
        answer(steve, "0");
        // Picking button 0 on the home list must use the home just created.
        assertTrue(last(steve).contains("casa"), last(steve));
    }

    @Test
    void tpaRequestFormAnswersForTheTarget() throws Exception {
        StandinPlayer steve = bedrock("Steve");
        StandinPlayer alex = bedrock("Alex");
        server.command(steve, "/tpa");
        assertEquals("Pedir teleporte: [0] .Alex", form(steve));
        answer(steve, "0");
        assertTrue(form(alex).startsWith("Pedido de teleporte: "), form(alex));
        // Answering button 1 on the request denies it, and the sender is told by name.
        answer(alex, "1");
        assertEquals(text("commands.tpa.denied_by", "player", ".Alex"), last(steve));
    }

    @Test
    void gatedBedrockPlayerGetsTheLinkFormAndCanAnswerIt() throws Exception {
        // Set before the join so the gate applies to this player.
        plugin.getConfig().set("discordLink.forceOnJoin", true);
        StandinPlayer steve = bedrock("Steve");
        // The gate form only appears after some ticks, so the test advances ten before reading it.
        server.tick(10);
        assertTrue(form(steve).startsWith(text("discord.link_gate_title") + ": "), form(steve));
        assertTrue(plugin.getDiscordLinkGateManager().isFormPending(steve.getUniqueId()));
        answer(steve, "AB12");
        // Answering a code while linking is unavailable reports that and clears the pending form.
        assertEquals(text("commands.vincular.unavailable"), last(steve));
        assertFalse(plugin.getDiscordLinkGateManager().isFormPending(steve.getUniqueId()));
    }

    @Test
    void placedPortalItemIsACustomBlockOnBedrock() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/proxyportal item lobby");
        // Placing the portal item as a note block produces the block state string that the
        // custom-block overrides are keyed by.
        server.placeBlock(steve, 2, 64, 2, Material.NOTE_BLOCK);
        String state = server.getWorld("world").getBlockAt(2, 64, 2).getBlockData().getAsString();

        GeyserDefineCustomBlocksEvent event = GeyserApi.api().eventBus().fire(new GeyserDefineCustomBlocksEvent());
        // The event is fired directly through the Geyser event bus, and the override map must hold
        // an entry for exactly the placed state.
        assertEquals(128, event.blocks().size());
        assertNotNull(event.overrides().get(state), state);
    }

    @Test
    void bedrockPackIsCopiedIntoGeyserAndForced() throws Exception {
        plugin.getConfig().set("bedrockResourcePack.enabled", true);
        plugin.getConfig().set("bedrockResourcePack.url", "");
        plugin.getConfig().set("javaResourcePack.url", "");
        // The empty pack URLs are saved to disk because the restart below reloads the config from
        // file.
        plugin.saveConfig();
        Path geyser = Files.createDirectories(runDir.resolve("plugins/Geyser-Spigot"));
        Files.writeString(geyser.resolve("config.yml"), "force-resource-packs: false\n");
        Files.createDirectories(runDir.resolve("textura"));
        Files.writeString(runDir.resolve("textura/bedrock-glyph-pack.mcpack"), "pack");
        // The restart must copy the pack from textura into Geyser's packs folder and turn
        // force-resource-packs on in Geyser's config.
        restartWithGeyser();

        assertEquals("pack", Files.readString(geyser.resolve("packs/bedrock-glyph-pack.mcpack")));
        assertTrue(YamlConfiguration.loadConfiguration(geyser.resolve("config.yml").toFile()).getBoolean("force-resource-packs"));
    }

    @Test
    void emoteIdsAreLoggedOncePerIdAsNew() throws Exception {
        plugin.getConfig().set("debug.bedrockEmoteIds", true);
        plugin.saveConfig();
        restartWithGeyser();
        List<String> lines = new ArrayList<>();
        // Collects only the debug lines for this player, so other log output does not change the
        // count.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getMessage().contains("[BedrockEmoteDebug] javaPlayer=.Steve")) lines.add(record.getMessage());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        StandinPlayer steve = bedrock("Steve");
        BedrockStandin.emote(steve.getUniqueId(), "wave");
        BedrockStandin.emote(steve.getUniqueId(), "wave");
        // The same emote id sent twice must log two lines, first marked new and then not.
        assertEquals(2, lines.size(), lines::toString);
        assertTrue(lines.get(0).endsWith("emoteId=wave new=true") && lines.get(1).endsWith("emoteId=wave new=false"), lines::toString);
    }

    @Test
    void storedSkinIsAppliedAtJoin() throws Exception {
        // The UUID is looked up before stopping so skins.yml can be keyed by it.
        String uuid = server.offline("Steve").getUniqueId().toString();
        server.stop();
        Files.writeString(runDir.resolve("plugins/AuraEssentials/skins.yml"), "players:\n  " + uuid
                + ":\n    skinName: custom\n    textureValue: dGV4dHVyYQ==\n    textureSignature: c2ln\n");
        startWithGeyser();
        StandinPlayer steve = loggedIn("Steve");
        // Skin application runs after a delay, so the test waits 21 ticks before reading the
        // profile.
        server.tick(21);
        assertTrue(steve.getPlayerProfile().getProperties().stream()
                .anyMatch(p -> p.getName().equals("textures") && p.getValue().equals("dGV4dHVyYQ==")));
    }
}
