/*
 * Covers ranks (cargos), VIP kits and status, teams, nicknames and skins as players and the
 * console see them. Tests issue commands through the test server and mostly compare the last chat
 * line with text built from the plugin's own translations, so wording changes do not break them.
 * Persistence tests stop and restart the server on the same run directory and read state back from
 * the new plugin instance.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.kingdoms.managers.VipKitItem;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RankTest extends PluginTestBase {

    /**
     * A logged-in operator named Admin.
     */
    private StandinPlayer admin() throws Exception {
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        return admin;
    }

    @Test
    void vipKitItemsAreKeptOnDeathAndTheSpotRemembered() throws Exception {
        // A kit holding a single diamond sword, given through /kitvip once setvip has granted the
        // essencia VIP.
        plugin.getVipManager().setVipKit("essencia", List.of(new VipKitItem("minecraft:diamond_sword", 1,
                Map.of(), 0, "", "", List.of(), -1, false, false, true)));
        StandinPlayer bob = loggedIn("Bob");
        server.console("setvip Bob essencia");
        server.command(bob, "/kitvip");
        // Any kit items that landed on the ground are moved into the inventory and removed from
        // the world, so the death check sees them.
        for (Item dropped : bob.getWorld().getEntitiesByClass(Item.class)) {
            bob.getInventory().addItem(dropped.getItemStack());
            dropped.remove();
        }
        bob.getInventory().addItem(new ItemStack(Material.DIRT, 5));
        server.move(bob, new Location(bob.getWorld(), 40, 64, 40));

        // After death the kit sword stays and the dirt does not, and the back location remembers x
        // = 40 where he died.
        server.death(bob);
        assertTrue(bob.getInventory().contains(Material.DIAMOND_SWORD));
        assertFalse(bob.getInventory().contains(Material.DIRT));
        assertEquals(40, plugin.getBackManager().getLocation(bob.getUniqueId()).getBlockX());
    }

    @Test
    void rankIsGivenToAnOnlinePlayer() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        // A non-operator cannot hand out ranks, so Steve's rank stays NONE.
        server.command(steve, "/entregarcargo Steve ferro");
        assertEquals(CargoType.NONE, plugin.getCargoManager().getCargoType(steve.getUniqueId()));

        server.command(admin, "/entregarcargo Fulano ferro");
        assertEquals(text("commands.entregarcargo.player_not_found"), last(admin));
        server.command(admin, "/entregarcargo Steve xyz");
        assertEquals(text("commands.entregarcargo.invalid_role"), last(admin));
        // The key ferro is displayed to the player as Bronze.
        server.command(admin, "/entregarcargo Steve ferro");
        assertEquals("ferro", plugin.getCargoManager().getCargoId(steve.getUniqueId()));
        assertEquals(text("commands.entregarcargo.assigned_notice", "role", "Bronze"), last(steve));
        server.command(admin, "/entregarcargo Steve remover");
        assertEquals(text("commands.entregarcargo.removed_notice"), last(steve));
        // Removing a rank leaves an empty id rather than null.
        assertEquals("", plugin.getCargoManager().getCargoId(steve.getUniqueId()));
    }

    @Test
    void ranksInTheOlderFileLayoutOutliveALaterChange() throws Exception {
        UUID alex = server.getOfflinePlayer("Alex").getUniqueId();
        server.stop();
        // While the server is stopped, the rank file is written in a layout with the UUID at top
        // level and a cargo key beneath it.
        Files.writeString(runDir.resolve("plugins/AuraEssentials/cargos.yml"), alex + ":\n  cargo: ouro\n");
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        // An unrelated rank change makes the plugin save the file again; after the next restart
        // Alex must still hold ouro.
        server.command(admin(), "/entregarcargo Admin ferro");
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        assertEquals("ouro", plugin.getCargoManager().getCargoId(alex));
    }

    @Test
    void memberNameColorReachesPlayersWithoutARank() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // The member colour applies to Steve, who holds no rank.
        plugin.getCargoManager().setNameColor("membro", "red");
        assertEquals(NamedTextColor.RED, plugin.getTeamManager().getNameColor(steve.getUniqueId()));
    }

    @Test
    void setGivesRanksToOfflinePlayersToo() throws Exception {
        StandinPlayer admin = admin();
        // A single argument only gets the usage text.
        server.command(admin, "/set bronze");
        assertEquals(text("commands.set.usage", "cmd", "/set", "cmd2", "/setchave"), last(admin));
        // Giving bronze to a player who never joined stores the id ferro, the key whose display
        // name is Bronze.
        server.command(admin, "/set chave bronze Ausente");
        assertEquals("ferro", plugin.getCargoManager().getCargoId(server.getOfflinePlayer("Ausente").getUniqueId()));
        // vip is not a rank name, so it is refused.
        server.command(admin, "/set vip Ausente");
        assertEquals(text("commands.set.invalid_role"), last(admin));
    }

    @Test
    void createdRankCanBeGivenByItsKey() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        // Guarda Real becomes the key guarda_real; creating the same name again yields
        // guarda_real_2.
        server.command(admin, "/criarcargo Guarda Real");
        assertEquals(text("commands.criarcargo.next_step", "key", "guarda_real"), last(admin));
        server.command(admin, "/criarcargo Guarda Real");
        assertTrue(last(admin).contains("guarda_real_2"), last(admin));
        server.command(admin, "/entregarcargo Steve guarda_real");
        assertEquals(text("commands.entregarcargo.assigned_notice", "role", "Guarda Real"), last(steve));
    }

    @Test
    void pendingVipAndTeamAreAppliedAtJoin() throws Exception {
        // The VIP and the team are set before Vera and Rei ever join, so they must be applied at
        // join.
        server.console("setvip Vera essencia");
        plugin.getTeamManager().setPendingTeam("Rei", TeamType.DONO);
        StandinPlayer plain = loggedIn("Plain");
        StandinPlayer vera = loggedIn("Vera");
        StandinPlayer rei = loggedIn("Rei");

        // With no permissions plugin present, the scoreboard prefix alone shows Vera's VIP, and it
        // must differ from that of a player who has none.
        assertFalse(plugin.getLuckPermsHook().isAvailable());
        assertTrue(plugin.getVipManager().hasVip(vera.getUniqueId()));
        var board = server.getScoreboardManager().getMainScoreboard();
        assertNotEquals(board.getEntryTeam("Plain").prefix(), board.getEntryTeam("Vera").prefix());
        assertEquals(TeamType.DONO, plugin.getTeamManager().getTeamType(rei.getUniqueId()));
        // Rei's DONO team lets him use /topo.
        server.command(rei, "/topo");
        assertEquals(text("commands.topo.teleported"), last(rei));
    }

    @Test
    void teamsStayPutWithoutThePermissionsPlugin() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        server.command(admin, "/entregarcargo Steve dono");
        assertEquals(TeamType.DONO, plugin.getTeamManager().getTeamType(steve.getUniqueId()));
        // 700 ticks without a permissions plugin must not reset the team given by command.
        server.tick(700);
        assertEquals(TeamType.DONO, plugin.getTeamManager().getTeamType(steve.getUniqueId()));
    }

    @Test
    void nicknameIsSetFoundAndKeptAcrossVisits() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // A plain player may not change his nick.
        server.command(steve, "/mudarnick Zorro");
        assertEquals(text("commands.mudarnick.vip_or_owner_only"), last(steve));

        StandinPlayer alex = loggedIn("Alex");
        alex.setOp(true);
        // An invalid nick, then one equal to an online player's name, then a valid one.
        server.command(alex, "/mudarnick a!");
        assertEquals(text("commands.mudarnick.invalid", "allowed", plugin.getNicknameManager().getNicknameRules()), last(alex));
        server.command(alex, "/mudarnick Steve");
        assertEquals(text("commands.mudarnick.taken"), last(alex));
        server.command(alex, "/mudarnick Rei_Arthur");
        assertEquals(text("commands.mudarnick.changed", "nick", "Rei_Arthur"), last(alex));
        // /tpa finds the player by nick regardless of case.
        server.command(steve, "/tpa rei_arthur");
        assertEquals(text("commands.tpa.sent", "player", "Rei_Arthur"), last(steve));

        // The nick is shown again on rejoin, before login; resetting restores the account name.
        server.quit(alex);
        alex = server.join("Alex");
        assertEquals("Rei_Arthur", alex.getDisplayName());
        server.command(alex, "/entrar senha123");
        server.command(alex, "/mudarnick resetar");
        assertEquals("Alex", alex.getDisplayName());
    }

    @Test
    void skinCommandChecksRightsAndTargets() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // A non-operator is refused both a skin change and a reset of another player.
        server.command(steve, "/skin Alex Notch");
        assertEquals(text("general.no_permission"), last(steve));
        server.command(steve, "/skin resetar Alex");
        assertEquals(text("general.no_permission"), last(steve));

        StandinPlayer admin = admin();
        server.command(admin, "/skin resetar Fulano");
        assertEquals(text("commands.skin.player_not_found"), last(admin));
        // Steve quits first, so a reset also works on a player who is known but offline.
        server.quit(steve);
        server.command(admin, "/skin resetar Steve");
        assertEquals(text("commands.skin.admin_reset_success", "player", "Steve"), last(admin));
    }
}
