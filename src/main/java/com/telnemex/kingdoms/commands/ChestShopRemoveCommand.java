/*
 * Handles a player-only command that deletes the chest shop the player is targeting. It checks the
 * sender, requires one of four delete aliases as the first argument and honors the shop_chest
 * module switch. It then sends the player whatever message ChestShopManager.removeTargetedShop
 * returns.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ChestShopManager;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ChestShopRemoveCommand implements CommandExecutor {

    private final Main plugin;
    private final ChestShopManager chestShopManager;

    public ChestShopRemoveCommand(Main plugin, ChestShopManager chestShopManager) {
        this.plugin = plugin;
        this.chestShopManager = chestShopManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        if (args.length == 0) {
            sendUsage(player, label);
            return true;
        }

        // Only args[0] is read and any further arguments are ignored; an unknown first word just
        // shows the usage text.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!(sub.equals("remover") || sub.equals("remove") || sub.equals("apagar") || sub.equals("delete"))) {
            sendUsage(player, label);
            return true;
        }

        // With no toggle manager present the module counts as on, so only an explicit disabled
        // state blocks removal.
        if (plugin.getModuleToggleManager() != null
                && !plugin.getModuleToggleManager().isEnabled("shop_chest")) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }

        player.sendMessage(chestShopManager.removeTargetedShop(player));
        return true;
    }

    private void sendUsage(Player player, String label) {
        player.sendMessage(plugin.tr("chestshop.remove.usage", "cmd", "/" + label));
    }
}
