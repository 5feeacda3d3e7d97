/*
 * Integration tests for staff tools (inventory inspection, game mode, flight), for the resource
 * pack, for menus on mod and Bedrock clients, for the personal chat switch, for join greetings and
 * for start-up data migration. Tests that depend on start-up settings call restartWith, which
 * saves the config and starts a fresh server on the same run folder, so the plug-in reads those
 * settings as it enables. A player counts as a mod client once a hello plugin message has been
 * sent on the bridge channel.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.BedrockStandin;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class StaffMenuTest extends PluginTestBase {

    /** Saves config values (path, value, ...) and restarts on the same data folder, with Geyser and floodgate when asked. */
    private void restartWith(boolean bedrock, Object... settings) throws Exception {
        // Settings come in path-value pairs: even indexes are paths and odd indexes are their
        // values.
        for (int i = 0; i < settings.length; i += 2) plugin.getConfig().set((String) settings[i], settings[i + 1]);
        // The config is saved before the server stops, so the restarted plug-in loads these values
        // from disk.
        plugin.saveConfig();
        server.stop();
        server = StandinServer.start(runDir);
        // The Bedrock support is installed into the plugins folder before the plug-in is loaded.
        if (bedrock) BedrockStandin.install(runDir.resolve("plugins"));
        plugin = (Main) server.loadPluginFromClasspath();
    }

    private static boolean printed(String line) {
        return StandinServer.output().contains(line);
    }

    /** A config text with colour codes written as '&', as the plug-in stores them either way. */
    private String configText(String path) {
        // The section sign is replaced with '&' so that assertions hold whichever form the stored
        // text uses.
        return plugin.getConfig().getString(path).replace('\u00a7', '&');
    }

    private StandinPlayer modClient(String name) throws Exception {
        StandinPlayer player = loggedIn(name);
        // After this hello on the bridge channel, the plug-in treats the player as running the
        // client mod.
        server.pluginMessage(player, "auraclient:bridge", "hello".getBytes(StandardCharsets.UTF_8));
        return player;
    }

    @Test
    void staffInspectsAndPullsItems() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        alex.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        alex.getEnderChest().setItem(3, new ItemStack(Material.GOLD_INGOT, 2));
        // Listing the command as extra-allowed lets a non-op reach it past the access gate, so the
        // test exercises the permission check itself.
        plugin.getConfig().set("access.extraAllowedCommands", List.of("verinv"));
        server.command(alex, "/verinv Steve");
        assertEquals(text("general.no_permission"), last(alex));

        steve.setOp(true);
        server.command(steve, "/verinv Ninguem");
        assertEquals(text("inspect.target_online"), last(steve));
        server.command(steve, "/verinv Alex");
        // The inspection view has 54 slots.
        assertTrue(steve.events().contains("[inventory Steve] Inventario de Alex (54)"));
        // The diamonds went to Alex's first free slot, and clicking view slot 45 takes the whole
        // stack of 5.
        server.click(steve, 45);
        assertFalse(alex.getInventory().contains(Material.DIAMOND));
        assertEquals(text("inspect.take_success", "amount", "5", "item", "Diamond", "player", "Alex"), last(steve));

        steve.closeInventory();
        server.command(steve, "/verender Alex");
        // Ender chest slots map one to one, so slot 3 in the view takes the gold.
        server.click(steve, 3);
        assertFalse(alex.getEnderChest().contains(Material.GOLD_INGOT));

        alex.getInventory().addItem(new ItemStack(Material.DIAMOND));
        // Opening the view again rebuilds it from Alex's current inventory, so the new diamond
        // sits behind slot 45 again.
        server.command(steve, "/verinv Alex");
        server.click(steve, 45);
        assertFalse(alex.getInventory().contains(Material.DIAMOND));
    }

    @Test
    void gameModeChangesForSelfAndOthers() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        plugin.getConfig().set("access.extraAllowedCommands", List.of("gm"));
        server.command(alex, "/gm c");
        assertEquals(text("general.no_permission"), last(alex));
        // Holding this permission node is enough without op, and the long Portuguese name works
        // like its short letter.
        server.grant(alex, "kingdoms.gamemode");
        server.command(alex, "/gm criativo");
        assertEquals(GameMode.CREATIVE, alex.getGameMode());

        steve.setOp(true);
        server.command(steve, "/gm xyz");
        assertEquals("Modo invalido. Use: s, c, a, sp, sobrevivencia, criativo, aventura ou espectador.", last(steve));
        server.command(steve, "/gm 1 Ninguem");
        assertEquals("Jogador offline.", last(steve));
        // The target is told about the change in their own message, while the sender gets a
        // confirmation naming the target.
        server.command(steve, "/gm s Alex");
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals("Seu modo de jogo foi alterado para sobrevivencia.", last(alex));
        assertEquals("Modo de jogo de Alex alterado para sobrevivencia.", last(steve));
    }

    @Test
    void flightIsSwitchedOnAndOff() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        plugin.getConfig().set("access.extraAllowedCommands", List.of("fly"));
        server.command(steve, "/fly");
        assertEquals(text("general.no_permission"), last(steve));
        server.grant(steve, "kingdoms.fly");
        server.command(steve, "/fly on");
        assertTrue(steve.getAllowFlight());
        // With no argument, the command toggles flight, so this call turns it off.
        server.command(steve, "/fly");
        assertFalse(steve.getAllowFlight());
        assertEquals("Fly desativado.", last(steve));
    }

    @Test
    void javaPackIsSentOnRequestAndAtJoinAndItsOutcomeStored() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // The pack is off by default.
        server.command(steve, "/textura");
        assertEquals(text("resource_pack.disabled"), last(steve));

        // The pack is enabled but not sent on every join, so a player who already loaded it is
        // skipped.
        restartWith(false, "javaResourcePack.enabled", true, "javaResourcePack.sendEveryJoin", false);
        steve = server.join("Steve");
        server.command(steve, "/entrar senha123");
        server.command(steve, "/pack");
        String url = plugin.getConfig().getString("javaResourcePack.url");
        // The recorded event carries the configured URL and marks the pack as required.
        assertTrue(steve.events().contains("[resource-pack Steve] " + url + " (required)"));
        assertEquals(text("resource_pack.sent"), last(steve));
        Bukkit.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(steve, PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED));
        // The status reported by the client is stored under the player's UUID in a separate YAML
        // file.
        YamlConfiguration status = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "java_resource_pack_players.yml"));
        assertEquals("SUCCESSFULLY_LOADED", status.getString("players." + steve.getUniqueId() + ".status"));

        server.quit(steve);
        int sent = steve.events().size();
        steve = server.join("Steve");
        StandinPlayer alex = server.join("Alex");
        server.tick(80);
        // Steve already has a stored successful load, so he gets no pack after rejoining, whereas
        // Alex has no record and receives it within 80 ticks.
        assertFalse(steve.events().subList(sent, steve.events().size()).stream().anyMatch(e -> e.startsWith("[resource-pack")));
        assertTrue(alex.events().contains("[resource-pack Alex] " + url + " (required)"));
    }

    @Test
    void mainMenuOpensOnlyForModClients() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/menu");
        assertEquals(text("access.menu_mod_required"), last(steve));
        server.command(steve, "/kits");
        // The kits command asks for a Java or Bedrock client instead of the mod.
        assertEquals(text("menu.java_or_bedrock_required"), last(steve));

        StandinPlayer alex = modClient("Alex");
        server.command(alex, "/menu");
        server.command(alex, "/kitmenu");
        // Both commands send the same open:menu message, so it must appear exactly twice.
        assertEquals(2, alex.events().stream().filter(e -> e.equals("[plugin-message Alex auraclient:bridge] open:menu")).count());
    }

    @Test
    void rulesAndHelpAreReadAsTextOrScreens() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/rules");
        List<String> rules = plugin.getConfig().getStringList("texts.regras");
        // Rules are numbered from 1 in the chat, so both the first and the last line carry their
        // position.
        assertTrue(steve.messages().contains("1) " + rules.get(0)), steve.messages()::toString);
        assertTrue(steve.messages().contains(rules.size() + ") " + rules.get(rules.size() - 1)));
        server.console("help");
        // Help typed at the console prints the configured help lines to the console output.
        assertTrue(printed("[console] " + plugin.getConfig().getStringList("texts.ajuda").get(0)));

        StandinPlayer alex = modClient("Alex");
        server.command(alex, "/regras");
        server.command(alex, "/ajuda");
        // On a mod client, each command opens a screen on the client rather than printing text.
        assertTrue(alex.events().contains("[plugin-message Alex auraclient:bridge] open:rules:false"));
        assertTrue(alex.events().contains("[plugin-message Alex auraclient:bridge] open:menu:true"));
    }

    @Test
    void bedrockPlayersGetFormsAndNoJavaPack() throws Exception {
        restartWith(true);
        StandinPlayer bob = bedrock("Bob");
        server.command(bob, "/menu");
        assertTrue(form(bob).startsWith("Menu:"), form(bob));
        server.command(bob, "/regras");
        assertTrue(form(bob).startsWith("Regras:"), form(bob));
        server.command(bob, "/menuadmin");
        // Without op, the admin menu answers with a message instead of opening a form.
        assertEquals(text("menu.admin_bedrock_only"), last(bob));
        bob.setOp(true);
        server.command(bob, "/menuadmin");
        assertTrue(form(bob).startsWith("Menu admin:"), form(bob));
        server.command(bob, "/textura");
        // On a Bedrock client the pack command only reports that the pack is handled elsewhere.
        assertEquals(text("resource_pack.bedrock_managed"), last(bob));
    }

    @Test
    void playerTurnsOwnChatOff() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        server.command(steve, "/desativar chat");
        int before = steve.messages().size();
        server.chat(alex, "hello");
        // One tick passes so that any delivery of the chat line has taken place before the count
        // is checked.
        server.tick(1);
        assertEquals(before, steve.messages().size());
        server.chat(steve, "anyone?");
        server.tick(1);
        // Turning chat off also keeps the player's own messages away from others.
        assertFalse(alex.messages().stream().anyMatch(m -> m.contains("anyone?")));

        // Calling the same command again turns chat back on.
        server.command(steve, "/desativar chat");
        server.chat(alex, "again");
        server.tick(1);
        assertTrue(steve.messages().stream().anyMatch(m -> m.endsWith("Alex: again")), steve.messages()::toString);
    }

    @Test
    void joiningPlayersAreGreeted() throws Exception {
        loggedIn("Steve");
        // A first join gets the welcome line, while a later join gets the "entered the server"
        // line.
        assertTrue(printed("[console] Bem-vindo ao servidor, Steve!"));
        server.quit(server.player("Steve"));
        server.join("Steve");
        assertTrue(printed("[console] Steve entrou no servidor."));

        plugin.getConfig().set("welcome.enabled", false);
        server.join("Alex");
        // With welcome messages disabled, the server's default join line is printed instead.
        assertTrue(printed("[console] Alex joined the game"));
    }

    @Test
    void startUpMovesOldFolderWritesDefaultsAndUpgradesTexts() throws Exception {
        server.stop();
        Path run = runDir.resolve("fresh");
        // An old data folder under the previous plug-in name, with a config that sets only the
        // language.
        Path legacy = run.resolve("plugins/Kingdoms");
        Files.createDirectories(legacy);
        Files.writeString(legacy.resolve("config.yml"), "language: en-US\n");
        Files.writeString(legacy.resolve("notes.txt"), "kept");
        server = StandinServer.start(run);
        plugin = (Main) server.loadPluginFromClasspath();

        // At start-up the old folder is moved as a whole: other files are kept and the old path
        // disappears.
        assertFalse(Files.exists(legacy));
        assertEquals("kept", Files.readString(run.resolve("plugins/AuraEssentials/notes.txt")));
        // Keys missing from the old config are filled with defaults, and its texts follow the
        // English language it set.
        assertEquals(8, plugin.getConfig().getInt("combatLog.timerSeconds"));
        assertEquals("&6[ClearLag] &fDropped items will be cleared in &e{seconds}s&f.", configText("clearLag.warningMessage"));

        StandinPlayer owner = loggedIn("Owner");
        owner.setOp(true);
        // Switching the language rewrites the stored texts in Portuguese.
        server.command(owner, "/aurasetup language portugues");
        assertEquals("&ePack do servidor necessario para ver os glyphs oficiais.", configText("javaResourcePack.prompt"));
        assertEquals("&c[ClearLag] &fItens dropados limpos.", configText("clearLag.clearedMessage"));
    }
}
