/*
 * Checks the plugin's cross-server routing as players see it. A proxy connect request shows up as
 * a plugin-message event on the player, a direct transfer as a transfer event, and tests assert on
 * those event strings, on chat lines and on saved configuration. Each test switches on the feature
 * it exercises in the live config before the join or command that uses it. Tests that need a data
 * file on disk write it and restart the server on the same run directory, so the plugin reads it
 * at load.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.file.Files;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.Test;

class ProxyTest extends PluginTestBase {

    private Location at(double x, double y, double z) {
        // A position in the overworld named "world".
        return new Location(server.getWorld("world"), x, y, z);
    }

    private static boolean sent(StandinPlayer player, String server) {
        // Matches the exact event line recorded for a Connect message on the proxy channel, so the
        // server name must match in full.
        return player.events().contains("[plugin-message " + player.getName() + " BungeeCord] Connect " + server);
    }

    @Test
    void loopbackRegistrationIsRoutedAndTheReturnIsTrusted() throws Exception {
        // Routing to localhost:25566 with a transfer on /registrar; none of this is saved, so it
        // lasts only for this server run.
        plugin.getConfig().set("authRouting.enabled", true);
        plugin.getConfig().set("authRouting.playitHost", "localhost");
        plugin.getConfig().set("authRouting.playitPort", 25566);
        plugin.getConfig().set("authRouting.transferOnRegistrar", true);
        StandinPlayer steve = server.join("Steve");
        server.command(steve, "/registrar senha123 senha123");
        // The transfer happens as soon as registration succeeds.
        assertTrue(steve.events().contains("[transfer Steve] localhost:25566"), steve.events()::toString);
        server.tick(1);

        steve = server.join("Steve", "10.1.2.3");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        assertEquals("10.1.2.3", plugin.getAuthManager().getTrustedRouteIp(steve.getUniqueId()));
        assertTrue(steve.messages().contains(text("access.auth_reconnect_complete")));
    }

    @Test
    void joiningPlayersAreSentToTheDefaultServerOnlyWhenOneIsNamed() throws Exception {
        plugin.getConfig().set("proxyConnect.enabled", true);
        StandinPlayer alex = server.join("Alex");
        // Enabled but with no defaultServer, a join sends nothing on the proxy channel at all.
        assertFalse(alex.events().stream().anyMatch(line -> line.contains("BungeeCord")), alex.events()::toString);
        plugin.getConfig().set("proxyConnect.defaultServer", "survival");
        StandinPlayer steve = server.join("Steve");
        assertTrue(sent(steve, "survival"), steve.events()::toString);
    }

    @Test
    void maintenanceOnSendsOnlinePlayersAndTestSendsTheAdmin() throws Exception {
        plugin.getConfig().set("proxyConnect.enabled", true);
        StandinPlayer alex = loggedIn("Alex");
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        // Every online player except the operator issuing the command is sent, so the reported
        // count is 1 (Alex alone).
        server.command(steve, "/manutencao on skywars");
        assertTrue(sent(alex, "skywars"), alex.events()::toString);
        assertFalse(sent(steve, "skywars"));
        assertTrue(steve.messages().contains("Jogadores enviados agora: 1"), steve.messages()::toString);

        // testar sends the admin himself to the named server.
        server.command(steve, "/manutencao testar lobby");
        assertTrue(sent(steve, "lobby"));
    }

    @Test
    void maintenanceRedirectsJoiningPlayersAndSetsTheMotd() throws Exception {
        plugin.getConfig().set("proxyConnect.enabled", true);
        // No target server is set here, so bedwars comes from the configuration the plugin loaded.
        plugin.getConfig().set("maintenance.enabled", true);
        StandinPlayer bob = server.join("Bob");
        // The redirect is delayed: nothing has been sent after 19 ticks, and the 20th tick sends
        // it.
        server.tick(19);
        assertFalse(sent(bob, "bedwars"));
        server.tick(1);
        assertTrue(sent(bob, "bedwars"), bob.events()::toString);
        assertTrue(bob.messages().contains("Servidor em manutencao. Enviando voce para bedwars..."));

        // The ping event is fired directly, so the maintenance listener must rewrite its motd.
        ServerListPingEvent ping = new ServerListPingEvent("A Minecraft Server");
        server.getPluginManager().callEvent(ping);
        assertTrue(ping.getMotd().contains("em manutencao"), ping.getMotd());
    }

    @Test
    void returningPlayerIsSentToTheLobbySpawn() throws Exception {
        plugin.getConfig().set("lobbySpawn.returnOnJoin", true);
        StandinPlayer steve = loggedIn("Steve");
        // The spawn is set after login, and the player then moves far from it before quitting, so
        // only the rejoin can bring him back to block 5, 5.
        plugin.getLobbySpawnManager().setSpawnLocation(at(5, 64, 5));
        server.move(steve, at(20, 64, 20));
        server.quit(steve);
        steve = server.join("Steve");
        // Two ticks give the delayed return to spawn time to run.
        server.tick(2);
        assertEquals(5, steve.getLocation().getBlockX());
        assertEquals(5, steve.getLocation().getBlockZ());
    }

    @Test
    void serversListsTheConfiguredServersAndTransfers() throws Exception {
        // The file is written and the server restarted so that the plugin loads the server list at
        // startup.
        Files.writeString(plugin.getDataFolder().toPath().resolve("transfer_servers.yml"),
                "servers:\n  rede2:\n    name: Rede Dois\n    host: localhost\n    port: 25570\n    description: Outro mundo\n");
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/servers");
        assertTrue(steve.messages().contains("- Rede Dois [rede2] - Outro mundo"), steve.messages()::toString);
        // An unknown name answers not_found; the lower-case display name with a space on the next
        // command still resolves to rede2.
        server.command(steve, "/servers nenhum");
        assertEquals(text("transfer_server.not_found"), last(steve));
        server.command(steve, "/servers rede dois");
        assertTrue(steve.events().contains("[transfer Steve] localhost:25570"), steve.events()::toString);
    }

    @Test
    void proxyPortalCommandSavesAreasAndRoutes() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        // pos1 and pos2 end on these two stone blocks, as the region reported below shows.
        server.getWorld("world").getBlockAt(0, 65, 2).setType(Material.STONE);
        server.getWorld("world").getBlockAt(1, 65, 4).setType(Material.STONE);
        server.command(steve, "/proxyportal pos1");
        server.move(steve, at(1.5, 64, 0.5));
        server.command(steve, "/proxyportal pos2");
        server.command(steve, "/proxyportal area a1 bedwars");
        assertTrue(steve.messages().contains("Regiao: world 0 65 2 ate 1 65 4"), steve.messages()::toString);
        // With no nether portal near the player, a radius route cannot be saved.
        server.command(steve, "/proxyportal raio r1 skywars");
        assertEquals("Nao foi possivel salvar a rota nessa posicao.", last(steve));

        // With a portal block nearby, raio succeeds: the route goes into the main config, while
        // area a1 was saved to proxy_portals.yml.
        server.getWorld("world").getBlockAt(5, 64, 5).setType(Material.NETHER_PORTAL);
        server.move(steve, at(3, 64, 3));
        server.command(steve, "/proxyportal raio r1 skywars");
        assertEquals("skywars", plugin.getConfig().getString("proxyConnect.netherPortal.routes.r1.server"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(plugin.getDataFolder().toPath().resolve("proxy_portals.yml").toFile());
        assertEquals("bedwars", saved.getString("areas.a1.server"));

        // remover deletes the whole route key, not just its server.
        server.command(steve, "/proxyportal remover r1");
        assertFalse(plugin.getConfig().isSet("proxyConnect.netherPortal.routes.r1"));
    }

    @Test
    void routedPortalSendsAfterWarmupAndReturnsToSpawn() throws Exception {
        plugin.getConfig().set("proxyConnect.enabled", true);
        plugin.getConfig().set("proxyConnect.netherPortal.enabled", true);
        plugin.getConfig().set("proxyConnect.netherPortal.joinSuppressMillis", 0);
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        server.getWorld("world").getBlockAt(5, 64, 5).setType(Material.NETHER_PORTAL);
        server.move(admin, at(3, 64, 3));
        server.command(admin, "/proxyportal raio r1 skywars");
        // The admin moves away so that Alex alone stands in the portal.
        server.move(admin, at(20, 64, 20));
        StandinPlayer alex = loggedIn("Alex");
        server.move(alex, at(5.5, 64, 5.5));
        // The vanilla trip to the nether must be cancelled; the send then follows a warmup that
        // has not finished after 20 ticks but has after 35.
        PlayerPortalEvent vanilla = new PlayerPortalEvent(alex, alex.getLocation(),
                new Location(server.getWorld("world_nether"), 0, 64, 0), PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
        server.getPluginManager().callEvent(vanilla);
        assertTrue(vanilla.isCancelled());
        server.tick(20);
        assertFalse(sent(alex, "skywars"));
        server.tick(15);
        assertTrue(sent(alex, "skywars"), alex.events()::toString);
        assertTrue(alex.messages().contains("Conectando para skywars..."), alex.messages()::toString);
        server.quit(alex);

        // Rejoining lands exactly on the lobby spawn, at distance zero.
        alex = server.join("Alex");
        assertEquals(0.0, alex.getLocation().distanceSquared(plugin.getLobbySpawnManager().getSpawnLocation()));
    }

    @Test
    void npcServerCommandGoesThroughTheProxyOnlyWhenEnabled() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/npc criar portao");
        // The NPC runs /server minigames when clicked; with proxy connect off, the click sends
        // nothing.
        server.command(steve, "/npc editar portao acao comando");
        server.command(steve, "/npc editar portao comando /server minigames");
        server.move(steve, at(3, 64, 3));
        server.interactEntity(steve, server.nearest(steve, EntityType.MANNEQUIN));
        assertFalse(sent(steve, "minigames"));

        // The same click, once proxy connect is on, goes out as a Connect message.
        plugin.getConfig().set("proxyConnect.enabled", true);
        server.interactEntity(steve, server.nearest(steve, EntityType.MANNEQUIN));
        assertTrue(sent(steve, "minigames"), steve.events()::toString);
    }
}
