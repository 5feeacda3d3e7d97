/*
 * Operator-only command that adds to or removes from an online player's balance through the
 * economy manager. It takes an action, a player name and a positive amount, and accepts both
 * Portuguese and English action words. It reports the new balance to the sender and the change to
 * the target. Usage text comes from a translated message that is rewritten to match the label that
 * was typed.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.EconomyManager;

import java.text.DecimalFormat;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MoneyAdminCommand implements CommandExecutor {
    /**
     * The pattern #,##0.## groups thousands and keeps at most two decimals. Under an English
     * default locale, 1234.5 is shown as 1,234.5 and 0.125 rounds half-even to 0.12.
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("#,##0.##");
    private final EconomyManager economyManager;

    public MoneyAdminCommand(EconomyManager economyManager) {
        this.economyManager = economyManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only operator status is checked, not a permission node.
        if (!sender.isOp()) {
            sender.sendMessage(Main.getInstance().tr("general.no_permission"));
            return true;
        }

        // The typed label is lowercased so usage() can tell when the English alias /moneyadmin was
        // used.
        String usageLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length < 3) {
            sender.sendMessage(usage(usageLabel));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(Main.getInstance().tr("commands.dinheiro.player_not_found"));
            return true;
        }

        double amount;
        try {
            // A comma decimal separator is accepted, so 2,5 becomes 2.5. However, 1,000.50 becomes
            // 1.000.50, which fails to parse and gives the invalid-amount message.
            amount = Double.parseDouble(args[2].replace(',', '.'));
        } catch (Exception ex) {
            sender.sendMessage(Main.getInstance().tr("commands.dinheiro.invalid_amount"));
            return true;
        }
        // Written as !(amount > 0) so NaN is refused too, not only zero and negatives.
        if (!(amount > 0)) {
            sender.sendMessage(Main.getInstance().tr("commands.dinheiro.amount_positive"));
            return true;
        }

        if (action.equals("adicionar") || action.equals("add")) {
            // addBalance returns the balance after the addition, and that value is shown to the
            // sender.
            double balance = economyManager.addBalance(target.getUniqueId(), amount);
            sender.sendMessage(Main.getInstance().tr("commands.dinheiro.added",
                    "amount", amountFormat.format(amount),
                    "player", target.getName(),
                    "balance", amountFormat.format(balance)));
            // The target gets no separate notice when the sender is the same player, compared by
            // name ignoring case.
            if (!sender.getName().equalsIgnoreCase(target.getName())) {
                target.sendMessage(Main.getInstance().tr("commands.dinheiro.received", "amount", amountFormat.format(amount)));
            }
            return true;
        }
        if (action.equals("remover") || action.equals("remove")) {
            // When removeBalance returns false, the insufficient-balance message is shown. On
            // success the balance is read afterwards for the confirmation.
            boolean removed = economyManager.removeBalance(target.getUniqueId(), amount);
            if (!removed) {
                sender.sendMessage(Main.getInstance().tr("commands.dinheiro.insufficient_target_balance"));
                return true;
            }
            double balance = economyManager.getBalance(target.getUniqueId());
            sender.sendMessage(Main.getInstance().tr("commands.dinheiro.removed",
                    "amount", amountFormat.format(amount),
                    "player", target.getName(),
                    "balance", amountFormat.format(balance)));
            if (!sender.getName().equalsIgnoreCase(target.getName())) {
                target.sendMessage(Main.getInstance().tr("commands.dinheiro.taken", "amount", amountFormat.format(amount)));
            }
            return true;
        }

        sender.sendMessage(usage(usageLabel));
        return true;
    }

    /**
     * Replaces either command name in the translated usage with the typed label. Only for
     * /moneyadmin are the Portuguese argument words swapped for English ones, so adicionar becomes
     * add and jogador becomes player.
     */
    private String usage(String label) {
        String base = Main.getInstance().tr("commands.dinheiro.usage");
        base = base.replace("/dinheiro", label);
        base = base.replace("/moneyadmin", label);
        if (label.equals("/moneyadmin")) {
            base = base.replace("adicionar", "add")
                    .replace("remover", "remove")
                    .replace("jogador", "player")
                    .replace("quantidade", "amount");
        }
        return base;
    }
}
