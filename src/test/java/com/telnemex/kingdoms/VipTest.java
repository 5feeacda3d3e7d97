/*
 * Covers VIP grants and their expiry, redeemable keys and kits. Console commands grant, schedule
 * or clear VIPs and generate keys; players redeem keys with /chave and claim kits with /kitvip and
 * /kit. Assertions read the VIP manager, the config and keys.yml directly. Kits are dropped in the
 * world, so pickUp moves the dropped items into the inventory before count sums them.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.kingdoms.managers.VipKitItem;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class VipTest extends PluginTestBase {

    /**
     * Ops the logged-in player, as the kit admin subcommands require.
     */
    private StandinPlayer admin() throws Exception {
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        return admin;
    }

    /** The player walks over every item lying in his world and picks it up. */
    private static void pickUp(StandinPlayer player) {
        // Each dropped item stack is copied into the inventory and its entity removed; whatever
        // addItem cannot fit is ignored.
        for (Item item : player.getWorld().getEntitiesByClass(Item.class)) {
            player.getInventory().addItem(item.getItemStack());
            item.remove();
        }
    }

    private static int count(StandinPlayer player, Material material) {
        int n = 0;
        // Empty slots come back as null and are skipped; amounts are summed, so two swords in
        // separate slots count as 2.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) n += stack.getAmount();
        }
        return n;
    }

    private String vipKey(StandinPlayer player) {
        return plugin.getVipManager().getVipKey(player.getUniqueId());
    }

    /** The admin saves a diamond sword as the essencia VIP kit. */
    private void swordKit(StandinPlayer admin) {
        // Only slot 0 holds the sword when the kit is saved; clearing afterwards leaves the saved
        // kit as the only source of swords in these tests.
        admin.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        server.command(admin, "/kit admin salvarvip essencia");
        admin.getInventory().clear();
    }

    @Test
    void setVipGivesOnlineAndNeverJoinedPlayers() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // An unknown type such as "xyz" grants nothing.
        server.console("setvip Steve xyz");
        assertEquals("", vipKey(steve));
        server.console("setvip Steve essencia");
        // The notice shows the type capitalized, "Essencia".
        assertEquals(text("commands.setvip.notice", "type", "Essencia"), last(steve));
        assertEquals("essencia", vipKey(steve));
        // Novato has never joined; the grant is kept and is present when he first joins.
        server.console("setvip Novato soberano");
        StandinPlayer novato = server.join("Novato");
        assertEquals("soberano", vipKey(novato));
        // "none" removes the VIP again.
        server.console("setvip Steve none");
        assertEquals("", vipKey(steve));
    }

    @Test
    void scheduledExpiryClearsVipAndKitAtNextJoin() throws Exception {
        // The kit is set directly on the manager: one diamond sword.
        plugin.getVipManager().setVipKit("essencia", List.of(new VipKitItem("minecraft:diamond_sword", 1, Map.of(), 0,
                "", "", List.of(), -1, false, false, true)));
        StandinPlayer steve = loggedIn("Steve");
        server.console("setvip Steve essencia");
        server.command(steve, "/kitvip");
        pickUp(steve);
        assertEquals(1, count(steve, Material.DIAMOND_SWORD));
        // expirarvip does not remove the VIP at once; it is still present until the player next
        // joins.
        server.console("expirarvip Steve essencia");
        assertEquals("essencia", vipKey(steve));
        server.quit(steve);
        steve = server.join("Steve");
        // After rejoining and logging in with /entrar, both the VIP and the kit's sword are gone
        // from the player.
        server.command(steve, "/entrar senha123");
        assertEquals("", vipKey(steve));
        assertEquals(0, count(steve, Material.DIAMOND_SWORD));
    }

    @Test
    void timedVipExpiresOnTheMinuteCheck() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // The expiry is set 50 ms ahead and the sleep of 100 ms puts it in the past; 1200 ticks,
        // one minute at 20 ticks a second, reaches the periodic check.
        plugin.getVipManager().setVipWithExpiry(steve.getUniqueId(), "essencia", System.currentTimeMillis() + 50);
        Thread.sleep(100);
        server.tick(1200);
        assertEquals(text("vip.expired"), last(steve));
        assertEquals("", vipKey(steve));
    }

    @Test
    void generatedKeyIsSavedToKeysYml() throws Exception {
        // "3x" is refused as a validity; console replies appear in the captured output prefixed
        // with "[console] ".
        server.console("gerarchave soberano 3x");
        assertTrue(StandinServer.output().contains("[console] " + text("commands.gerarchave.invalid_validity")));
        // A valid validity stores the key in keys.yml; the first code under "keys" is read back.
        server.console("gerarchave soberano 30d");
        YamlConfiguration keys = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "keys.yml"));
        String code = keys.getConfigurationSection("keys").getKeys(false).iterator().next();
        assertEquals("soberano", keys.getString("keys." + code + ".vipType"));
        assertTrue(StandinServer.output().contains("[console] " + text("commands.gerarchave.use", "code", code)));
    }

    @Test
    void keyIsRedeemedOnce() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.console("gerarchave soberano infinito");
        YamlConfiguration keys = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "keys.yml"));
        String code = keys.getConfigurationSection("keys").getKeys(false).iterator().next();
        // The code is typed split after four characters with a space and the rest lowercase, and
        // it still redeems.
        server.command(steve, "/chave " + code.substring(0, 4) + " " + code.substring(4).toLowerCase());
        assertEquals("Chave ativada! VIP Soberano aplicado (infinito).", last(steve));
        assertEquals("soberano", vipKey(steve));
        // The same code cannot be redeemed a second time.
        server.command(steve, "/chave " + code);
        assertEquals("Chave invalida ou expirada.", last(steve));
    }

    @Test
    void vipKitIsClaimedOncePerVip() throws Exception {
        StandinPlayer admin = admin();
        swordKit(admin);
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/kitvip");
        assertEquals(text("commands.kitvip.vip_only"), last(steve));
        server.console("setvip Steve essencia");
        server.command(steve, "/kitvip");
        assertEquals(text("commands.kitvip.delivered", "type", "Essencia"), last(steve));
        pickUp(steve);
        assertEquals(1, count(steve, Material.DIAMOND_SWORD));
        // A second claim for the same VIP is refused, and naming a type is reserved for admins.
        server.command(steve, "/kitvip");
        assertEquals(text("commands.kitvip.already_used"), last(steve));
        server.command(steve, "/kitvip soberano");
        assertEquals(text("commands.kitvip.admin_only_type"), last(steve));
    }

    @Test
    void kitClaimIsReset() throws Exception {
        StandinPlayer admin = admin();
        swordKit(admin);
        StandinPlayer steve = loggedIn("Steve");
        server.console("setvip Steve essencia");
        server.command(steve, "/kitvip");
        // After the reset a second claim succeeds, so two swords end up in the inventory.
        server.console("resetkitvip Steve");
        assertTrue(plugin.getVipManager().canClaimKit(steve.getUniqueId()));
        server.command(steve, "/kitvip");
        pickUp(steve);
        assertEquals(2, count(steve, Material.DIAMOND_SWORD));
    }

    @Test
    void adminSavesStarterAndVipKitsFromInventory() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // A non-op's save writes nothing to the config.
        server.command(steve, "/kit admin salvarnovato");
        assertNull(plugin.getConfig().get("kit.novato.items.0"));
        StandinPlayer admin = admin();
        admin.getInventory().setItem(0, new ItemStack(Material.BREAD, 10));
        admin.getInventory().setItem(1, new ItemStack(Material.WOODEN_AXE));
        server.command(admin, "/kit admin salvarnovato");
        // Each filled slot is saved, in slot order, as a map of material name and amount.
        assertEquals(List.of(Map.of("material", "BREAD", "amount", 10), Map.of("material", "WOODEN_AXE", "amount", 1)),
                plugin.getConfig().getMapList("kit.novato.items"));
        // Saving under "vip2" fills the soberano kit, which then holds the admin's two items.
        server.command(admin, "/kit admin salvarvip vip2");
        assertEquals(2, plugin.getVipManager().findVip("soberano").getKitItems().size());
        server.command(admin, "/kit admin limparvip soberano");
        assertTrue(plugin.getVipManager().findVip("soberano").getKitItems().isEmpty());
        server.command(admin, "/kit admin limparnovato");
        assertTrue(plugin.getConfig().getMapList("kit.novato.items").isEmpty());
    }

    @Test
    void starterKitIsDroppedOnce() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/kit");
        assertEquals(text("commands.kit.delivered"), last(steve));
        server.command(steve, "/kit");
        assertEquals(text("commands.kit.already_used"), last(steve));
        pickUp(steve);
        // Counted after the refused second /kit, so the 16 bread and the pickaxe come from a
        // single delivery.
        assertEquals(16, count(steve, Material.BREAD));
        assertEquals(1, count(steve, Material.WOODEN_PICKAXE));
    }
}
