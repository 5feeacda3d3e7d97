/*
 * Runs the auction player command. Non-players, and players who have neither the permission nor
 * op, are turned away. For everyone else, once the manager is known to exist, pending sale money
 * is paid out before any argument is read. With no arguments, Bedrock players get a form and
 * others get the help text. Otherwise the trimmed, lowercased first argument chooses sell, buy,
 * remove or list, each with an English and a Portuguese alias, and the reply is the manager's
 * result message. Text goes through translateOrDefault, which falls back to built-in strings with
 * {token} placeholders.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuctionManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AuctionCommand implements CommandExecutor {
    private final Main plugin;
    private final AuctionManager auctionManager;

    public AuctionCommand(Main plugin, AuctionManager auctionManager) {
        this.plugin = plugin;
        this.auctionManager = auctionManager;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(this.plugin.tr("general.players_only"));
            return true;
        }
        Player player = (Player) sender;

        if (!player.hasPermission("kingdoms.auction") && !player.isOp()) {
            player.sendMessage(this.plugin.tr("menu.admin_no_permission"));
            return true;
        }

        // This null check is the only guard against a missing manager. Every helper below
        // dereferences auctionManager freely because it runs after this point.
        if (this.auctionManager == null) {
            player.sendMessage(this.translateOrDefault("auction.unavailable", "&cLeilao indisponivel agora."));
            return true;
        }

        // Proceeds are claimed on every permitted call, help included, before the arguments are
        // dispatched. The message appears only for positive amounts, and Locale.US keeps a dot
        // decimal: 12.5 prints as "12.50".
        double claimed = this.auctionManager.claimPendingSales(player);
        if (claimed > 0.0D) {
            player.sendMessage(this.translateOrDefault("auction.claimed",
                    "&aVoce recebeu &f{amount}&a de vendas pendentes do leilao.",
                    "amount", String.format(Locale.US, "%.2f", claimed)));
        }

        if (args.length == 0) {
            // Bedrock sem args: abre o formulario do leilao.
            if (this.plugin.getBedrockFormsManager() != null && this.plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                this.plugin.getBedrockFormsManager().openAuctionForm(player);
                return true;
            }
            // The usage prefix comes from the label as typed, so an alias shows its own name:
            // "/Leilao" becomes "/leilao".
            String usage = "/" + label.toLowerCase(Locale.ROOT);
            this.showHelp(player, usage);
            return true;
        }

        boolean handled = false;
        // Trimming and lowercasing let " SELL" match "sell". Every branch ends in a helper that
        // returns true, or in the help text, so onCommand always returns true and Bukkit never
        // prints its own usage message.
        switch (args[0].trim().toLowerCase(Locale.ROOT)) {
            case "sell":
            case "vender":
                handled = this.sellItem(player, args);
                break;
            case "buy":
            case "comprar":
                handled = this.buyItem(player, args);
                break;
            case "remove":
            case "remover":
            case "cancel":
                handled = this.removeListing(player, args);
                break;
            case "list":
            case "listar":
                handled = this.listCategories(player);
                break;
            default:
                String usage = "/" + label.toLowerCase(Locale.ROOT);
                this.showHelp(player, usage);
                handled = true;
                break;
        }
        return handled;
    }

    private boolean sellItem(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(this.translateOrDefault("auction.sell_usage", "&eUso: /auction sell <preco>"));
            return true;
        }

        double price;
        try {
            // The comma is swapped for a dot so "12,5" parses as 12.5. Any parse exception gives
            // the invalid-price message. The parsed value goes to sell unchanged.
            price = Double.parseDouble(args[1].replace(',', '.'));
        } catch (Exception ignored) {
            player.sendMessage(this.translateOrDefault("auction.invalid_price", "&cPreco invalido."));
            return true;
        }

        player.sendMessage(this.auctionManager.sell(player, price).message());
        return true;
    }

    private boolean buyItem(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(this.translateOrDefault("auction.buy_usage", "&eUso: /auction buy <id>"));
            return true;
        }

        // The id is every argument after the subcommand, joined with single spaces: "buy ab cd"
        // passes "ab cd".
        player.sendMessage(this.auctionManager.buy(player, String.join(" ", List.of(args).subList(1, args.length))).message());
        return true;
    }

    private boolean removeListing(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(this.translateOrDefault("auction.remove_usage", "&eUso: /auction remove <id>"));
            return true;
        }

        // Builds the id the same way as buyItem, from every argument after the subcommand.
        player.sendMessage(this.auctionManager.remove(player, String.join(" ", List.of(args).subList(1, args.length))).message());
        return true;
    }

    /**
     * Always returns true, so showHelp can reuse it and ignore the result. An empty category list
     * gives one message and no header.
     */
    private boolean listCategories(Player player) {
        List<AuctionManager.AuctionCategory> categories = this.auctionManager.getCategories();
        if (categories.isEmpty()) {
            player.sendMessage(this.translateOrDefault("auction.empty", "&eNenhum item no leilao agora."));
            return true;
        }

        player.sendMessage(this.translateOrDefault("auction.list_header", "&6Categorias do leilao:"));
        for (AuctionManager.AuctionCategory category : categories) {
            // Prints one line per category: the manager's display name for the item key, the
            // listing count, and the minimum price with two decimals.
            player.sendMessage(this.translateOrDefault(
                "auction.list_item",
                "&7- &f{item}&8 • &7{count} anuncios • minimo &f{price}",
                "item", this.auctionManager.getDisplayName(category.getItemKey()),
                "count", String.valueOf(category.getCount()),
                "price", String.format(Locale.US, "%.2f", category.getMinPrice())));
        }
        return true;
    }

    private void showHelp(Player player, String label) {
        player.sendMessage(this.translateOrDefault("auction.header", "&6Leilao"));
        // Emptiness is judged here by getListings. When there are listings, listCategories prints
        // the header and its lines, or its own empty message if getCategories is empty.
        if (this.auctionManager.getListings().isEmpty()) {
            player.sendMessage(this.translateOrDefault("auction.empty", "&eNenhum item no leilao agora."));
        } else {
            this.listCategories(player);
        }
        // The label is baked into the fallback text only. The translated keys get no placeholder
        // arguments.
        player.sendMessage(this.translateOrDefault("auction.usage_lines_1", "&7" + label + " sell <preco>"));
        player.sendMessage(this.translateOrDefault("auction.usage_lines_2", "&7" + label + " list"));
        player.sendMessage(this.translateOrDefault("auction.usage_lines_3", "&7" + label + " buy <id>"));
        player.sendMessage(this.translateOrDefault("auction.usage_lines_4", "&7" + label + " remove <id>"));
    }

    /**
     * A translation counts as missing when tr returns null, blank text or the key itself. The
     * varargs are key/value pairs: ("amount","3.00") replaces "{amount}" with "3.00" in the
     * fallback. A trailing unpaired element is skipped, and null entries become "".
     */
    private String translateOrDefault(String key, String fallback, String... args) {
        String translated = this.plugin.tr(key, args);
        if (translated == null || translated.isBlank() || translated.equals(key)) {
            String resolved = fallback;
            if (args != null) {
                for (int i = 0; i + 1 < args.length; i += 2) {
                    String token = args[i] == null ? "" : args[i];
                    String value = args[i + 1] == null ? "" : args[i + 1];
                    resolved = resolved.replace("{" + token + "}", value);
                }
            }
            return resolved;
        }
        return translated;
    }
}
