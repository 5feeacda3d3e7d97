/*
 * Gives operators a command to reload the shop, list item ids, or set an item's buy or sell price
 * through ShopManager. Actions are matched case-insensitively. setbuy and setsell need an id and a
 * price; the price is checked here for a non-negative number before the update is handed to the
 * manager. On success the item is looked up again so both current prices are reported.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ShopManager;
import com.telnemex.kingdoms.shop.ShopItem;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ShopAdminCommand implements CommandExecutor {
    private final ShopManager shopManager;
    /**
     * Groups thousands and keeps at most two decimals, using the default locale's symbols; in an
     * English locale 1234.5 prints as "1,234.5" and 10.0 as "10".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("#,##0.##");

    public ShopAdminCommand(ShopManager shopManager) {
        this.shopManager = shopManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        String usageLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length == 0) {
            sendUsage(sender, usageLabel);
            return true;
        }

        // Only the action is lowercased here; reload and list ignore any extra arguments.
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("reload")) {
            shopManager.saveAndReload();
            sender.sendMessage(Main.getInstance().tr("commands.shop_admin.reloaded"));
            return true;
        }

        if (action.equals("list")) {
            List<String> ids = shopManager.getItemIds();
            if (ids.isEmpty()) {
                sender.sendMessage(Main.getInstance().tr("commands.shop_admin.none"));
                return true;
            }
            sender.sendMessage(Main.getInstance().tr("commands.shop_admin.ids", "ids", String.join(", ", ids)));
            return true;
        }

        if (!action.equals("setbuy") && !action.equals("setsell")) {
            sendUsage(sender, usageLabel);
            return true;
        }

        if (args.length < 3) {
            sendUsage(sender, usageLabel);
            return true;
        }

        // Ids are lowercased before lookup, so "Diamond" and "diamond" refer to the same item.
        String id = args[1].toLowerCase(Locale.ROOT);
        Double value = parsePrice(args[2]);
        if (value == null || value < 0.0D) {
            sender.sendMessage(Main.getInstance().tr("commands.shop_admin.invalid_value"));
            return true;
        }

        // A non-null result is an error message from the manager
        String error = action.equals("setbuy") ? shopManager.setBuyPrice(id, value) : shopManager.setSellPrice(id, value);
        if (error != null) {
            sender.sendMessage(error);
            return true;
        }

        // Fetched again after the update so the message shows both prices, not only the one just
        // changed.
        ShopItem item = shopManager.findItem(id);
        if (item == null) {
            sender.sendMessage(Main.getInstance().tr("commands.shop_admin.item_not_found", "item", id));
            return true;
        }
        sender.sendMessage(Main.getInstance().tr("commands.shop_admin.updated",
                "item", item.getId(),
                "buy", priceFormat.format(item.getBuyPrice()),
                "sell", priceFormat.format(item.getSellPrice())));
        return true;
    }

    private void sendUsage(CommandSender sender, String label) {
        // Every /shop or /shopadmin in the translated lines becomes the typed label, e.g.
        // "/shopadmin list" under the label /loja shows "/loja list".
        for (String line : Main.getInstance().trList("commands.shop_admin.usage")) {
            // One pass, so "/shop" is not matched again inside the label just written.
            sender.sendMessage(line.replaceAll("/shop(admin)?", label));
        }
    }

    private Double parsePrice(String raw) {
        // A comma is read as the decimal point, so "2,50" becomes 2.5. A value with a grouping
        // comma and a dot, such as "1,000.5", becomes "1.000.5", fails to parse and yields null.
        try {
            return Double.parseDouble(raw.replace(',', '.'));
        } catch (Exception ignored) {
            return null;
        }
    }
}
