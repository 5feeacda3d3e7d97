/*
 * Exercises login, registration, per-address account limits, the whitelist and command gating end
 * to end on the server and plugin set up by PluginTestBase. Each test drives players with chat
 * commands. It then checks authentication through the plugin's AuthManager, compares replies with
 * messages built by text() from translation keys, and reads auth.yml on disk. Several tests quit,
 * rejoin or restart, so state read back from disk must behave like state kept in memory.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class AuthTest extends PluginTestBase {

    @Test
    void playerRegistersThenLogsInOnTheNextVisit() throws Exception {
        StandinPlayer steve = server.join("Steve");
        assertFalse(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        server.command(steve, "/registrar senha123 senha123");
        assertTrue(steve.messages().contains(text("auth.register.success")), steve.messages()::toString);
        server.quit(steve);
        // Read after quitting so the saved file is checked, and the raw password must not appear
        // in it.
        assertFalse(Files.readString(runDir.resolve("plugins/AuraEssentials/auth.yml")).contains("senha123"));

        steve = server.join("Steve");
        // A wrong password must leave the player unauthenticated before the right one is tried.
        server.command(steve, "/entrar errada");
        assertFalse(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        server.command(steve, "/entrar senha123");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
    }

    @Test
    void passwordSavedInPlainTextBeforeStillLogsInAndIsThenHashed() throws Exception {
        // The server is stopped first so the hand-written auth.yml is what the next start loads.
        server.stop();
        Path auth = runDir.resolve("plugins/AuraEssentials/auth.yml");
        // Writes an entry keyed by the player's UUID with the password in plain text.
        Files.writeString(auth, server.offline("Steve").getUniqueId() + ":\n  name: Steve\n  password: antiga1\n");
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        StandinPlayer steve = server.join("Steve");
        server.command(steve, "/entrar antiga1");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        // After a successful login the file no longer holds the plain password, so it was
        // rewritten on login.
        assertFalse(Files.readString(auth).contains("antiga1"));
    }

    @Test
    void changedPasswordIsTheOneThatLogsIn() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/mudarsenha");
        // Without arguments the command answers with its usage line and changes nothing.
        assertEquals(text("commands.mudarsenha.usage"), last(steve));
        server.command(steve, "/mudarsenha nova456");
        assertEquals(text("commands.mudarsenha.success"), last(steve));
        server.quit(steve);

        steve = server.join("Steve");
        server.command(steve, "/entrar senha123");
        // The old password must now fail.
        assertFalse(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        server.command(steve, "/entrar nova456");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
    }

    @Test
    void opForcesTheLoginOfAStuckPlayer() throws Exception {
        StandinPlayer alex = loggedIn("Alex");
        StandinPlayer bob = server.join("Bob");
        server.command(alex, "/rapidologin Bob");
        // A player who is not op gets the unavailable message, and the target stays logged out.
        assertEquals(text("general.command_unavailable"), last(alex));
        assertFalse(plugin.getAuthManager().isAuthenticated(bob.getUniqueId()));

        alex.setOp(true);
        server.command(alex, "/rapidologin Fulano");
        // An unknown name is reported with that name echoed back.
        assertEquals(text("commands.rapidologin.player_not_found", "player", "Fulano"), last(alex));
        server.command(alex, "/rapidologin Bob");
        assertTrue(plugin.getAuthManager().isAuthenticated(bob.getUniqueId()));
        assertEquals(text("commands.rapidologin.success_target"), last(bob));
        // A forced login must also lift the blindness applied while waiting.
        assertFalse(bob.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void playerIsHeldUntilLoggedIn() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        server.quit(steve);
        StandinPlayer alex = loggedIn("Alex");

        steve = server.join("Steve");
        // The diamonds are kept out of the inventory until login and then given back.
        assertFalse(steve.getInventory().contains(Material.DIAMOND));
        assertTrue(steve.hasPotionEffect(PotionEffectType.BLINDNESS));
        // command and move return false when the plugin blocks them before login.
        assertFalse(server.command(steve, "/spawn"));
        assertFalse(server.move(steve, new Location(steve.getWorld(), 20, 64, 20)));
        server.chat(steve, "segredo");
        // One tick lets chat delivery run before other players' messages are checked.
        server.tick(1);
        assertTrue(alex.messages().stream().noneMatch(m -> m.contains("segredo")), alex.messages()::toString);

        server.command(steve, "/entrar senha123");
        assertTrue(steve.getInventory().contains(Material.DIAMOND));
        assertFalse(steve.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(server.move(steve, new Location(steve.getWorld(), 20, 64, 20)));
    }

    @Test
    void turningLoginOffLetsEveryoneIn() throws Exception {
        StandinPlayer kai = server.join(".Kai");
        assertFalse(plugin.getAuthManager().isAuthenticated(kai.getUniqueId()));
        StandinPlayer bob = server.join("Bob");
        assertFalse(plugin.getAuthManager().isAuthenticated(bob.getUniqueId()));

        server.console("aurasetup off login");
        // Turning login off from the console also authenticates players already waiting, not only
        // later joins.
        assertTrue(plugin.getAuthManager().isAuthenticated(bob.getUniqueId()));
        assertFalse(bob.hasPotionEffect(PotionEffectType.BLINDNESS));
        StandinPlayer cid = server.join("Cid");
        assertTrue(plugin.getAuthManager().isAuthenticated(cid.getUniqueId()));
    }

    @Test
    void accountLimitPerIpWithItsBypassList() throws Exception {
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        server.command(admin, "/multiconta on");
        // join returns null when the join is refused; with multiconta on, a second name from the
        // same address is refused while another address is accepted.
        assertNotNull(server.join("Ana", "10.0.0.5"));
        assertNull(server.join("Bia", "10.0.0.5"));
        assertNotNull(server.join("Rui", "10.0.0.6"));

        server.command(admin, "/multiconta liberar");
        assertEquals(text("commands.multiconta.manage_usage"), last(admin));
        server.command(admin, "/multiconta liberar Bia");
        assertNotNull(server.join("Bia", "10.0.0.5"));
        server.command(admin, "/multiconta listar");
        // Names on the bypass list are shown lower-cased.
        assertTrue(last(admin).contains("bia"), last(admin));

        server.command(admin, "/multiconta off");
        assertNotNull(server.join("Cau", "10.0.0.5"));
    }

    @Test
    void whitelistRefusesUnlistedNames() throws Exception {
        plugin.getConfig().set("whitelist.enabled", true);
        plugin.getConfig().set("whitelist.players", java.util.List.of("Steve"));
        // The config is edited in memory, so the manager must reload before it sees the change.
        plugin.getWhitelistManager().reload();
        assertNull(server.join("Zed"));
        // Names compare without case, so "steve" matches the listed "Steve".
        assertNotNull(server.join("steve"));
    }

    @Test
    void commandGateRefusesWhatAPlayerMayNotUse() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/auraessentials:saldo");
        // The namespaced form of a command is refused with a hint to use it without the prefix.
        assertEquals(text("general.use_without_namespace"), last(steve));
        server.command(steve, "/setwarp x");
        assertEquals(text("general.command_unavailable"), last(steve));
        server.console("aurasetup off vip_cargo");
        server.command(steve, "/resetkitvip Steve");
        assertEquals(text("general.system_disabled"), last(steve));
        // Commands the player may not use are left out of commandsSent, while allowed ones stay in
        // it.
        assertFalse(steve.commandsSent().contains("setwarp"));
        assertTrue(steve.commandsSent().contains("saldo"), steve.commandsSent()::toString);
    }
}
