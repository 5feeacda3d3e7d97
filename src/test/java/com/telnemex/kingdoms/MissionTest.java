/*
 * Drives missions as a player would, through the /missao menu and commands, mob kills and block
 * breaks on the test server, then reads the results back from MissionManager. The helpers turn a
 * count into that many kill events, or one place-and-break into one break event, and the mission
 * counters see each one. Tests cover starting a mission by menu click, name or id, cancelling,
 * completion with its reward and cooldown, which ores and crops count, and progress kept across a
 * quit and a full server restart.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.kingdoms.managers.MissionManager;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class MissionTest extends PluginTestBase {

    private MissionManager missions() {
        return plugin.getMissionManager();
    }

    /**
     * Each zombie is spawned at 5,64,5 in the player's world and killed by that player, so a count
     * of n gives n kills credited to them.
     */
    private void killZombies(StandinPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            server.kill(player, server.spawnMob(new Location(player.getWorld(), 5, 64, 5), EntityType.ZOMBIE));
        }
    }

    /**
     * Placing first makes the block at 3,64,3 the given type when it breaks; each call reuses that
     * spot and overwrites the last block.
     */
    private void mine(StandinPlayer player, Material type) {
        server.placeBlock(player, 3, 64, 3, type);
        server.breakBlock(player, 3, 64, 3);
    }

    @Test
    void menuShowsCategoriesAndAClickStartsTheMission() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/missao");
        assertEquals(text("missions.gui.title"), steve.getOpenInventory().getTitle());
        // Slot 12 of the main menu opens the Mobs category, as the title check below shows.
        server.click(steve, 12);
        assertEquals(text("missions.gui.category_title", "category", "Mobs"), steve.getOpenInventory().getTitle());
        // Slot 0 of the category view holds the zombie mission; its lore must show the 10 target
        // and the available status.
        var lore = steve.getOpenInventory().getItem(0).getItemMeta().getLore();
        assertTrue(lore.stream().anyMatch(line -> line.contains("10 Zombie")), lore::toString);
        assertTrue(lore.stream().anyMatch(line -> line.contains("Disponivel")), lore::toString);

        server.click(steve, 0);
        assertTrue(missions().isActiveMission(steve.getUniqueId(), "zumbis"));
        assertTrue(steve.messages().stream().anyMatch(m -> m.startsWith("Missao Cacador de Zumbis iniciada")), steve.messages()::toString);
        // Starting the mission replaces the category view, so its title no longer matches.
        assertNotEquals(text("missions.gui.category_title", "category", "Mobs"), steve.getOpenInventory().getTitle());
    }

    @Test
    void commandListsAndActivatesByNameOrId() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/missao listar mobs");
        assertTrue(steve.messages().contains(text("commands.missoes.category_item", "id", "creepers", "name", "Sem Explosoes")));
        server.command(steve, "/missao listar marte");
        assertEquals(text("commands.missoes.invalid_category"), last(steve));
        // An unknown query is reported with the query echoed back.
        server.command(steve, "/missao ativar dragao");
        assertEquals(text("commands.missoes.not_found", "query", "dragao"), last(steve));

        // A lowercase display name with spaces also resolves to the zumbis mission.
        server.command(steve, "/missao ativar cacador de zumbis");
        assertTrue(missions().isActiveMission(steve.getUniqueId(), "zumbis"));
        // While zumbis is active, a second activation is refused with already_active.
        server.command(steve, "/missao ativar ferro");
        assertEquals(text("commands.missoes.already_active"), last(steve));
    }

    @Test
    void cancelDropsTheActiveMission() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // Cancelling with nothing active gives a message instead of doing nothing silently.
        server.command(steve, "/cancelar");
        assertEquals(text("commands.cancelar.no_active"), last(steve));
        server.command(steve, "/missao ativar zumbis");
        killZombies(steve, 2);
        // /cancel works like /cancelar, and cancelling throws away the two kills, so starting
        // again begins at 0.
        server.command(steve, "/cancel");
        assertEquals(text("commands.cancelar.cancelled"), last(steve));
        assertFalse(missions().hasActiveMission(steve.getUniqueId()));
        server.command(steve, "/missao ativar zumbis");
        assertEquals(0, missions().getProgress(steve.getUniqueId(), missions().getMission("zumbis")));
    }

    @Test
    void killsCompleteTheMissionWithRewardThenCooldown() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/missao ativar zumbis");
        // A skeleton kill does not count: after it and nine zombies, progress is 9, not 10.
        server.kill(steve, server.spawnMob(new Location(steve.getWorld(), 5, 64, 5), EntityType.SKELETON));
        killZombies(steve, 9);
        assertEquals(9, missions().getProgress(steve.getUniqueId(), missions().getMission("zumbis")));
        // The tenth zombie reaches the target and completes the mission. It pays 150, shown with
        // two decimals as 150.00, and clears the active mission.
        killZombies(steve, 1);
        assertEquals(text("missions.completed", "mission", "Cacador de Zumbis", "reward", "150.00"), last(steve));
        assertEquals(150.0D, plugin.getEconomyManager().getBalance(steve.getUniqueId()), 0.001D);
        assertFalse(missions().hasActiveMission(steve.getUniqueId()));

        // Starting again right after completion hits the cooldown, shown as 02:00:00 remaining.
        server.command(steve, "/missao ativar zumbis");
        assertEquals(text("commands.missoes.cooldown", "time", "02:00:00"), last(steve));
        assertTrue(missions().getStatus(steve.getUniqueId(), missions().getMission("zumbis")).startsWith("Em recarga"));
    }

    @Test
    void miningCountsOresAndHarvestOnlyRipeCrops() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/missao ativar diamante");
        // Coal ore does not count; plain and deepslate diamond ore both do, giving 2.
        mine(steve, Material.COAL_ORE);
        mine(steve, Material.DIAMOND_ORE);
        mine(steve, Material.DEEPSLATE_DIAMOND_ORE);
        assertEquals(2, missions().getProgress(steve.getUniqueId(), missions().getMission("diamante")));

        server.command(steve, "/cancelar");
        server.command(steve, "/missao ativar trigo");
        // Wheat broken just after placing is unripe and does not count; setting age=7 before the
        // second break makes the one counted harvest.
        mine(steve, Material.WHEAT);
        server.placeBlock(steve, 3, 64, 3, Material.WHEAT);
        steve.getWorld().getBlockAt(3, 64, 3).setBlockData(Bukkit.createBlockData("minecraft:wheat[age=7]"));
        server.breakBlock(steve, 3, 64, 3);
        assertEquals(1, missions().getProgress(steve.getUniqueId(), missions().getMission("trigo")));
    }

    @Test
    void progressFollowsTheSessionAndARestart() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/missao ativar zumbis");
        killZombies(steve, 3);
        // Quitting and stopping save the progress; a new server on the same run directory reloads
        // it, so the player rejoins with zumbis active at 3.
        server.quit(steve);
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        steve = server.join("Steve");
        assertTrue(missions().isActiveMission(steve.getUniqueId(), "zumbis"));
        assertEquals(3, missions().getProgress(steve.getUniqueId(), missions().getMission("zumbis")));
    }
}
