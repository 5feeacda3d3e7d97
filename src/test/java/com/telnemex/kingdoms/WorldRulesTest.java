/*
 * Tests world rules: PvP blocked per dimension, per player and between members of the same team,
 * combat tagging, world borders, forbidden items, the clear-lag timer and command, the auto-pickup
 * choice and block drops going to the inventory. Settings that take effect only at enable are
 * written with restartWith, which saves the config and restarts the server on the same data
 * folder. Stored preferences are checked by reading player-pvp.yml and autopickup.yml back from
 * disk.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class WorldRulesTest extends PluginTestBase {

    /** Saves config values (path, value, ...) and restarts the server on the same data folder. */
    private void restartWith(Object... settings) throws Exception {
        // Arguments alternate path and value, so their count must be even and each path a String;
        // the config is saved before the stop so the restarted plug-in reads the new values.
        for (int i = 0; i < settings.length; i += 2) plugin.getConfig().set((String) settings[i], settings[i + 1]);
        plugin.saveConfig();
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
    }

    private YamlConfiguration dataFile(String name) {
        // Loads the file from disk on every call, so it shows what the plug-in has saved so far.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    private static boolean printed(String line) {
        // Searches all captured output, not just the latest line; clearOutput limits it to what
        // follows.
        return StandinServer.output().contains(line);
    }

    @Test
    void adminBlocksPvpPerDimension() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // A non-op is refused before being opped.
        server.command(steve, "/desativar pvp nether on");
        assertEquals(text("general.no_permission"), last(steve));

        steve.setOp(true);
        server.command(steve, "/desativar pvp nether on");
        assertTrue(plugin.getConfig().getBoolean("pvpControl.netherBlocked"));
        server.command(steve, "/desativar pvp marte on");
        assertEquals(text("commands.desativar.invalid_dimension"), last(steve));
        // The console form uses ativar and desativar, and status reports the dimension's state.
        server.console("pvp ativar nether");
        assertFalse(plugin.getConfig().getBoolean("pvpControl.netherBlocked"));
        server.console("pvp status nether");
        assertTrue(printed("[console] " + text("commands.desativar.status", "dimension", "Nether",
                "state", text("commands.desativar.state_enabled"))));
    }

    @Test
    void playerSwitchesOwnPvpAndItIsStored() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/pvp off");
        assertEquals(text("commands.pvpstate.disabled"), last(steve));
        // Passing true as the default makes false prove that a false value was written.
        assertFalse(dataFile("player-pvp.yml").getBoolean("players." + steve.getUniqueId(), true));
        server.command(steve, "/pvp");
        assertEquals(text("commands.pvpstate.status", "state", text("commands.pvpstate.state_disabled")), last(steve));
        server.command(steve, "/pvp ligar");
        // Switching PvP back on removes the player's entry rather than storing true.
        assertNull(dataFile("player-pvp.yml").get("players." + steve.getUniqueId()));
        // An unknown argument is answered with the no_permission text.
        server.command(steve, "/pvp talvez");
        assertEquals(text("general.no_permission"), last(steve));
    }

    @Test
    void hitsFollowDimensionPersonalAndTeamRules() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        // attack reports whether the hit landed.
        assertTrue(server.attack(steve, alex, 2));

        server.command(alex, "/pvp off");
        // The target's own PvP choice blocks the hit and the attacker is told why.
        assertFalse(server.attack(steve, alex, 2));
        assertEquals(text("commands.pvpstate.target_protected"), last(steve));
        server.command(alex, "/pvp on");

        server.console("pvp desativar overworld");
        assertFalse(server.attack(steve, alex, 2));
        server.console("pvp ativar overworld");

        // With both players in team DONO the hit is refused; health 18 is what the first 2-damage
        // hit left of 20, so no blocked hit did damage.
        plugin.getTeamManager().setTeam(steve.getUniqueId(), TeamType.DONO);
        plugin.getTeamManager().setTeam(alex.getUniqueId(), TeamType.DONO);
        assertFalse(server.attack(steve, alex, 2));
        assertEquals(18, alex.getHealth());
    }

    @Test
    void combatTagBlocksEscapesAndKillsOnQuit() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        server.attack(steve, alex, 2);
        // Once hit, the target's /home is blocked, and the attacker's /tpa below is blocked too,
        // both showing 8 seconds.
        server.command(alex, "/home");
        assertEquals(text("commands.combatlog.command_blocked", "time", "8"), last(alex));
        server.command(steve, "/tpa Alex");
        assertEquals(text("commands.combatlog.command_blocked", "time", "8"), last(steve));
        server.tick(10);
        // 10 ticks later the action bar still shows 8 seconds of combat.
        assertTrue(alex.events().contains("[actionbar Alex] Em combate por 8s"), alex.events()::toString);

        server.attack(steve, alex, 20);
        server.command(alex, "/back");
        assertEquals(text("commands.combatlog.command_blocked", "time", "8"), last(alex));

        // killOnQuit is switched on in memory; Steve is tagged by Alex's hit and then quits, and
        // the death message is sent to Alex.
        plugin.getConfig().set("combatLog.killOnQuit", true);
        server.attack(alex, steve, 2);
        StandinServer.clearOutput();
        server.quit(steve);
        assertTrue(printed("[to Alex] Steve died"), () -> String.join("\n", StandinServer.output()));
    }

    @Test
    void opSetsBorderWhichIsAppliedAgainAtEnable() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        // A size that is not a number only prints the usage.
        server.command(steve, "/setborder abc");
        assertEquals(text("commands.setborder.usage"), last(steve));
        server.command(steve, "/setborder 500");
        World world = Bukkit.getWorld("world");
        assertEquals(500, world.getWorldBorder().getSize());
        assertTrue(plugin.getConfig().getBoolean("borders.enabled"));
        assertEquals(0.5, plugin.getConfig().getDouble("borders.overworld.center.x"));

        // The nether border comes only from the restarted config, while the overworld keeps the
        // 500 set by command, both applied again at enable.
        restartWith("borders.nether.size", 300, "borders.nether.center.x", 10);
        assertEquals(500, Bukkit.getWorld("world").getWorldBorder().getSize());
        assertEquals(300, Bukkit.getWorld("world_nether").getWorldBorder().getSize());
        assertEquals(10, Bukkit.getWorld("world_nether").getWorldBorder().getCenter().getX());
    }

    @Test
    void forbiddenItemsAreRemovedAndRefused() throws Exception {
        // The material is listed in lowercase and still matches EMERALD.
        restartWith("blockedItems.enabled", true, "blockedItems.materials", List.of("emerald"));
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        steve.getInventory().addItem(new ItemStack(Material.EMERALD, 3), new ItemStack(Material.DIRT));
        steve.getEnderChest().addItem(new ItemStack(Material.EMERALD));
        admin.getInventory().addItem(new ItemStack(Material.EMERALD));
        // 200 ticks gives the periodic scan time to run; it empties Steve's inventory and ender
        // chest of emeralds, keeps the dirt and leaves the op's emerald alone.
        server.tick(200);
        assertFalse(steve.getInventory().contains(Material.EMERALD));
        assertFalse(steve.getEnderChest().contains(Material.EMERALD));
        assertTrue(steve.getInventory().contains(Material.DIRT));
        assertTrue(admin.getInventory().contains(Material.EMERALD));

        Item dropped = steve.getWorld().dropItem(steve.getLocation(), new ItemStack(Material.EMERALD));
        // The pickup event is built and fired by hand; the plug-in cancels it and tells the
        // player.
        EntityPickupItemEvent pickup = new EntityPickupItemEvent(steve, dropped);
        Bukkit.getPluginManager().callEvent(pickup);
        assertTrue(pickup.isCancelled());
        assertEquals(text("blockeditems.prevented"), last(steve));
    }

    @Test
    void clearLagRemovesOldTargetDropsOnTimerAndCommand() throws Exception {
        // The timer runs every 30 seconds with a warning at 5, only BONE is targeted, and drops
        // must be at least 1 second old.
        restartWith("clearLag.intervalSeconds", 30, "clearLag.warningSeconds", List.of(5),
                "clearLag.minItemAgeSeconds", 1, "clearLag.targetMaterials", List.of("BONE"));
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        World world = Bukkit.getWorld("world");
        Location at = new Location(world, 5, 64, 5);
        ItemStack named = new ItemStack(Material.BONE);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Relic");
        named.setItemMeta(meta);
        world.dropItem(at, new ItemStack(Material.BONE));
        world.dropItem(at, named);
        world.dropItem(at, new ItemStack(Material.DIAMOND));
        server.command(steve, "/clearlag agora");
        // The drops are brand new, so the immediate run removes none.
        assertEquals(text("commands.clearlag.executed", "removed", "0"), last(steve));
        server.tick(20);
        server.command(steve, "/clearlag now");
        // After 20 ticks, one second, only the plain bone goes; the renamed bone and the diamond
        // remain, leaving 2.
        assertEquals(text("commands.clearlag.executed", "removed", "1"), last(steve));
        assertEquals(2, world.getEntitiesByClass(Item.class).size());

        world.dropItem(at, new ItemStack(Material.BONE));
        // 31 seconds of ticks passes the 30-second interval, so the warning and the cleared notice
        // are sent and the new bone is removed.
        server.tick(31 * 20);
        assertTrue(steve.messages().contains("[ClearLag] Vai limpar os itens dropados em 5s."), steve.messages()::toString);
        assertTrue(steve.messages().contains("[ClearLag] Itens dropados limpos."));
        assertEquals(2, world.getEntitiesByClass(Item.class).size());
    }

    @Test
    void autoPickupChoiceIsStoredUnlessForced() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/ap desligar");
        assertEquals(text("autopickup.disabled"), last(steve));
        // Passing true as the default makes false prove that the off choice was stored.
        assertFalse(dataFile("autopickup.yml").getBoolean(steve.getUniqueId().toString(), true));
        server.command(steve, "/ap");
        assertTrue(steve.messages().contains(text("autopickup.enabled")));
        // Turning auto-pickup back on removes the entry instead of storing true.
        assertNull(dataFile("autopickup.yml").get(steve.getUniqueId().toString()));

        // After a restart with the choice forced for everyone, the player logs in again and his
        // attempt to switch it off is answered with the forced text.
        restartWith("autoPickup.forceEnabledForAll", true);
        steve = loggedIn("Steve");
        server.command(steve, "/entrar senha123");
        server.command(steve, "/ap off");
        assertEquals(text("autopickup.forced"), last(steve));
    }

    @Test
    void blockDropsGoToTheInventoryAndOverflowFalls() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        World world = steve.getWorld();
        // Breaking the grass block puts it straight into the inventory and leaves no item entity.
        server.breakBlock(steve, 0, 63, 0);
        assertTrue(steve.getInventory().contains(Material.GRASS_BLOCK));
        assertTrue(world.getEntitiesByClass(Item.class).isEmpty());

        // Slots 0 to 35 filled with full stacks of stone leave no room, so the next block's drop
        // falls as the one item entity counted below.
        for (int i = 0; i < 36; i++) steve.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        server.breakBlock(steve, 1, 63, 0);
        assertEquals(1, world.getEntitiesByClass(Item.class).size());
        assertEquals("Seu inventario encheu. O resto caiu no chao.", last(steve));
    }
}
