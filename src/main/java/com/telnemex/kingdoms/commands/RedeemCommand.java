package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.managers.VipKeyManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Redeems a VIP key code; the arguments are joined, so "/chave ABCD EFGH" also works.
 */
public class RedeemCommand implements CommandExecutor {

    private final VipKeyManager vipKeyManager;

    public RedeemCommand(VipKeyManager vipKeyManager) {
        this.vipKeyManager = vipKeyManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The manager answers every case, including a console sender (null player) and a blank code.
        Player player = sender instanceof Player p ? p : null;
        // Joining with no separator means "ABCD EFGH" reaches the manager as "ABCDEFGH". No
        // arguments give an empty code. The command always returns true.
        sender.sendMessage(vipKeyManager.redeem(player, String.join("", args)));
        return true;
    }
}
