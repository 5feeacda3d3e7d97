/*
 * Exercises clans and chat channels through player and console commands on the server
 * PluginTestBase starts. Most tests build a starting state with clan() and send commands. They
 * then compare the last message with a translation built by text(), or read state back from
 * ClanManager and EconomyManager. restart() and login() cover data that must survive a restart,
 * and login only sends /entrar, so it suits players whose account already exists. The last two
 * tests check the global and local chat channels, including cooldown and range.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ClanTest extends PluginTestBase {

    /** Steve owns clan ABC and Alex has joined it. */
    private StandinPlayer[] clan() throws Exception {
        // Both players are logged in first, because commands from unauthenticated players are
        // blocked.
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        server.command(steve, "/cla criar ABC");
        server.command(steve, "/cla convidar Alex");
        // Alex accepts the pending invite, which leaves Steve as owner and Alex as a plain member.
        server.command(alex, "/cla aceitar");
        return new StandinPlayer[] {steve, alex};
    }

    private void restart() throws Exception {
        // The plugin is loaded again from the classpath, so the test must use the new plugin field
        // afterwards.
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
    }

    private StandinPlayer login(String name) throws Exception {
        StandinPlayer player = server.join(name);
        server.command(player, "/entrar senha123");
        return player;
    }

    @Test
    void createClanWithTagColourAndName() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        // After the tag come the colour and then the rest as the name, so "Os Reis" keeps its
        // space.
        server.command(steve, "/cla criar ABC red Os Reis");
        assertEquals(text("clan.result.created", "tag", "ABC", "name", "Os Reis"), last(steve));
        assertEquals("red", plugin.getClanManager().getOwnClan(steve).getColor());
        server.command(alex, "/cla criar abc");
        // Tags compare without case, so "abc" clashes with "ABC".
        assertEquals(text("clan.result.tag_taken", "tag", "abc"), last(alex));
        server.command(alex, "/cla criar A");
        // A one-letter tag is outside the allowed 2 to 5 characters.
        assertEquals(text("clan.result.invalid_tag", "min", "2", "max", "5"), last(alex));
        server.command(steve, "/cla criar XYZ");
        // A player already in a clan cannot found another one.
        assertEquals(text("clan.result.already_in_clan"), last(steve));
    }

    @Test
    void infoRankingAndAlliesDescribeTheClan() throws Exception {
        StandinPlayer steve = clan()[0];
        StandinPlayer bob = loggedIn("Bob");
        server.command(bob, "/cla criar DEF");
        server.command(steve, "/cla info");
        // The info line reports two members out of a maximum of ten.
        assertTrue(steve.messages().contains(text("clan.info.members", "count", "2", "max", "10")), steve.messages()::toString);
        server.command(steve, "/cla membros");
        assertTrue(steve.messages().contains(text("clan.members.item", "role", text("clan.role.member"), "player", "Alex")),
                steve.messages()::toString);
        server.command(bob, "/cla ranking");
        // In the ranking ABC is first with two members; DEF, Bob's own clan, is marked " * " while
        // ABC gets " - ".
        assertTrue(bob.messages().contains(text("commands.cla.rank_item", "marker", " - ", "position", "1", "tag", "ABC",
                "name", "ABC", "members", "2", "allies", "0")), bob.messages()::toString);
        assertTrue(bob.messages().contains(text("commands.cla.rank_item", "marker", " * ", "position", "2", "tag", "DEF",
                "name", "DEF", "members", "1", "allies", "0")), bob.messages()::toString);
    }

    @Test
    void inviteAcceptKickAndLeave() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        StandinPlayer bob = loggedIn("Bob");
        server.command(steve, "/cla criar ABC");
        server.command(steve, "/cla convidar Ninguem");
        // An unknown or offline name gets the target_online message.
        assertEquals(text("commands.cla.target_online"), last(steve));
        server.command(steve, "/cla convidar Alex");
        assertTrue(alex.messages().contains(text("commands.cla.invited_notice", "player", "Steve", "tag", "ABC")));
        server.command(alex, "/cla aceitar");
        assertEquals(text("clan.result.joined", "tag", "ABC"), last(alex));
        server.command(alex, "/cla convidar Bob");
        // A plain member has no right to invite.
        assertEquals(text("clan.result.no_permission"), last(alex));
        server.command(steve, "/cla sair");
        // The owner must delete the clan rather than leave it.
        assertEquals(text("clan.result.owner_cannot_leave"), last(steve));
        server.command(steve, "/cla expulsar Alex");
        assertNull(plugin.getClanManager().getClanTag(alex.getUniqueId()));
        server.command(alex, "/cla aceitar");
        // The first accept used up the invite, so accepting again after the kick fails.
        assertEquals(text("clan.result.no_invite"), last(alex));
        server.command(steve, "/cla deletar");
        assertEquals(text("clan.result.deleted", "tag", "ABC"), last(steve));
        assertNull(plugin.getClanManager().getClanTag(steve.getUniqueId()));
    }

    @Test
    void alliancesAreRequestedAcceptedAndRemoved() throws Exception {
        StandinPlayer steve = clan()[0];
        StandinPlayer bob = loggedIn("Bob");
        server.command(bob, "/cla criar DEF");
        server.command(steve, "/cla aliar DEF");
        server.command(bob, "/cla aliados");
        // The request shows on the target clan's pending list until its owner accepts it.
        assertTrue(bob.messages().contains(text("commands.cla.pending_item", "tag", "ABC")), bob.messages()::toString);
        server.command(bob, "/cla aceitaralianca ABC");
        assertEquals(text("clan.result.ally_accepted", "tag", "ABC"), last(bob));
        server.command(steve, "/cla aliados");
        assertEquals(text("commands.cla.allies_item", "tag", "DEF", "name", "DEF"), last(steve));
        server.command(steve, "/cla removeralianca DEF");
        server.command(steve, "/cla aliados");
        // After removal the list is empty, and an unknown tag is reported by name.
        assertEquals(text("commands.cla.allies_none"), last(steve));
        server.command(steve, "/cla aliar NADA");
        assertEquals(text("clan.result.clan_not_found", "tag", "NADA"), last(steve));
    }

    @Test
    void baseAndWarpsTeleportMembersOutOfCombat() throws Exception {
        StandinPlayer[] players = clan();
        StandinPlayer steve = players[0];
        StandinPlayer alex = players[1];
        server.command(alex, "/cla base");
        assertEquals(text("clan.result.no_base"), last(alex));
        server.move(steve, new Location(steve.getWorld(), 10.5, 64, 10.5));
        server.command(steve, "/cla base set");
        server.command(steve, "/cla setwarp mina");
        server.command(steve, "/cla setwarp outra");
        // The limit here is one warp, so the second setwarp is refused.
        assertEquals(text("clan.result.warp_limit", "max", "1"), last(steve));
        server.command(alex, "/cla base");
        // Checking only the block coordinate ignores the half-block offset of the saved spot.
        assertEquals(10, alex.getLocation().getBlockX());
        server.move(alex, new Location(alex.getWorld(), 0.5, 64, 0.5));
        server.command(alex, "/cla warp mina");
        assertEquals(10, alex.getLocation().getBlockZ());
        StandinPlayer bob = loggedIn("Bob");
        // Being hit puts Alex in combat, which blocks the base command.
        server.attack(bob, alex, 1);
        server.command(alex, "/cla base");
        // Digits are replaced with "#" so the remaining combat time does not affect the
        // comparison.
        assertEquals(text("commands.combatlog.command_blocked", "time", "#"), last(alex).replaceAll("\\d+", "#"));
    }

    @Test
    void enderChestIsSharedAndKeptOverARestart() throws Exception {
        StandinPlayer steve = clan()[0];
        steve.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        server.command(steve, "/cla enderchest");
        server.click(steve, 27);
        // The two clicks move the diamonds into slot 0 of the shared chest.
        server.click(steve, 0);
        steve.closeInventory();
        restart();
        StandinPlayer alex = login("Alex");
        server.command(alex, "/cla enderchest");
        // Alex, a different member, must see the same stack after the restart.
        ItemStack kept = alex.getOpenInventory().getTopInventory().getItem(0);
        assertEquals(Material.DIAMOND, kept.getType());
        assertEquals(3, kept.getAmount());
    }

    @Test
    void bankMovesMoneyBetweenPlayersAndTheClan() throws Exception {
        StandinPlayer[] players = clan();
        StandinPlayer steve = players[0];
        StandinPlayer alex = players[1];
        server.console("dinheiro adicionar Alex 500");
        server.command(alex, "/cla banco guardar 1000");
        // Alex has 500, so depositing 1000 is refused and nothing moves.
        assertEquals(text("clan.result.insufficient_funds"), last(alex));
        server.command(alex, "/cla banco guardar 100");
        // Depositing 100 leaves 500 - 100 = 400 in Alex's balance and 100 in the bank.
        assertEquals(400, plugin.getEconomyManager().getBalance(alex.getUniqueId()), 0.001);
        server.command(alex, "/cla banco retirar 10");
        // Plain members may deposit but not withdraw.
        assertEquals(text("clan.result.no_permission"), last(alex));
        server.command(steve, "/cla banco retirar 60");
        // The owner's withdrawal of 60 gives Steve 60 and leaves 100 - 60 = 40 in the bank.
        assertEquals(60, plugin.getEconomyManager().getBalance(steve.getUniqueId()), 0.001);
        server.command(steve, "/cla banco");
        assertTrue(last(steve).startsWith(text("commands.cla.bank_status", "amount", "40")), last(steve));
        server.command(steve, "/cla banco retirar 50");
        // Asking for 50 with 40 in the bank is refused, and the message quotes the balance.
        assertTrue(last(steve).startsWith(text("clan.result.bank_insufficient", "balance", "40")), last(steve));
    }

    @Test
    void leadersChangeClanSettings() throws Exception {
        StandinPlayer[] players = clan();
        StandinPlayer steve = players[0];
        StandinPlayer alex = players[1];
        server.command(steve, "/cla retag XYZ");
        server.command(steve, "/cla renomear Os Reis");
        server.command(steve, "/cla descricao Somos fortes");
        server.command(steve, "/cla cor blue");
        assertEquals(text("clan.result.updated"), last(steve));
        server.command(steve, "/cla cor verde");
        // Colour names are checked, so "verde" is refused while "blue" was accepted.
        assertEquals(text("clan.result.invalid_color"), last(steve));
        server.command(alex, "/cla pvp on");
        assertEquals(text("clan.result.no_permission"), last(alex));
        // Read through Alex to show every change reached the clan both players share.
        var settings = plugin.getClanManager().getOwnClan(alex);
        assertEquals("XYZ", settings.getTag());
        assertEquals("Os Reis", settings.getName());
        assertEquals("Somos fortes", settings.description());
        assertEquals("blue", settings.getColor());
        // pvp stays off because Alex's attempt to turn it on was refused.
        assertFalse(settings.isPvp());
    }

    @Test
    void ownerAssignsRoles() throws Exception {
        StandinPlayer[] players = clan();
        StandinPlayer steve = players[0];
        StandinPlayer alex = players[1];
        loggedIn("Bob");
        server.command(alex, "/cla cargo Steve membro");
        assertEquals(text("clan.result.no_permission"), last(alex));
        server.command(steve, "/cla cargo Alex rei");
        // Only known role names are accepted, and "rei" is not one.
        assertEquals(text("commands.cla.invalid_role"), last(steve));
        server.command(steve, "/cla cargo Alex sub");
        assertEquals(text("clan.result.role_set", "player", "Alex", "role", text("clan.role.subowner")), last(steve));
        server.command(alex, "/cla convidar Bob");
        // After promotion to sub-owner, Alex may invite.
        assertEquals(text("clan.result.invited", "player", "Bob"), last(alex));
        server.command(steve, "/cla cargo Alex dono");
        server.command(steve, "/cla deletar");
        // Once ownership passes to Alex, Steve can no longer delete the clan.
        assertEquals(text("clan.result.no_permission"), last(steve));
    }

    @Test
    void clanChatReachesOnlyMembers() throws Exception {
        StandinPlayer[] players = clan();
        StandinPlayer steve = players[0];
        StandinPlayer alex = players[1];
        StandinPlayer bob = loggedIn("Bob");
        server.command(alex, "/c oi pessoal");
        String line = text("clan.chat.format", "tag", "ABC", "role", text("clan.role.member"), "player", "Alex", "message", "oi pessoal");
        assertEquals(line, last(steve));
        // Bob is outside the clan and must not see clan chat.
        assertFalse(bob.messages().contains(line));
        server.command(steve, "/cla chat on");
        // With clan chat toggled on, Steve's ordinary chat goes to the clan channel.
        server.chat(steve, "segredo");
        // One tick lets the chat event be handled before messages are read.
        server.tick(1);
        assertEquals(text("clan.chat.format", "tag", "ABC", "role", text("clan.role.owner"), "player", "Steve", "message", "segredo"),
                last(alex));
        assertTrue(bob.messages().stream().noneMatch(message -> message.contains("segredo")), bob.messages()::toString);
        server.command(bob, "/c oi");
        // A player without a clan gets no_clan from /c.
        assertEquals(text("commands.cla.no_clan"), last(bob));
    }

    @Test
    void clanLeftToItsOwnerIsDeletedAfterTheConfiguredHours() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.console("dinheiro adicionar Steve 50");
        server.command(steve, "/cla criar ABC");
        // Depositing all 50 leaves Steve with 0, so the later balance of 50 shows the bank was
        // paid back.
        server.command(steve, "/cla banco guardar 50");
        server.stop();
        File file = new File(plugin.getDataFolder(), "clans.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        // clans.yml holds only this clan, so the first key is its id.
        String id = data.getConfigurationSection("clans").getKeys(false).iterator().next();
        // Backdates the owner-only time by 11 hours, so the clan is already past the deletion
        // limit when the server starts.
        data.set("clans." + id + ".ownerOnlySince", System.currentTimeMillis() - 11 * 3_600_000L);
        data.save(file);
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        steve = login("Steve");
        // The clan still exists right after the restart, because deletion waits for the periodic
        // check.
        assertEquals("ABC", plugin.getClanManager().getClanTag(steve.getUniqueId()));
        // 1200 ticks give that check time to run.
        server.tick(1200);
        assertNull(plugin.getClanManager().getClanTag(steve.getUniqueId()));
        // Deleting the clan returns the 50 in its bank to the owner.
        assertEquals(50, plugin.getEconomyManager().getBalance(steve.getUniqueId()), 0.001);
    }

    @Test
    void clanMatesAndAlliesCannotHurtEachOther() throws Exception {
        StandinPlayer[] players = clan();
        StandinPlayer steve = players[0];
        StandinPlayer alex = players[1];
        StandinPlayer bob = loggedIn("Bob");
        // attack returns false when damage between clan mates is blocked.
        assertFalse(server.attack(steve, alex, 1));
        server.command(bob, "/cla criar DEF");
        // Members of an unallied clan can still hit each other.
        assertTrue(server.attack(bob, alex, 1));
        server.command(steve, "/cla aliar DEF");
        server.command(bob, "/cla aceitaralianca ABC");
        // Once the alliance is accepted, allied members are protected too.
        assertFalse(server.attack(bob, alex, 1));
        server.command(steve, "/cla pvp on");
        // Turning clan pvp on lets members hurt each other again.
        assertTrue(server.attack(steve, alex, 1));
        server.console("aurasetup module cla off");
        // With the clan module off, no clan protection applies.
        assertTrue(server.attack(bob, alex, 1));
    }

    @Test
    void channelCommandsPickOrSendToAChannel() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        server.command(steve, "/g");
        // /g without text switches the player's channel instead of sending anything.
        assertEquals(text("chat.channel.switched_global"), last(steve));
        assertEquals("global", plugin.getChatChannelManager().getChannel(steve));
        server.command(alex, "/g ola mundo");
        assertTrue(last(steve).startsWith("[Global]") && last(steve).endsWith("Alex: ola mundo"), last(steve));
        server.command(alex, "/g de novo");
        // A second global message right after the first hits the wait message.
        assertTrue(last(alex).startsWith("Aguarde"), last(alex));
        server.command(steve, "/l");
        assertEquals("local", plugin.getChatChannelManager().getChannel(steve));
        plugin.getConfig().set("chat.global.blockMembers", true);
        server.command(alex, "/g");
        // With blockMembers set, ordinary players may not switch to global.
        assertEquals(text("chat.channel.global_blocked"), last(alex));
    }

    @Test
    void localChatReachesOnlyPlayersNearby() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        StandinPlayer bob = loggedIn("Bob");
        // Bob is moved to 500, 64, 500, outside the range of Steve's local chat.
        server.move(bob, new Location(bob.getWorld(), 500, 64, 500));
        server.chat(steve, "oi perto");
        server.tick(1);
        assertTrue(last(alex).startsWith("[Local]") && last(alex).endsWith("Steve: oi perto"), last(alex));
        assertTrue(bob.messages().stream().noneMatch(message -> message.contains("oi perto")), bob.messages()::toString);
        server.chat(bob, "alguem?");
        server.tick(1);
        // When no one is in range, the sender is told that nobody heard.
        assertEquals("Ninguem por perto ouviu sua mensagem.", last(bob));
        server.command(bob, "/g");
        server.chat(bob, "oi todos");
        server.tick(1);
        // After switching to global, Bob reaches Steve despite the distance.
        assertTrue(last(steve).startsWith("[Global]") && last(steve).endsWith("Bob: oi todos"), last(steve));
    }
}
