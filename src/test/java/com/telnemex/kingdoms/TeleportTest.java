/*
 * Exercises the plug-in's teleport commands end to end: player-to-player requests with accept,
 * deny and expiry, named homes with a per-player limit, lowercase warps, the lobby spawn and the
 * back location it records, random teleport with warmup and cooldown, and the VIP-only climb. Each
 * test logs players in through the inherited helpers and issues chat commands on the server. It
 * then checks the player's block position or compares the last message with a localized text built
 * by text(key, placeholder, value, ...). Some tests advance the clock with tick to pass warmups
 * and expiries, or restart the server on the same run folder so saved data is read again.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.file.Files;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TeleportTest extends PluginTestBase {

    /**
     * Keeps the player in his current world and changes only the coordinates, which the position
     * assertions read back through blockX.
     */
    private void moveTo(StandinPlayer player, double x, double y, double z) {
        server.move(player, new Location(player.getWorld(), x, y, z));
    }

    /**
     * Block X is the floored coordinate, so a player placed at 100.0 reads back as 100.
     */
    private static int blockX(StandinPlayer player) {
        return player.getLocation().getBlockX();
    }

    /** The fixed start of a text, before its first placeholder. */
    private String start(String key) {
        String full = text(key);
        // Cuts the text at its first '{', so a message whose placeholder changes, such as a
        // remaining cooldown, can be matched by prefix; the key's text must contain a '{',
        // otherwise indexOf gives -1 and substring throws.
        return full.substring(0, full.indexOf('{'));
    }

    @Test
    void tpaRequestReachesTheTargetAndExpires() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        // "Fulano" names no online player, so the not-found text is expected.
        server.command(steve, "/tpa Fulano");
        assertEquals(text("commands.tpa.player_not_found"), last(steve));
        // The lowercase name still resolves to the sender himself, so target lookup ignores case.
        server.command(steve, "/tpa steve");
        assertEquals(text("commands.tpa.self_request"), last(steve));
        server.command(steve, "/tpa alex");
        assertEquals(text("commands.tpa.sent", "player", "Alex"), last(steve));
        // Only the trimmed start of the request text is compared because the message Alex receives
        // may carry more after it; the second argument is shown if the assertion fails.
        assertTrue(last(alex).startsWith(text("commands.tpa.request_message", "player", "Steve").trim()), last(alex));

        // 601 ticks, just over 30 seconds at 20 ticks a second, is enough for the request to
        // lapse, so accepting afterwards finds nothing pending.
        server.tick(601);
        server.command(alex, "/aceitar");
        assertEquals(text("commands.tpa.no_pending"), last(alex));
    }

    @Test
    void acceptTeleportsTheRequesterAndDenyDoesNot() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        moveTo(alex, 100, 64, 100);
        server.command(steve, "/tpa Alex");
        // Accepting with the requester's name; the deny below gives no name and still resolves the
        // single pending request.
        server.command(alex, "/aceitar Steve");
        // The requester, not the target, is moved: Steve ends at Alex's X of 100.
        assertEquals(100, blockX(steve));
        assertEquals(text("commands.tpa.accepted_by", "player", "Alex"), last(steve));

        // Steve is put back at X 0 so the check after the deny can show that he stayed where he
        // was.
        moveTo(steve, 0, 64, 0);
        server.command(steve, "/tpa Alex");
        server.command(alex, "/negar");
        assertEquals(text("commands.tpa.denied_by", "player", "Alex"), last(steve));
        assertEquals(0, blockX(steve));
        // The first deny consumed the request, so a second one finds none pending.
        server.command(alex, "/negar");
        assertEquals(text("commands.tpa.no_pending"), last(alex));
    }

    @Test
    void homesAreSetUpToTheLimitAndDeleted() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // Without a name, sethome only prints its usage.
        server.command(steve, "/sethome");
        assertEquals(text("commands.sethome.usage"), last(steve));
        // The limit is read from the home manager, so the loop fills exactly as many homes as this
        // player may own, whatever value is configured.
        int limit = plugin.getHomeManager().getHomeLimit(steve.getUniqueId());
        for (int i = 0; i < limit; i++) {
            server.command(steve, "/sethome casa" + i);
            assertEquals(text("commands.sethome.defined", "home", "casa" + i), last(steve));
        }
        // One home beyond the limit is refused; deleting casa0 below frees a slot, so the same
        // name "outra" is then accepted.
        server.command(steve, "/sethome outra");
        assertEquals(text("commands.sethome.limit"), last(steve));

        server.command(steve, "/delhome nada");
        assertEquals(text("commands.delhome.not_found"), last(steve));
        server.command(steve, "/delhome casa0");
        assertEquals(text("commands.delhome.removed"), last(steve));
        server.command(steve, "/sethome outra");
        assertEquals(text("commands.sethome.defined", "home", "outra"), last(steve));
    }

    @Test
    void homeInAWorldNotLoadedIsKeptWhenAnotherIsSet() throws Exception {
        // The id is read before the stop so the hand-written home below is keyed under the id
        // Steve has when he logs in.
        String uuid = server.offline("Steve").getUniqueId().toString();
        server.stop();
        // Writes a home in world mundo_extra, which the restarted server has not loaded, with only
        // x set; the server is stopped first so the file is read on the next start.
        Files.writeString(runDir.resolve("plugins/AuraEssentials/homes.yml"), uuid + ":\n  base:\n    world: mundo_extra\n    x: 1.0\n");
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        StandinPlayer steve = loggedIn("Steve");
        // Setting another home rewrites homes.yml; reading the file back from disk shows that the
        // home in the unloaded world survived that rewrite.
        server.command(steve, "/sethome casa");
        assertEquals(text("commands.sethome.defined", "home", "casa"), last(steve));
        assertEquals("mundo_extra", YamlConfiguration.loadConfiguration(runDir.resolve("plugins/AuraEssentials/homes.yml").toFile())
                .getString(uuid + ".base.world"));
    }

    @Test
    void homeTeleportsToTheNamedHome() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // The home is saved at X 10 and Steve then walks to 50, so arriving back at 10 proves the
        // teleport.
        moveTo(steve, 10, 64, 10);
        server.command(steve, "/sethome casa");
        moveTo(steve, 50, 64, 50);
        server.command(steve, "/home nada");
        assertEquals(text("commands.home.not_found"), last(steve));
        server.command(steve, "/home casa");
        assertEquals(10, blockX(steve));
        assertEquals(text("commands.home.teleported", "home", "casa"), last(steve));
    }

    @Test
    void warpsAreManagedByAdminsInLowerCase() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // A non-op gets the generic unavailable text for setwarp.
        server.command(steve, "/setwarp loja");
        assertEquals(text("general.command_unavailable"), last(steve));
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        // "Loja" is stored as "loja"; the dotted name below is refused, since no warp of that name
        // exists afterwards.
        server.command(admin, "/setwarp Loja");
        assertNotNull(plugin.getWarpManager().getWarp("loja"));
        server.command(admin, "/setwarp praia.1");
        assertNull(plugin.getWarpManager().getWarp("praia.1"));
        server.command(admin, "/delwarp nada");
        assertEquals(text("commands.warp.not_found"), last(admin));
        // Deletion matches the name case-insensitively, but the removal text echoes it as typed,
        // "LOJA", while the teleport text later shows the stored lowercase name.
        server.command(admin, "/delwarp LOJA");
        assertEquals(text("commands.delwarp.removed", "warp", "LOJA"), last(admin));
        assertNull(plugin.getWarpManager().getWarp("loja"));
    }

    @Test
    void warpTeleportsButNotToTheLoginLobby() throws Exception {
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        moveTo(admin, 50, 70, -50);
        server.command(admin, "/setwarp loja");
        // An op can create lobby_login, but a regular player asking for it gets the internal_only
        // text instead of a teleport.
        server.command(admin, "/setwarp lobby_login");
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/warp nada");
        assertEquals(text("commands.warp.not_found"), last(steve));
        server.command(steve, "/warp lobby_login");
        assertEquals(text("commands.warp.internal_only"), last(steve));
        server.command(steve, "/warp LOJA");
        // Steve lands at X 50, where the admin stood when he set the warp.
        assertEquals(50, blockX(steve));
        assertEquals(text("commands.warp.teleported", "warp", "loja"), last(steve));
    }

    @Test
    void setSpawnMovesWhereSpawnTakesPlayersAndBackReturns() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/setspawn");
        assertEquals(text("general.command_unavailable"), last(steve));
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        moveTo(admin, 5, 80, 5);
        server.command(admin, "/setspawn");
        // setspawn stores the op's position in config under lobbySpawn.
        assertEquals(5.0, plugin.getConfig().getDouble("lobbySpawn.x"));

        moveTo(steve, 30, 64, 30);
        server.command(steve, "/spawn");
        assertEquals(5, blockX(steve));
        assertEquals(80, steve.getLocation().getBlockY());
        // The back manager kept Steve's position from before /spawn, X 30.
        assertEquals(30, plugin.getBackManager().getLocation(steve.getUniqueId()).getBlockX());
        // Switching off the lobby_spawn system from the console makes /spawn answer with the
        // disabled text.
        server.console("aurasetup off lobby_spawn");
        server.command(steve, "/spawn");
        assertEquals(text("general.system_disabled"), last(steve));
    }

    @Test
    void rtpWaitsThenLandsWithinTheRadius() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/rtp");
        // Moving during the warmup cancels the teleport; 61 ticks passes the warmup, so the cancel
        // notice is the last message.
        moveTo(steve, 3, 64, 3);
        server.tick(61);
        assertEquals(text("commands.rtp.cancelled_moved"), last(steve));

        server.command(steve, "/rtp");
        server.tick(61);
        // awaitAsync waits, bounded by 2000, for asynchronous work the rtp started, and 5 more
        // ticks let its result be applied before the position is read.
        server.getScheduler().awaitAsync(2000);
        server.tick(5);
        // Distance from the world origin on the X/Z plane, ignoring height, which must fall inside
        // the ring asserted below.
        double distance = Math.hypot(steve.getLocation().getX(), steve.getLocation().getZ());
        assertTrue(distance >= 249 && distance <= 5002, steve.getLocation()::toString);
        assertEquals(text("commands.rtp.teleported", "x", String.valueOf(blockX(steve)),
                "z", String.valueOf(steve.getLocation().getBlockZ())), last(steve));
        // An rtp right after landing is refused; its cooldown text is matched by its fixed start
        // because the remaining time varies.
        server.command(steve, "/rtp");
        assertTrue(last(steve).startsWith(start("commands.rtp.cooldown")), last(steve));
    }

    @Test
    void rtpInTheNetherNeverLandsOnTheRoof() throws Exception {
        // Config is changed in memory without a restart; a radius of 0 to 1 and no warmup keep the
        // search on the few blocks around 0,0.
        plugin.getConfig().set("rtp.dimensions.nether", true);
        plugin.getConfig().set("rtp.minRadius", 0);
        plugin.getConfig().set("rtp.maxRadius", 1);
        plugin.getConfig().set("rtp.warmupSeconds", 0);
        StandinPlayer steve = loggedIn("Steve");
        server.move(steve, new Location(server.getWorld("world_nether"), 0, 64, 0));
        // Bedrock at Y 127 over the 7 by 7 square around 0,0 covers the whole search radius, so
        // the rtp must report failure rather than land on top of it.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) server.getWorld("world_nether").getBlockAt(x, 127, z).setType(Material.BEDROCK);
        }
        server.command(steve, "/rtp");
        server.tick(30);
        assertEquals(text("commands.rtp.failed"), last(steve));
    }

    @Test
    void topClimbsForVipsOnly() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // Without VIP the climb is refused; setvip from the console then grants the essencia type.
        server.command(steve, "/topo");
        assertEquals(text("commands.topo.vip_or_owner_only"), last(steve));
        server.console("setvip Steve essencia");
        moveTo(steve, 5, 20, 5);
        server.command(steve, "/topo");
        // From Y 20 Steve is lifted to Y 64, standing on the surface.
        assertEquals(64, steve.getLocation().getBlockY());
        assertEquals(text("commands.topo.teleported"), last(steve));
    }
}
