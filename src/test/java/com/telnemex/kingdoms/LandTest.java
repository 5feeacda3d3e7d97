/*
 * Covers land and world rules on the test server. These include player claims marked with a
 * shovel, admin protection areas marked with an axe and named in chat, and portal and dimension
 * limits read at startup. They also include the mob capture stick, /back after death, and the
 * VIP-only ender chest and anvil. Claims and areas are checked through block breaks, placements
 * and mob spawns that the server reports as allowed or refused, and through the chat lines players
 * receive.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.kingdoms.managers.ProtectionAreaManager.ProtectionFlag;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class LandTest extends PluginTestBase {

    /**
     * Operator status is set on the offline player before login, so the player joins as an
     * operator.
     */
    private StandinPlayer admin() throws Exception {
        server.offline("Admin").setOp(true);
        return loggedIn("Admin");
    }

    /** Steve (made VIP) marks 10,10 to 20,20 with the claim shovel and registers it. */
    private StandinPlayer claimer() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.console("setvip Steve essencia");
        server.command(steve, "/terreno");
        // Breaking a block with the shovel sets corner 1 and right-clicking sets corner 2, both at
        // ground height 63.
        server.breakBlock(steve, 10, 63, 10);
        server.rightClickBlock(steve, 20, 63, 20);
        server.command(steve, "/terreno criar");
        return steve;
    }

    /** The admin marks 0,60,0 to 20,80,20 with the area axe and names it in chat. */
    private void area(StandinPlayer admin, String name) {
        server.command(admin, "/protecao");
        server.breakBlock(admin, 0, 60, 0);
        server.rightClickBlock(admin, 20, 80, 20);
        server.chat(admin, name);
        server.tick(1);
    }

    /**
     * True while the ground block at height 63 is still grass, which shows that marking a corner
     * did not break it.
     */
    private boolean grass(int x, int z) {
        return server.getWorld("world").getBlockAt(x, 63, z).getType() == Material.GRASS_BLOCK;
    }

    /**
     * Saves the whole in-memory config, including values set just before without saving, then
     * starts a new server and plugin instance from the same run directory so startup-only settings
     * take effect.
     */
    private void restartWith(String path, Object value) throws Exception {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
    }

    @Test
    void claimToolNeedsVipHasCooldownAndMarksCorners() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/terreno");
        assertEquals(text("commands.terreno.vip_only"), last(steve));
        server.console("setvip Steve essencia");
        server.command(steve, "/claim");
        assertEquals(text("commands.terreno.tool_received"), last(steve));
        assertTrue(steve.getInventory().contains(Material.GOLDEN_SHOVEL));
        server.command(steve, "/terreno");
        // A second request inside the tool cooldown is refused and shows the time left.
        assertEquals(text("commands.terreno.wait_tool", "time", "1min"), last(steve));
        server.breakBlock(steve, 10, 63, 12);
        assertEquals(text("terrain.position_set", "position", "1", "x", "10", "y", "63", "z", "12"), last(steve));
        // The shovel's break marked the corner but left the grass in place.
        assertTrue(grass(10, 12));
    }

    @Test
    void claimIsRegisteredSharedAndDeleted() throws Exception {
        StandinPlayer steve = claimer();
        // Corners 10,10 and 20,20 are both included, so the claim spans 11 by 11 = 121 blocks.
        assertEquals(text("terrain.created", "size", "121"), last(steve));
        StandinPlayer alex = loggedIn("Alex");
        server.command(steve, "/terreno permitir Alex");
        assertEquals(text("terrain.trusted", "player", "Alex"), last(steve));
        // The trusted player is told the owner's name.
        assertTrue(last(alex).contains("Steve"));
        server.command(steve, "/terreno listar");
        assertTrue(last(steve).contains("Alex"), last(steve));
        server.command(alex, "/terreno deletar Steve");
        assertEquals(text("commands.terreno.delete_others_no_permission"), last(alex));

        server.breakBlock(steve, 10, 63, 10);
        server.rightClickBlock(steve, 300, 63, 300);
        server.command(steve, "/terreno criar");
        // From 10 to 300 inclusive is 291 blocks per side, and 291 × 291 = 84681, above the limit
        // of 16384.
        assertEquals(text("terrain.too_big", "size", "84681", "max", "16384"), last(steve));
        // The refused second claim leaves the first one in place for deletion.
        server.command(steve, "/terreno deletar");
        assertEquals(text("terrain.deleted", "owner", "Steve"), last(steve));
        server.command(steve, "/terreno listar");
        assertEquals(text("terrain.no_claim"), last(steve));
    }

    @Test
    void claimKeepsOutPlayersTheOwnerDidNotTrust() throws Exception {
        StandinPlayer steve = claimer();
        StandinPlayer alex = loggedIn("Alex");
        assertFalse(server.breakBlock(alex, 15, 63, 15));
        assertEquals(text("terrain.protected"), last(alex));
        assertFalse(server.placeBlock(alex, 15, 64, 15, Material.STONE));
        // A block at 30,30 lies outside the claim, so the break goes through.
        assertTrue(server.breakBlock(alex, 30, 63, 30));

        server.command(steve, "/terreno permitir Alex");
        assertTrue(server.breakBlock(alex, 15, 63, 15));
        // An operator can break inside the claim without being trusted.
        assertTrue(server.breakBlock(admin(), 16, 63, 16));
    }

    @Test
    void adminDefinesAreaSettingsFromTheCommand() throws Exception {
        StandinPlayer alex = loggedIn("Alex");
        server.command(alex, "/protecao");
        assertEquals(text("general.command_unavailable"), last(alex));
        StandinPlayer admin = admin();
        area(admin, "arena");

        server.command(admin, "/protecao flag arena voar on");
        // The invalid-flag reply starts with its message and then lists the valid flags, so only
        // the trimmed start is compared.
        assertTrue(last(admin).startsWith(text("commands.protecao.invalid_flag", "flags", "").trim()), last(admin));
        server.command(admin, "/protecao flag arena break off");
        assertEquals(text("commands.protecao.updated", "name", "arena"), last(admin));
        assertFalse(plugin.getProtectionAreaManager().getArea("arena").isFlagEnabled(ProtectionFlag.BREAK));
        server.command(admin, "/protecao permitir arena Ninguem");
        // A name that matches no known player is refused.
        assertEquals(text("commands.protecao.player_not_found", "player", "Ninguem"), last(admin));
        server.command(admin, "/protecao permitir arena Alex");
        server.command(admin, "/protecao info arena");
        assertTrue(admin.messages().contains(text("commands.protecao.info_allowed", "players", "Alex")), admin.messages()::toString);
        server.command(admin, "/protecao deletar arena");
        server.command(admin, "/protecao listar");
        assertEquals(text("commands.protecao.none"), last(admin));
    }

    @Test
    void axeCornersAndChatNameCreateTheArea() throws Exception {
        StandinPlayer alex = loggedIn("Alex");
        StandinPlayer admin = admin();
        area(admin, "arena");
        assertTrue(plugin.getProtectionAreaManager().exists("arena"));
        // The name typed in chat reaches no other player.
        assertFalse(alex.messages().stream().anyMatch(m -> m.contains("arena")), alex.messages()::toString);

        server.command(admin, "/protecao redefinir arena");
        // Puts the item from slot 1 in the main hand before the new corners are marked.
        admin.getInventory().setItemInMainHand(admin.getInventory().getItem(1));
        server.breakBlock(admin, 0, 60, 0);
        server.rightClickBlock(admin, 40, 80, 40);
        // Corners 0,60,0 and 40,80,40 now make 30,70,30 part of the area, a point outside the
        // first box that ended at 20.
        assertTrue(plugin.getProtectionAreaManager().getArea("arena").contains(new Location(admin.getWorld(), 30, 70, 30)));
    }

    @Test
    void areaNamedWithADotIsRefusedSoNoneIsLostOnReload() throws Exception {
        StandinPlayer admin = admin();
        // A name with a dot is not kept, since Bukkit configuration paths split on '.'. The admin
        // then answers again in chat with a plain name.
        area(admin, "spawn.1");
        server.chat(admin, "spawn1");
        server.tick(1);
        server.command(admin, "/protecao recarregar");
        // After the reload, only the plain name is found.
        assertEquals(List.of("spawn1"), plugin.getProtectionAreaManager().getAreaNames());
    }

    @Test
    void areaRulesStopOutsidersAndMonsters() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer alex = loggedIn("Alex");
        area(admin, "arena");
        assertFalse(server.breakBlock(alex, 5, 63, 5));
        assertTrue(last(alex).contains("arena"), last(alex));
        // Empties the admin's hand so this break is made without the area axe.
        admin.getInventory().setItemInMainHand(null);
        assertTrue(server.breakBlock(admin, 6, 63, 6));
        // Monsters may still spawn until the monsters flag is switched on.
        assertNotNull(server.spawnMob(new Location(alex.getWorld(), 5, 64, 5), EntityType.ZOMBIE));

        server.command(admin, "/protecao flag arena monsters on");
        assertNull(server.spawnMob(new Location(alex.getWorld(), 5, 64, 5), EntityType.ZOMBIE));
        assertNotNull(server.spawnMob(new Location(alex.getWorld(), 5, 64, 5), EntityType.COW));
        server.command(admin, "/protecao permitir arena Alex");
        // Once trusted, the outsider may build inside the area.
        assertTrue(server.placeBlock(alex, 5, 64, 5, Material.STONE));
    }

    @Test
    void areaZoneSwapsInventoryGivesKitAndBlocksCommands() throws Exception {
        StandinPlayer admin = admin();
        StandinPlayer alex = loggedIn("Alex");
        area(admin, "arena");
        server.command(admin, "/protecao mensagem arena Bem-vindo a arena");
        server.command(admin, "/protecao inventario arena on");
        server.command(admin, "/protecao kit arena comando kitarena");
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        server.command(admin, "/protecao kit arena salvar");
        server.command(admin, "/protecao comandos arena on");
        alex.getInventory().addItem(new ItemStack(Material.BREAD));

        // Moving out first makes the next move a step from outside into the area.
        server.move(alex, new Location(alex.getWorld(), 30, 64, 30));
        server.move(alex, new Location(alex.getWorld(), 5, 64, 5));
        // Entering shows the area message on the action bar and takes the carried bread out of the
        // inventory.
        assertTrue(alex.events().contains("[actionbar Alex] Bem-vindo a arena"), alex.events()::toString);
        assertFalse(alex.getInventory().contains(Material.BREAD));
        // The kit command set for the area hands out the stack saved from the admin's hand.
        server.command(alex, "/kitarena");
        assertTrue(alex.getInventory().contains(Material.DIAMOND_SWORD));
        server.command(alex, "/spawn");
        // The blocked-command reply is compared as a literal string.
        assertEquals("Comando bloqueado dentro desta area.", last(alex));

        server.move(alex, new Location(alex.getWorld(), 30, 64, 30));
        // Leaving brings the bread back and takes the kit sword away.
        assertTrue(alex.getInventory().contains(Material.BREAD));
        assertFalse(alex.getInventory().contains(Material.DIAMOND_SWORD));
    }

    @Test
    void closedNetherRefusesPortalTravel() throws Exception {
        restartWith("portalControl.blockNetherAccess", true);
        StandinPlayer steve = loggedIn("Steve");
        PlayerPortalEvent toNether = new PlayerPortalEvent(steve, steve.getLocation(),
                new Location(server.getWorld("world_nether"), 0, 64, 0), PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
        server.getPluginManager().callEvent(toNether);
        assertTrue(toNether.isCancelled());
        // The nether portal trip is cancelled with a message, while a direct teleport to the end
        // still succeeds.
        assertEquals(text("endportal.nether_blocked"), last(steve));
        assertTrue(steve.teleport(new Location(server.getWorld("world_the_end"), 0, 64, 0)));
    }

    @Test
    void protectedEndAndBlockedPortalsRefuseCreation() throws Exception {
        plugin.getConfig().set("endControl.protectedMode", true);
        // restartWith saves both this end setting and the portal setting before the restart.
        restartWith("portalControl.blockNetherPortal", true);
        StandinPlayer steve = loggedIn("Steve");
        server.placeBlock(steve, 2, 64, 2, Material.END_PORTAL_FRAME);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.ENDER_EYE));
        // In protected end mode, an eye of ender used on a frame is refused.
        assertFalse(server.rightClickBlock(steve, 2, 64, 2));
        assertEquals(text("endportal.end_blocked"), last(steve));

        PortalCreateEvent lit = new PortalCreateEvent(steve, PortalCreateEvent.CreateReason.FIRE);
        server.getPluginManager().callEvent(lit);
        assertTrue(lit.isCancelled());
        // A platform creation with no entity is not cancelled by the portal block.
        PortalCreateEvent platform = new PortalCreateEvent(null, PortalCreateEvent.CreateReason.END_PLATFORM);
        server.getPluginManager().callEvent(platform);
        assertFalse(platform.isCancelled());
    }

    @Test
    void captureStickTurnsAllowedMobIntoEgg() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/graveto");
        assertEquals(text("commands.graveto.received"), last(steve));
        server.command(steve, "/mobstick");
        // The stick is handed out once, then a cooldown refuses a second one.
        assertEquals(text("commands.graveto.cooldown", "time", "45s"), last(steve));
        Entity cow = server.spawnMob(new Location(steve.getWorld(), 2, 64, 2), EntityType.COW);
        Entity zombie = server.spawnMob(new Location(steve.getWorld(), 3, 64, 3), EntityType.ZOMBIE);
        // Without sneaking, using the stick on the cow leaves it alive.
        server.interactEntity(steve, cow);
        assertTrue(cow.isValid());

        steve.setSneaking(true);
        server.interactEntity(steve, zombie);
        assertEquals(text("graveto.not_allowed"), last(steve));
        server.interactEntity(steve, cow);
        // Sneaking on an allowed mob removes it, gives its spawn egg and uses up the stick.
        assertFalse(cow.isValid());
        assertTrue(steve.getInventory().contains(Material.COW_SPAWN_EGG));
        assertFalse(steve.getInventory().contains(Material.STICK));
    }

    @Test
    void backReturnsToTheDeathPointUnlessItsDimensionIsOff() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/back");
        assertEquals(text("commands.back.no_location"), last(steve));
        server.move(steve, new Location(steve.getWorld(), 40, 64, 40));
        server.death(steve);
        server.command(steve, "/back");
        // /back goes to the death point at x 40.
        assertEquals(40, steve.getLocation().getBlockX());
        assertEquals(text("commands.back.teleported"), last(steve));

        server.move(steve, new Location(server.getWorld("world_nether"), 8, 64, 8));
        server.death(steve);
        // The nether setting is turned off after the nether death and before /back reads it.
        plugin.getConfig().set("back.dimensions.nether", false);
        server.command(steve, "/back");
        assertEquals(text("commands.back.dimension_disabled", "dimension", "Nether"), last(steve));
        // The player stays in the overworld, where the previous /back left them.
        assertEquals("world", steve.getWorld().getName());
    }

    @Test
    void enderChestAndAnvilOpenForVipsOnly() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/bau");
        assertEquals(text("commands.bau.vip_or_owner_only"), last(steve));
        server.command(steve, "/bigorna");
        assertEquals(text("commands.bigorna.vip_or_owner_only"), last(steve));
        server.console("setvip Steve essencia");
        server.command(steve, "/enderchest");
        // /enderchest opens the player's own ender chest as the top inventory.
        assertEquals(steve.getEnderChest(), steve.getOpenInventory().getTopInventory());
        server.command(steve, "/anvil");
        // /anvil opens a view titled "Repair & Name".
        assertEquals("Repair & Name", steve.getOpenInventory().getTitle());
    }
}
