package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.GravetoManager;

import java.util.HashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Gives the player one capture stick per use, limited by a per-player cooldown that starts only
 * after a successful hand-out.
 */
public class GraveItemCommand implements CommandExecutor {

    private final GravetoManager gravetoManager;

    public GraveItemCommand(GravetoManager gravetoManager) {
        this.gravetoManager = gravetoManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }

        if (!gravetoManager.isEnabled()) {
            player.sendMessage(Main.getInstance().tr("commands.graveto.disabled"));
            return true;
        }

        // Any positive remaining time blocks the command; zero or negative means the cooldown has
        // expired.
        long remaining = gravetoManager.getRemainingCooldown(player.getUniqueId());
        if (remaining > 0) {
            player.sendMessage(Main.getInstance().tr("commands.graveto.cooldown", "time", formatDuration(remaining)));
            return true;
        }

        ItemStack captureStick = gravetoManager.createCaptureStick();
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(captureStick);
        // Items that do not fit in the inventory are dropped at the player's feet
        if (!leftovers.isEmpty()) {
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        // The cooldown starts only once the item is in the inventory or on the ground, so players
        // turned away by the checks above keep their chance.
        gravetoManager.startCooldown(player.getUniqueId());
        player.sendMessage(Main.getInstance().tr("commands.graveto.received"));
        return true;
    }

    // Rounds milliseconds up to whole seconds, at least one
    private String formatDuration(long millis) {
        // Adding 999 before dividing rounds up, so 1500 ms becomes 2s and 1 ms becomes 1s; the max
        // keeps zero or negative input at 1s.
        long totalSeconds = Math.max(1L, (millis + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        // 125 seconds gives "2min 5s", 120 gives "2min" and 45 gives "45s".
        return minutes <= 0L ? seconds + "s" : (seconds == 0L ? minutes + "min" : minutes + "min " + seconds + "s");
    }
}
