/*
 * Sets the game mode of the sender or of a named online player, once the sender passes an access
 * check that falls back to the Java mod bridge. The first argument is parsed into a GameMode, and
 * an optional second argument names the target. When the target is someone else, both players are
 * told of the change.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GameModeCommand implements CommandExecutor {

    private final Main plugin;

    public GameModeCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        if (!hasGameModeAccess(player)) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage("§cUse: /gm <s|c|a|sp|sobrevivencia|criativo|aventura|espectador> [jogador]");
            return true;
        }

        GameMode mode = parseGameMode(args[0]);
        if (mode == null) {
            player.sendMessage("§cModo invalido. Use: s, c, a, sp, sobrevivencia, criativo, aventura ou espectador.");
            return true;
        }

        Player target = player;
        if (args.length >= 2) {
            // Requires an exact name match among online players, so a partial name is rejected as
            // offline.
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                player.sendMessage("§cJogador offline.");
                return true;
            }
        }

        target.setGameMode(mode);
        String modeName = gameModeName(mode);
        // Changing one's own mode sends one message; changing another player's mode informs both
        // players.
        if (target.equals(player)) {
            player.sendMessage("§aModo de jogo alterado para §f" + modeName + "§a.");
        } else {
            player.sendMessage("§aModo de jogo de §f" + target.getName() + "§a alterado para §f" + modeName + "§a.");
            target.sendMessage("§aSeu modo de jogo foi alterado para §f" + modeName + "§a.");
        }
        return true;
    }

    /**
     * Lower-cases the input and strips the accents from ê, í and á, so "Sobrevivência" and
     * "Espectador" both match. The numbers 0 to 3 follow the vanilla mode ids, and the
     * misspellings surival and espectator are also accepted. Unknown text gives null, which the
     * caller reports as an invalid mode.
     */
    private GameMode parseGameMode(String raw) {
        if (raw == null) {
            return null;
        }

        String normalized = raw.toLowerCase(Locale.ROOT)
                .replace("ê", "e")
                .replace("í", "i")
                .replace("á", "a");

        return switch (normalized) {
            case "0", "s", "survival", "surival", "sobrevivencia" -> GameMode.SURVIVAL;
            case "1", "c", "creative", "criativo" -> GameMode.CREATIVE;
            case "2", "a", "adventure", "aventura" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator", "espectator", "espectador" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    private String gameModeName(GameMode mode) {
        // The switch covers all four GameMode constants without a default, so a new constant would
        // stop this from compiling.
        return switch (mode) {
            case SURVIVAL -> "sobrevivencia";
            case CREATIVE -> "criativo";
            case ADVENTURE -> "aventura";
            case SPECTATOR -> "espectador";
        };
    }

    /**
     * Grants access to operators, holders of kingdoms.admin or kingdoms.gamemode, and players with
     * the OP scoreboard tag; failing those, the mod bridge decides, if it exists.
     */
    private boolean hasGameModeAccess(Player player) {
        if (player == null) {
            return false;
        }

        if (player.isOp()
                || player.hasPermission("kingdoms.admin")
                || player.hasPermission("kingdoms.gamemode")
                || player.getScoreboardTags().contains("OP")) {
            return true;
        }

        return plugin.getJavaModBridgeManager() != null
                && plugin.getJavaModBridgeManager().hasModAdminAccess(player);
    }
}
