/*
 * Replies to a player with their balance from the economy manager, formatted with thousands
 * grouping and at most two decimals; console senders get only the players-only message.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.EconomyManager;

import java.text.DecimalFormat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BalanceCommand implements CommandExecutor {

    /**
     * The pattern groups thousands and drops trailing zero decimals, so 1234.5 prints as "1,234.5"
     * and 1000 as "1,000"; the separators follow the JVM default locale.
     */
    private static final DecimalFormat format = new DecimalFormat("#,##0.##");
    private final EconomyManager economyManager;

    public BalanceCommand(EconomyManager economyManager) {
        this.economyManager = economyManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }

        Player player = (Player) sender;
        double balance = economyManager.getBalance(player.getUniqueId());
        player.sendMessage(Main.getInstance().tr("commands.saldo.balance", "amount", format.format(balance)));
        return true;
    }
}
