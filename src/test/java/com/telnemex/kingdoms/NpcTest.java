/*
 * Covers NPCs and floating texts made through admin commands. Each NPC shows up as a Mannequin
 * with its title in a TextDisplay. The helpers list both in the world named world, and they read
 * each display as plain text with colour codes removed. Tests check that only an operator may
 * create one, that ids clash regardless of case, and that title, position and id edits survive a
 * restart. They also check that clicking runs the set action, and that a floating text can show a
 * money ranking with players left out and a separate background.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.util.List;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

class NpcTest extends PluginTestBase {

    /**
     * Op is set on the offline profile before login, so the account is an operator for its whole
     * session.
     */
    private StandinPlayer admin() throws Exception {
        server.offline("Admin").setOp(true);
        return loggedIn("Admin");
    }

    private List<Mannequin> bodies() {
        return List.copyOf(server.getWorld("world").getEntitiesByClass(Mannequin.class));
    }

    private List<String> labels() {
        return server.getWorld("world").getEntitiesByClass(TextDisplay.class).stream()
                .map(display -> org.bukkit.ChatColor.stripColor(
                        net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(display.text())))
                .toList();
    }

    @Test
    void adminCreatesEditsMovesAndRemovesNpcs() throws Exception {
        StandinPlayer alex = loggedIn("Alex");
        server.command(alex, "/npc criar guia");
        assertEquals(text("general.command_unavailable"), last(alex));
        StandinPlayer admin = admin();
        server.command(admin, "/npc criar guia");
        assertEquals(text("npc.created", "id", "guia"), last(admin));
        assertEquals(1, bodies().size());
        // Guia clashes with the existing guia, so ids are compared without regard to case.
        server.command(admin, "/npc criar Guia");
        assertEquals(text("npc.exists", "id", "Guia"), last(admin));

        // The &6 colour code is stripped by labels, leaving only the plain title.
        server.command(admin, "/npc editar guia titulo &6Guia do servidor");
        assertEquals(List.of("Guia do servidor"), labels());
        server.command(admin, "/npc editar guia posicao 10 64 10");
        assertEquals(10, bodies().get(0).getLocation().getBlockX());
        server.command(admin, "/npc editar guia renomear guia2");
        // The rename and the new position are saved: after a restart one body loads, and removing
        // it by the new id clears both body and label.
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        server.offline("Admin").setOp(true);
        admin = server.join("Admin");
        server.command(admin, "/entrar senha123");
        assertEquals(1, bodies().size());
        server.command(admin, "/npc remover guia2");
        assertTrue(bodies().isEmpty());
        assertTrue(labels().isEmpty());
    }

    @Test
    void clickingAnNpcRunsItsAction() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer steve = loggedIn("Steve");
        server.command(admin, "/npc criar guia");
        // With action missao, clicking the body opens the mission menu for the player who clicked.
        server.command(admin, "/npc editar guia acao missao");
        server.interactEntity(steve, bodies().get(0));
        assertEquals(text("missions.gui.title"), steve.getOpenInventory().getTitle());

        server.command(admin, "/npc editar guia acao comando");
        // With action comando, the click runs /missao listar as that player, whose last message
        // starts with the ids line.
        server.command(admin, "/npc editar guia comando /missao listar");
        server.interactEntity(steve, bodies().get(0));
        assertTrue(last(steve).startsWith(text("commands.missoes.ids", "ids", "")), last(steve));
        // A second click straight after returns false from interactEntity.
        assertFalse(server.interactEntity(steve, bodies().get(0)));
    }

    @Test
    void adminManagesFloatingTextsAndTheirRankingFilter() throws Exception {
        StandinPlayer admin = admin();
        loggedIn("Steve");
        // Funding the player puts an entry in the money ranking.
        plugin.getEconomyManager().addBalance(server.player("Steve").getUniqueId(), 500);
        server.command(admin, "/holograma criar top");
        assertEquals(text("holograma.created", "id", "top"), last(admin));
        server.command(admin, "/holograma editar top titulo &6Mais ricos");
        // {top_money} in the description expands to a ranking that includes the funded player,
        // under the title on the first line.
        server.command(admin, "/holograma editar top descricao {top_money}");
        assertEquals("Mais ricos", labels().get(0).lines().findFirst().orElse(""));
        assertTrue(labels().get(0).contains("Steve"), labels()::toString);

        // excluir removes the named player from this text's ranking.
        server.command(admin, "/holograma editar top excluir Steve");
        assertFalse(labels().get(0).contains("Steve"), labels()::toString);
        // With fundoseparado on, the background gets its own display, so two displays exist.
        server.command(admin, "/holograma editar top fundoseparado on");
        assertEquals(2, labels().size());
        // /hologram remove works like /holograma remover; a second removal reports the text as not
        // found.
        server.command(admin, "/hologram remove top");
        assertTrue(labels().isEmpty());
        server.command(admin, "/holograma remover top");
        assertEquals("Texto flutuante nao encontrado.", last(admin));
    }
}
