/*
 * Tests the economy. It covers balances, payments between players, staff money commands, the /loja
 * menu and its subcommands, chest shops made from a sign on a chest, and the auction. Players act
 * through clicks on inventory slots, block interactions and commands. Results are read as balances
 * from the economy manager, item counts summed over the inventory, and last chat lines compared
 * with translated texts. Auction tests first allow the command and grant its permission, and the
 * expiry test edits auction.yml while the server is stopped.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ShopTest extends PluginTestBase {

    private double money(StandinPlayer player) {
        return plugin.getEconomyManager().getBalance(player.getUniqueId());
    }

    /**
     * Sums the amounts of every matching stack across all slots; empty slots come back as null and
     * are skipped.
     */
    private static int count(StandinPlayer player, Material material) {
        int n = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) n += stack.getAmount();
        }
        return n;
    }

    /** The owner fills a chest at 0 64 2 with 10 diamonds and writes a shop sign (10 coins for 2) on it. */
    private void chestShop(StandinPlayer owner) {
        owner.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 10));
        // The chest is placed at 0 64 2 and opened, and the two clicks move the diamonds into it.
        server.placeBlock(owner, 0, 64, 2, Material.CHEST);
        server.rightClickBlock(owner, 0, 64, 2);
        server.click(owner, 27);
        server.click(owner, 0);
        owner.closeInventory();
        // The sign goes one block above the chest, at 0 65 2, which is the block buyers
        // right-click later.
        server.writeSign(owner, 0, 65, 2, "[Loja]", "10", "2");
    }

    /** Stands at the spawn, looking south (+z) at the shop sign. */
    private void faceSign(StandinPlayer player) {
        server.move(player, new Location(player.getWorld(), 0.5, 64, 0.5));
    }

    private void allowAuction(StandinPlayer... players) {
        // The auction must be both listed as an extra allowed command and granted as a permission
        // before players can use it.
        plugin.getConfig().set("access.extraAllowedCommands", List.of("auction"));
        for (StandinPlayer p : players) server.grant(p, "kingdoms.auction");
    }

    @Test
    void balanceIsShown() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        plugin.getEconomyManager().addBalance(steve.getUniqueId(), 1234.5);
        server.command(steve, "/saldo");
        // 1234.5 is shown with a thousands comma, as "1,234.5".
        assertEquals(text("commands.saldo.balance", "amount", "1,234.5"), last(steve));
    }

    @Test
    void pixMovesMoneyBetweenPlayers() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        server.console("dinheiro adicionar Steve 100");
        // With 100 coins, 500 is refused, paying oneself is refused, and NaN counts as not
        // positive.
        server.command(steve, "/enviarpix Alex 500");
        assertEquals(text("commands.pix.insufficient_balance"), last(steve));
        server.command(steve, "/enviarpix Steve 5");
        assertEquals(text("commands.pix.self"), last(steve));
        server.command(steve, "/enviarpix Alex NaN");
        assertEquals(text("commands.pix.value_positive"), last(steve));
        // The /pay alias accepts a decimal comma: 30,5 is 30.5, leaving 100 - 30.5 = 69.5 with
        // Steve.
        server.command(steve, "/pay Alex 30,5");
        assertEquals(text("commands.pix.received", "amount", "30.5", "player", "Steve"), last(alex));
        assertEquals(69.5, money(steve));
        assertEquals(30.5, money(alex));
    }

    @Test
    void staffAddsAndRemovesMoney() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.console("dinheiro adicionar Steve 50");
        assertEquals(text("commands.dinheiro.received", "amount", "50"), last(steve));
        // Taking 80 from a balance of 50 fails and the message goes to the console output; taking
        // 20 then leaves 30.
        server.console("dinheiro remover Steve 80");
        assertTrue(StandinServer.output().contains("[console] " + text("commands.dinheiro.insufficient_target_balance")));
        server.console("dinheiro remover Steve 20");
        assertEquals(text("commands.dinheiro.taken", "amount", "20"), last(steve));
        assertEquals(30.0, money(steve));
    }

    @Test
    void shopMenuBuysAndSellsByClickingSlots() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.console("dinheiro adicionar Steve 100");
        server.command(steve, "/loja");
        // Category slot 10, item slot 0, then slot 20 buys 16 stone for 16 coins (100 to 84); slot
        // 24 sells them all back for 2 coins (84 to 86).
        server.click(steve, 10);
        server.click(steve, 0);
        server.click(steve, 20);
        assertEquals(16, count(steve, Material.STONE));
        assertEquals(84.0, money(steve));
        server.click(steve, 24);
        assertEquals(0, count(steve, Material.STONE));
        assertEquals(86.0, money(steve));
        assertEquals(text("shop.sell_success", "quantity", "1", "item", "Pedra", "total", "2", "currency", "moedas"), last(steve));
    }

    @Test
    void shopCommandBuysAndSellsAll() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.console("dinheiro adicionar Steve 500");
        // Two diamonds cost more than 500 but one does not; after buying one and selling it, 500 -
        // buy + sell = 200, so the round trip costs 300.
        server.command(steve, "/loja comprar diamante 2");
        assertEquals("Saldo insuficiente.", last(steve));
        server.command(steve, "/loja comprar diamante 1");
        assertEquals(1, count(steve, Material.DIAMOND));
        server.command(steve, "/loja vender diamante tudo");
        assertEquals(0, count(steve, Material.DIAMOND));
        assertEquals(200.0, money(steve));
        // 65 is refused as a quantity.
        server.command(steve, "/loja comprar pedra 65");
        assertEquals(text("commands.loja.invalid_quantity"), last(steve));
    }

    @Test
    void vipProductShowsTheBuyLink() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        plugin.getConfig().set("shop.vipDiscordBuyLink", "https://discord.example/loja");
        server.command(steve, "/loja");
        // Slot 22 then slot 0 opens the VIP product, which answers with the configured buy link
        // instead of selling.
        server.click(steve, 22);
        server.click(steve, 0);
        assertEquals(text("shop.vip_buy_discord", "link", "https://discord.example/loja"), last(steve));
    }

    @Test
    void adminChangesPricesInShopYml() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/shopadmin");
        // The help ends with several lines, the fourth from last starting with "/shopadmin list".
        assertTrue(steve.messages().get(steve.messages().size() - 4).startsWith("/shopadmin list"), steve.messages()::toString);
        server.command(steve, "/shopadmin setbuy stone 20");
        // Changing the buy price leaves the sell price of 2 as it was.
        assertEquals(text("commands.shop_admin.updated", "item", "stone", "buy", "20", "sell", "2"), last(steve));
        server.command(steve, "/shopadmin reload");
        File shop = new File(plugin.getDataFolder(), "shop.yml");
        // The new price is written to shop.yml under the stone entry of the blocos category.
        assertEquals(20.0, YamlConfiguration.loadConfiguration(shop).getDouble("shop.blocos.stone.buy"));
        server.console("dinheiro adicionar Steve 20");
        // With no quantity, one stone now costs exactly 20, taking the balance from 20 to 0.
        server.command(steve, "/loja comprar pedra");
        assertEquals(0.0, money(steve));

        // A new item with only a material is added to the file by hand and loaded by reload; its
        // price set by command must survive a further reload.
        YamlConfiguration edited = YamlConfiguration.loadConfiguration(shop);
        edited.set("shop.drops.Bone.material", "BONE");
        edited.save(shop);
        server.command(steve, "/shopadmin reload");
        server.command(steve, "/shopadmin setbuy bone 70");
        server.command(steve, "/shopadmin reload");
        assertEquals(70.0, plugin.getShopManager().findItem("bone").getBuyPrice());
    }

    @Test
    void chestShopSellsToOtherPlayers() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        chestShop(steve);
        assertEquals(text("chestshop.create.success", "amount", "2", "item", "diamond", "price", "10", "currency", "moedas"), last(steve));
        server.console("dinheiro adicionar Alex 25");
        // With 25 coins the first two clicks buy 2 diamonds each at 10 (25 to 5) and the third
        // fails, so Alex holds 4 and Steve has earned 20.
        server.rightClickBlock(alex, 0, 65, 2);
        server.rightClickBlock(alex, 0, 65, 2);
        server.rightClickBlock(alex, 0, 65, 2);
        assertEquals(text("chestshop.insufficient_balance"), last(alex));
        assertEquals(4, count(alex, Material.DIAMOND));
        assertEquals(20.0, money(steve));
        assertEquals(text("chestshop.sold", "player", "Alex", "amount", "2", "item", "diamond", "price", "10", "currency", "moedas"), last(steve));
        // The shop's chest cannot be broken by another player.
        assertFalse(server.breakBlock(alex, 0, 64, 2));
    }

    @Test
    void onlyTheOwnerRemovesAChestShop() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        chestShop(steve);
        // Standing at the spawn points the player at the sign, so the removal command targets this
        // shop.
        faceSign(alex);
        server.command(alex, "/playerloja remover");
        assertEquals(text("chestshop.not_owner"), last(alex));
        faceSign(steve);
        server.command(steve, "/loja remover");
        assertEquals(text("chestshop.remove.success"), last(steve));
        server.console("dinheiro adicionar Alex 25");
        // Once removed, clicking the sign charges nothing.
        server.rightClickBlock(alex, 0, 65, 2);
        assertEquals(25.0, money(alex));
    }

    @Test
    void ownerMutesChestShopNotices() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        chestShop(steve);
        // After muting, a sale does not message Steve, so his last line is still the confirmation.
        server.command(steve, "/desativar logshop");
        assertEquals(text("commands.desativar.logshop_disabled"), last(steve));
        server.console("dinheiro adicionar Alex 25");
        server.rightClickBlock(alex, 0, 65, 2);
        assertEquals(2, count(alex, Material.DIAMOND));
        assertEquals(text("commands.desativar.logshop_disabled"), last(steve));
    }

    @Test
    void auctionSellsListsBuysAndRemoves() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        allowAuction(steve, alex);
        // An empty hand and then a blocked item are refused; then 3 diamonds are listed at 30 and
        // 1 at 20.
        server.command(steve, "/auction sell 30");
        assertEquals(text("auction.empty_hand"), last(steve));
        steve.getInventory().setItem(0, new ItemStack(Material.BEDROCK));
        server.command(steve, "/auction sell 30");
        assertEquals(text("auction.blocked_item"), last(steve));
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        server.command(steve, "/auction sell 30");
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 1));
        server.command(steve, "/auction sell 20");
        server.command(alex, "/auction list");
        // Alex's last line reports diamond with count 2 and price 20.00.
        assertEquals(text("auction.list_item", "item", "diamond", "count", "2", "price", "20.00"), last(alex));
        server.command(alex, "/auction buy diamond");
        assertEquals(text("auction.insufficient_balance"), last(alex));
        server.console("dinheiro adicionar Alex 25");
        // With 25 coins only the 20-coin listing of one diamond is affordable, so Alex gets one
        // diamond and Steve earns 20.
        server.command(alex, "/auction buy diamond");
        assertEquals(1, count(alex, Material.DIAMOND));
        // Removing the remaining listing returns its 3 diamonds and leaves no listings.
        server.command(steve, "/auction remove diamond");
        assertEquals(3, count(steve, Material.DIAMOND));
        assertEquals(20.0, money(steve));
        assertTrue(plugin.getAuctionManager().getListings().isEmpty());
    }

    @Test
    void auctionEarningsAreClaimedAtJoin() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        allowAuction(steve, alex);
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        server.command(steve, "/auction sell 30");
        // Steve is offline when the sale happens, so the 30 coins are held until he joins.
        server.quit(steve);
        server.console("dinheiro adicionar Alex 30");
        server.command(alex, "/auction buy diamond");
        steve = server.join("Steve");
        // Ten ticks after joining, the held earnings are paid and announced.
        server.tick(10);
        assertEquals(text("auction.claimed", "amount", "30.00"), last(steve));
        assertEquals(30.0, money(steve));
    }

    @Test
    void expiredListingGoesBackToTheSeller() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        allowAuction(steve);
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        server.command(steve, "/auction sell 30");
        server.stop();
        File file = new File(plugin.getDataFolder(), "auction.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        // Listing 1 is the only one; its creation time is moved 49 × 3,600,000 ms (49 hours) back
        // while the server is stopped, old enough to count as expired after the restart.
        data.set("listings.1.createdAt", System.currentTimeMillis() - 49 * 3_600_000L);
        data.save(file);
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();

        steve = server.join("Steve");
        server.tick(10);
        // On join the expired listing's 3 diamonds go back to the seller.
        assertEquals(text("auction.expired_returned", "item", "diamond"), last(steve));
        assertEquals(3, count(steve, Material.DIAMOND));
    }
}
