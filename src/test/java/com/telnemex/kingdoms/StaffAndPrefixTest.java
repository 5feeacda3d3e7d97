/*
 * Integration tests that drive the loaded plug-in through a test server to check duels, ore-mining
 * alerts, vanish, freezing, rank prefixes in the tab list and chat, and the sidebar scoreboard.
 * Each test logs players in, runs commands as them or as the console, and advances ticks where the
 * plug-in acts on a timer. It then compares each player's latest message with the text resolved
 * from a message key plus name-value placeholder pairs.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

class StaffAndPrefixTest extends PluginTestBase {

    private StandinPlayer admin() throws Exception {
        // Op is set on the offline record before login, so the player already holds op from the
        // moment they join.
        server.offline("Admin").setOp(true);
        return loggedIn("Admin");
    }

    private static String plain(Component component) {
        // Flattens a component to plain text so that prefix and tab-name checks ignore colour and
        // style.
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void duelRunsFromChallengeToWinner() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        // An unknown name is answered with the same not-found text the tpa command uses.
        server.command(steve, "/duelo Ninguem");
        assertEquals(text("commands.tpa.player_not_found"), last(steve));
        server.command(steve, "/duelo Alex");
        server.command(alex, "/duelo aceitar");
        server.command(steve, "/duelo pronto");
        server.command(alex, "/duelo status");
        // Only Steve has confirmed at this point, so Alex's status reports his opponent as ready.
        assertEquals(text("commands.duelo.status_opponent", "player", "Steve", "status", text("commands.duelo.status_ready")), last(alex));
        server.command(alex, "/duelo pronto");
        // Once both players are ready, they are moved into the arena, which sits at block Y 221.
        assertEquals(221, steve.getLocation().getBlockY());
        // Damage is refused during the countdown, and 61 ticks are enough for it to end and the
        // fight message to appear.
        assertFalse(server.attack(steve, alex, 1));
        server.tick(61);
        assertEquals(text("commands.duelo.fight"), last(alex));
        assertTrue(server.attack(steve, alex, 1));
        // The diamonds placed in the loser's inventory at death must end up with the winner.
        alex.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        server.death(alex);
        assertTrue(steve.messages().contains(text("commands.duelo.won", "player", "Alex")), steve.messages()::toString);
        assertTrue(steve.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
        // The loser is sent back to Y 64 at once, while the winner only returns after another 61
        // ticks.
        assertEquals(64, alex.getLocation().getBlockY());
        server.tick(61);
        assertEquals(64, steve.getLocation().getBlockY());
        // After the winner returns, the block at Y 220 below the arena, in the winner's X column
        // at z 0, is air.
        assertEquals(Material.AIR, steve.getWorld().getBlockAt(steve.getLocation().getBlockX(), 220, 0).getType());
    }

    @Test
    void xrayWatchAlertsStaffOncePerVein() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        // Ores at x 10 and 11 touch each other, while those at 30 and 40 stand apart, so they form
        // three separate veins.
        for (int x : new int[] {10, 11, 30, 40}) {
            server.placeBlock(admin, x, 60, 10, Material.DIAMOND_ORE);
        }
        // Alerts are off by default, so this break must not produce any X-Ray message.
        server.breakBlock(steve, 40, 60, 10);
        String first = text("xray.alert", "player", "Steve", "material", "DIAMOND_ORE", "count", "1", "x", "10", "y", "60", "z", "10",
                "world", "world");
        assertFalse(admin.messages().stream().anyMatch(message -> message.contains("X-Ray")));
        // The switch is read from the live config, so setting it takes effect without a reload.
        plugin.getConfig().set("xray.enabled", true);
        server.breakBlock(steve, 10, 60, 10);
        assertEquals(first, last(admin));
        server.breakBlock(steve, 11, 60, 10);
        // The block at x 11 belongs to the same vein as x 10, so no new alert arrives and the last
        // message is unchanged.
        assertEquals(first, last(admin));
        server.breakBlock(steve, 30, 60, 10);
        // A separate vein raises the count to 2 and reports its own coordinates.
        assertEquals(text("xray.alert", "player", "Steve", "material", "DIAMOND_ORE", "count", "2", "x", "30", "y", "60", "z", "10",
                "world", "world"), last(admin));
        // Alerts go to staff only; the miner never sees them.
        assertFalse(steve.messages().stream().anyMatch(message -> message.contains("X-Ray")));
    }

    @Test
    void vanishHidesStaffFromPlayers() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/vanish");
        // A non-op player cannot vanish.
        assertFalse(plugin.getVanishManager().isVanished(steve.getUniqueId()));
        server.command(admin, "/vanish");
        assertEquals(text("commands.vanish.enabled"), last(admin));
        assertFalse(steve.canSee(admin));
        assertTrue(plain(admin.playerListName()).endsWith(" [Modo Vanish]"));
        StandinPlayer alex = loggedIn("Alex");
        // A player who joins after the vanish also cannot see the admin.
        assertFalse(alex.canSee(admin));
        server.command(alex, "/tpa Admin");
        // A vanished player counts as not found for teleport requests.
        assertEquals(text("commands.tpa.player_not_found"), last(alex));
        server.command(admin, "/vanish");
        assertTrue(alex.canSee(admin));
        server.command(admin, "/vanish");
        int seen = steve.messages().size();
        // Vanishing again before quitting means Steve receives no new message when the admin
        // leaves.
        server.quit(admin);
        assertEquals(seen, steve.messages().size(), steve.messages()::toString);
    }

    @Test
    void frozenPlayerCannotMoveOrActUntilReleased() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        server.command(admin, "/congelar Steve");
        assertEquals(text("commands.congelar.target_frozen"), last(steve));
        // A frozen player's move is rejected, and so are commands and attacks.
        assertFalse(server.move(steve, new Location(steve.getWorld(), 5, 64, 5)));
        server.command(steve, "/spawn");
        assertEquals(text("commands.congelar.blocked"), last(steve));
        assertFalse(server.attack(steve, admin, 1));
        // The freeze survives a relog: after rejoining and logging in with the password, Steve is
        // still unable to move.
        server.quit(steve);
        steve = server.join("Steve");
        server.command(steve, "/entrar senha123");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        assertFalse(server.move(steve, new Location(steve.getWorld(), 5, 64, 5)));
        // The same command called a second time unfreezes the target.
        server.command(admin, "/congelar Steve");
        assertEquals(text("commands.congelar.target_unfrozen"), last(steve));
        assertTrue(server.move(steve, new Location(steve.getWorld(), 5, 64, 5)));
        server.command(admin, "/congelar");
        assertEquals(text("commands.congelar.usage"), last(admin));
    }

    @Test
    void rankPrefixesStyleTeamsAndTabNames() throws Exception {
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        // These teams exist on the main scoreboard right after start-up, before anyone joins.
        for (String team : List.of("dono", "sem_time", "vip_sem_time")) {
            assertNotNull(main.getTeam(team), team);
        }
        assertEquals(plain(PrefixComponents.OWNER_PREFIX), plain(main.getTeam("dono").prefix()));
        StandinPlayer steve = loggedIn("Steve");
        // A plain player's tab name is a prefix character followed by the name, and the VIP rank
        // switches it to a different character.
        assertEquals("\ue802 Steve", plain(steve.playerListName()));
        // The entry team is looked up on the player's own scoreboard, not on the main one.
        Team own = steve.getScoreboard().getEntryTeam("Steve");
        assertEquals(plain(PrefixComponents.NO_TEAM_PREFIX), plain(own.prefix()));
        server.console("setvip Steve essencia");
        // Eleven ticks let the periodic refresh apply the new rank to the tab name and team
        // prefix.
        server.tick(11);
        assertEquals("\ue803 Steve", plain(steve.playerListName()));
        assertEquals(plain(PrefixComponents.VIP_PREFIX), plain(steve.getScoreboard().getEntryTeam("Steve").prefix()));
    }

    @Test
    void chatLineCarriesTheRankPrefix() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        // Even with the chat module switched off, each chat line starts with the rank prefix.
        server.console("aurasetup module chat off");
        server.chat(steve, "oi");
        assertEquals("\ue802 Steve: oi", last(alex));
        // Unlike the tab name, the chat prefix follows the new rank with no ticks in between.
        server.console("setvip Steve essencia");
        server.chat(steve, "sou vip");
        assertEquals("\ue803 Steve: sou vip", last(alex));
    }

    @Test
    void sidebarFollowsTheGlobalSwitch() throws Exception {
        StandinPlayer admin = admin();
        server.command(admin, "/cla criar ABC");
        // Forty-one ticks give the sidebar time to build and to show the new clan.
        server.tick(41);
        Objective sidebar = admin.getScoreboard().getObjective("aura_sidebar");
        assertEquals(DisplaySlot.SIDEBAR, sidebar.getDisplaySlot());
        // Entries are stripped of colour codes so the lines can be matched as plain text.
        List<String> lines = admin.getScoreboard().getEntries().stream().map(ChatColor::stripColor).toList();
        assertTrue(lines.contains("Jogador: Admin") && lines.contains("Cla: [ABC]"), lines::toString);
        server.command(admin, "/aurasetup scoreboard off");
        assertTrue(last(admin).endsWith(text("aurasetup.scoreboard_updated", "changed", text("aurasetup.now_is"),
                "state", text("scoreboard.state_off"))), last(admin));
        // The global switch removes the objective at once, and turning it back on restores it
        // without waiting for ticks.
        assertNull(admin.getScoreboard().getObjective("aura_sidebar"));
        server.command(admin, "/aurasetup scoreboard on");
        assertNotNull(admin.getScoreboard().getObjective("aura_sidebar"));
    }
}
