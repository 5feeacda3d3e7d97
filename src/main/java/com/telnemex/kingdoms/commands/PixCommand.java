/*
 * Transfers money from the sending player to another online player through EconomyManager. With
 * fewer than two arguments it tries a graphical transfer screen before showing the usage text. A
 * transfer needs an online target other than the sender and a positive amount. The amount is
 * withdrawn from the sender first and credited to the target only once that withdrawal succeeds.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.EconomyManager;

import java.text.DecimalFormat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PixCommand implements CommandExecutor {

    /**
     * A formatter shared by all messages: it groups thousands and shows up to two decimals, so
     * 1234.5 prints as 1,234.5 with English symbols and 10 prints as 10.
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("#,##0.##");
    private final Main plugin;
    private final EconomyManager economyManager;

    public PixCommand(Main plugin, EconomyManager economyManager) {
        this.plugin = plugin;
        this.economyManager = economyManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        if (args.length < 2) {
            // Without arguments, prefer the modded-client screen or the Bedrock form over the usage text
            if (this.plugin.getJavaModBridgeManager() != null && this.plugin.getJavaModBridgeManager().openPixScreen(player)) {
                return true;
            }
            if (this.plugin.getBedrockFormsManager() != null && this.plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                this.plugin.getBedrockFormsManager().openPixForm(player);
                return true;
            }
            player.sendMessage(plugin.tr("commands.pix.usage"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(plugin.tr("commands.pix.player_not_found"));
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.tr("commands.pix.self"));
            return true;
        }

        double amount;
        try {
            // A decimal comma is turned into a point, so "10,50" parses as 10.5; any text that
            // still fails to parse is reported as an invalid value.
            amount = Double.parseDouble(args[1].replace(',', '.'));
        } catch (Exception e) {
            player.sendMessage(plugin.tr("commands.pix.invalid_value"));
            return true;
        }

        // Written as !(amount > 0) so NaN is refused too, not only zero and negatives.
        if (!(amount > 0.0D)) {
            player.sendMessage(plugin.tr("commands.pix.value_positive"));
            return true;
        }

        // removeBalance returning false means the sender cannot cover the amount, and nothing is
        // credited in that case.
        if (!economyManager.removeBalance(player.getUniqueId(), amount)) {
            player.sendMessage(plugin.tr("commands.pix.insufficient_balance"));
            return true;
        }

        // The credit happens only after the debit has succeeded, so a refused debit never creates
        // money for the target.
        economyManager.addBalance(target.getUniqueId(), amount);
        player.sendMessage(
                plugin.tr(
                        "commands.pix.sent",
                        "amount", amountFormat.format(amount),
                        "player", target.getName()
                )
        );
        target.sendMessage(
                plugin.tr(
                        "commands.pix.received",
                        "amount", amountFormat.format(amount),
                        "player", player.getName()
                )
        );
        return true;
    }
}
