/*
 * For operators, centres the current world's border on their position with the given side length,
 * applies it immediately and saves it under the config slot for that world's dimension.
 * Non-players, non-operators and bad sizes stop with a message. A missing argument returns false
 * so Bukkit shows the usage.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para OPs: /setborder <size>
 * Define o centro da borda no X/Z atual do jogador e o tamanho (size x size).
 * Salva em config e aplica imediatamente no mundo atual.
 */
public class SetBorderCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Main.getInstance().tr("commands.setborder.players_only"));
            return true;
        }
        if (!p.isOp()) {
            p.sendMessage(Main.getInstance().tr("commands.setborder.ops_only"));
            return true;
        }
        if (args.length < 1) {
            return false; // mostra usage
        }
        double size;
        try {
            // Any input Double.parseDouble accepts is read; zero or negative sizes are refused,
            // and non-numbers show the usage text.
            size = Double.parseDouble(args[0]);
            if (size <= 0) {
                p.sendMessage(Main.getInstance().tr("commands.setborder.invalid_size"));
                return true;
            }
        } catch (NumberFormatException e) {
            p.sendMessage(Main.getInstance().tr("commands.setborder.usage"));
            return true;
        }

        try {
            // The centre keeps the player's exact fractional X and Z.
            double cx = p.getLocation().getX();
            double cz = p.getLocation().getZ();

            // Aplica no mundo atual
            p.getWorld().getWorldBorder().setCenter(cx, cz);
            // The border is changed before the config is written, so a failure while saving leaves
            // the world already updated.
            p.getWorld().getWorldBorder().setSize(size);

            // Persiste no slot de dimensão correspondente
            String path;
            // Any environment other than the Nether or End, including custom ones, is saved to the
            // overworld slot.
            switch (p.getWorld().getEnvironment()) {
                case NETHER -> path = "borders.nether";
                case THE_END -> path = "borders.end";
                case NORMAL -> path = "borders.overworld";
                default -> path = "borders.overworld";
            }
            // Saving also turns borders.enabled on, whatever its previous value.
            Main.getInstance().getConfig().set("borders.enabled", true);
            Main.getInstance().getConfig().set(path + ".size", size);
            Main.getInstance().getConfig().set(path + ".center.x", cx);
            Main.getInstance().getConfig().set(path + ".center.z", cz);
            Main.getInstance().saveConfig();

            // The message truncates the centre toward zero, so -12.7 shows as -12, while the saved
            // values keep full precision.
            p.sendMessage(Main.getInstance().tr(
                    "commands.setborder.success",
                    "world", p.getWorld().getName(),
                    "x", String.valueOf((int) cx),
                    "z", String.valueOf((int) cz),
                    "size", String.valueOf(size)
            ));
        } catch (Throwable t) {
            // Informa a causa do erro ao jogador
            p.sendMessage(Main.getInstance().tr("commands.setborder.failed", "error", t.getMessage()));
        }
        // Any error, including one raised while saving, is reported with its message, and the
        // command still returns true.
        return true;
    }
}
