/*
 * Handles the shop command for players. With no arguments it opens a shop interface. Its
 * subcommands remove a targeted chest shop, list item labels, or buy and sell items found by fuzzy
 * name through ShopManager. Buy and sell read the trailing argument as a quantity or, for selling
 * only, as "tudo"/"all", meaning the player's whole stock of the item. English "buy" and "sell"
 * are normalized to the Portuguese names so a single path handles both languages, and messages
 * swap "/loja" and "/shop" for the alias the player typed.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.listeners.ShopMenu;
import com.telnemex.kingdoms.managers.ChestShopManager;
import com.telnemex.kingdoms.managers.ShopManager;
import com.telnemex.kingdoms.shop.ShopItem;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShopCommand implements CommandExecutor {

    /**
     * Groups thousands and keeps at most two decimals; with English-style symbols, 1234.5 prints
     * as "1,234.5" and 10.0 as "10".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("#,##0.##");
    private final Main plugin;
    private final ShopMenu shopMenu;
    private final ShopManager shopManager;
    private final ChestShopManager chestShopManager;

    public ShopCommand(Main plugin, ShopMenu shopMenu, ShopManager shopManager, ChestShopManager chestShopManager) {
        this.plugin = plugin;
        this.shopMenu = shopMenu;
        this.shopManager = shopManager;
        this.chestShopManager = chestShopManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        String usedAlias = "/" + label.toLowerCase(Locale.ROOT);

        if (args.length == 0) {
            // Bedrock is checked first here. Then comes the mod screen, unless the mod client
            // prefers the chest menu, and finally the chest menu for everyone else.
            if (plugin.getBedrockFormsManager() != null
                    && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                plugin.getBedrockFormsManager().openShopForm(player);
                return true;
            }
            boolean prefersChestMenu = plugin.getJavaModBridgeManager() != null
                    && plugin.getJavaModBridgeManager().isModClient(player)
                    && plugin.getJavaModBridgeManager().prefersChestMenu(player);
            if (!prefersChestMenu && plugin.getJavaModBridgeManager() != null
                    && plugin.getJavaModBridgeManager().openShopScreen(player)) {
                return true;
            }
            shopMenu.openMainMenu(player);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        boolean isRemoveArg = sub.equals("remover")
                || sub.equals("remove")
                || sub.equals("apagar")
                || sub.equals("delete");
        if (isRemoveArg) {
            // Removal needs both the chest shop manager and the "shop_chest" module enabled. The
            // manager returns the reply text itself.
            if (chestShopManager == null || !plugin.getModuleToggleManager().isEnabled("shop_chest")) {
                player.sendMessage("\u00A7cSistema de loja indisponivel no momento.");
                return true;
            }
            player.sendMessage(chestShopManager.removeTargetedShop(player));
            return true;
        }

        if (sub.equals("listar") || sub.equals("list")) {
            List<String> labels = shopManager.getItemLabels();
            if (labels.isEmpty()) {
                player.sendMessage(plugin.tr("commands.loja.none"));
                return true;
            }
            player.sendMessage(plugin.tr("commands.loja.header"));
            for (String entry : labels) {
                player.sendMessage(plugin.tr("commands.loja.item", "line", entry));
            }
            return true;
        }

        if (!(sub.equals("comprar") || sub.equals("vender") || sub.equals("buy") || sub.equals("sell"))) {
            sendUsage(player, usedAlias);
            return true;
        }
        if (sub.equals("buy")) {
            sub = "comprar";
        }
        if (sub.equals("sell")) {
            sub = "vender";
        }

        if (args.length < 2) {
            sendUsage(player, usedAlias);
            return true;
        }

        int queryEnd = args.length;
        int quantity = 1;
        boolean sellAll = false;

        // A trailing quantity or "all" is looked for only with at least three arguments. With two
        // arguments, the second is the whole query and the quantity stays 1.
        if (args.length >= 3) {
            String last = args[args.length - 1];
            if (sub.equals("vender") && (last.equalsIgnoreCase("tudo") || last.equalsIgnoreCase("all"))) {
                sellAll = true;
                queryEnd = args.length - 1;
            } else {
                // A non-numeric last word stays part of the query. For example, "comprar golden
                // apple" searches "golden apple" with quantity 1, while "comprar golden apple 5"
                // searches "golden apple" with quantity 5.
                try {
                    quantity = Integer.parseInt(last);
                    queryEnd = args.length - 1;
                } catch (Exception ignored) {
                    quantity = 1;
                }
            }
        }

        String query = String.join(" ", Arrays.copyOfRange(args, 1, queryEnd)).trim();
        if (query.isEmpty()) {
            sendUsage(player, usedAlias);
            return true;
        }

        ShopItem item = shopManager.findItemFuzzy(query);
        if (item == null) {
            player.sendMessage(plugin.tr("commands.loja.not_found", "query", query)
                    .replace("/loja", usedAlias)
                    .replace("/shop", usedAlias));
            return true;
        }

        if (sellAll) {
            // For sell-all the quantity becomes the count in the inventory, which may exceed 64. A
            // count of zero or less stops here.
            quantity = shopManager.countInInventory(player, item);
            if (quantity <= 0) {
                player.sendMessage(plugin.tr("commands.loja.no_item_to_sell"));
                return true;
            }
        }

        // Explicit quantities must be from 1 to 64. Negative values such as "-3" parse without
        // error and are rejected here.
        if (quantity < 1 || (!sellAll && quantity > 64)) {
            player.sendMessage(plugin.tr("commands.loja.invalid_quantity"));
            return true;
        }

        // buy and sell return null on success, or otherwise a message explaining the failure,
        // which is sent unchanged.
        if (sub.equals("comprar")) {
            String reason = shopManager.buy(player, item, quantity);
            if (reason != null) {
                player.sendMessage(reason);
                return true;
            }
            // The total in the message is recomputed as unit price times quantity; for example, a
            // buy price of 2.5 times 4 prints "10".
            double total = item.getBuyPrice() * quantity;
            player.sendMessage(plugin.tr(
                    "shop.buy_success",
                    "quantity", String.valueOf(quantity),
                    "item", item.getDisplayName(),
                    "total", priceFormat.format(total),
                    "currency", shopManager.getCurrencyName()));
            return true;
        }

        String reason = shopManager.sell(player, item, quantity);
        if (reason != null) {
            player.sendMessage(reason);
            return true;
        }
        double total = item.getSellPrice() * quantity;
        player.sendMessage(plugin.tr(
                "shop.sell_success",
                "quantity", String.valueOf(quantity),
                "item", item.getDisplayName(),
                "total", priceFormat.format(total),
                "currency", shopManager.getCurrencyName()));
        if (sellAll) {
            player.sendMessage(plugin.tr("commands.loja.sell_all_done"));
        }
        return true;
    }

    private void sendUsage(Player player, String label) {
        for (String line : plugin.trList("commands.loja.usage")) {
            // Usage lines get the typed alias, and only "/shop" switches subcommand words to
            // English; "/loja" keeps them in Portuguese.
            String localized = line.replace("/loja", label).replace("/shop", label);
            if (label.equals("/shop")) {
                localized = localized
                        .replace("comprar", "buy")
                        .replace("vender", "sell")
                        .replace("listar", "list")
                        .replace("tudo", "all");
            }
            player.sendMessage(localized);
        }
    }
}
