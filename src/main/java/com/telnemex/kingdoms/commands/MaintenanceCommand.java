/*
 * Gives admins chat control over a maintenance mode held by MaintenanceManager. They can turn it
 * on or off, set the destination server and this server's name, show status, and send themselves
 * to a server through the proxy manager. Subcommands accept Portuguese and English aliases and
 * default to the status view. Turning the mode on needs a non-blank destination and then at once
 * runs the manager's redirect over every online player, so people already connected are moved
 * without waiting. Tab completion is gated by the same permission test and suggests subcommands
 * and a fixed list of server names.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.MaintenanceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MaintenanceCommand implements CommandExecutor, TabCompleter {

    private final Main plugin;
    private final MaintenanceManager maintenanceManager;

    public MaintenanceCommand(Main plugin, MaintenanceManager maintenanceManager) {
        this.plugin = plugin;
        this.maintenanceManager = maintenanceManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Operators pass, as does anyone with either the general admin permission or the
        // maintenance admin permission. The same three-way test guards tab completion.
        if (!sender.isOp()
                && !sender.hasPermission("kingdoms.admin")
                && !sender.hasPermission("kingdoms.maintenance.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        // The manager may be absent, so every subcommand below can rely on it only after this
        // check.
        if (maintenanceManager == null) {
            sender.sendMessage("\u00A7cSistema de manutencao indisponivel.");
            return true;
        }

        // No arguments behave as "status". Lowercasing with the root locale makes "ON" and "On"
        // hit the same case whatever the server locale.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "on", "ligar", "ativar" -> {
                // An optional second argument replaces the stored destination before the blank
                // check. So "on lobby" sets the target and enables in one step, while a bare "on"
                // reuses the saved target.
                if (args.length >= 2) {
                    maintenanceManager.setTargetServer(args[1]);
                }
                if (maintenanceManager.getTargetServer().isBlank()) {
                    sender.sendMessage("\u00A7cDefina o servidor destino: /" + label + " on <servidor>");
                    return true;
                }
                // Enabling comes before the sweep below so that redirectIfMaintenance sees the
                // mode as on.
                maintenanceManager.setEnabled(true);
                sender.sendMessage("\u00A7aManutencao ativada. Players serao enviados para \u00A7f"
                        + maintenanceManager.getTargetServer() + "\u00A7a.");
                announceSentPlayers(sender);
                return true;
            }
            case "off", "desligar", "desativar" -> {
                maintenanceManager.setEnabled(false);
                sender.sendMessage("\u00A7aManutencao desativada.");
                return true;
            }
            case "destino", "target", "server", "servidor" -> {
                if (args.length < 2) {
                    sender.sendMessage("\u00A7cUse: /" + label + " destino <servidor>");
                    return true;
                }
                maintenanceManager.setTargetServer(args[1]);
                sender.sendMessage("\u00A7aDestino da manutencao definido para \u00A7f"
                        + maintenanceManager.getTargetServer() + "\u00A7a.");
                return true;
            }
            case "atual", "current" -> {
                if (args.length < 2) {
                    sender.sendMessage("\u00A7cUse: /" + label + " atual <nome-do-servidor-atual>");
                    return true;
                }
                maintenanceManager.setCurrentServerName(args[1]);
                sender.sendMessage("\u00A7aNome do servidor atual definido como \u00A7f"
                        + maintenanceManager.getCurrentServerName() + "\u00A7a.");
                return true;
            }
            case "testar", "test", "ir" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(plugin.tr("general.players_only"));
                    return true;
                }
                // An explicit argument overrides the stored destination for this test only;
                // nothing is saved to the manager.
                String destination = args.length >= 2 ? args[1] : maintenanceManager.getTargetServer();
                if (destination == null || destination.isBlank()) {
                    sender.sendMessage("\u00A7cDestino vazio.");
                    return true;
                }
                // A missing proxy manager counts as a failed send, producing the failure message
                // rather than an error.
                boolean sent = plugin.getProxyConnectManager() != null
                        && plugin.getProxyConnectManager().connectToServer(player, destination);
                sender.sendMessage(sent
                        ? "\u00A7aEnviando para \u00A7f" + destination + "\u00A7a..."
                        : "\u00A7cNao foi possivel enviar para \u00A7f" + destination + "\u00A7c.");
                return true;
            }
            case "status" -> {
                showStatus(sender);
                return true;
            }
            default -> {
                sendHelp(sender, label);
                return true;
            }
        }
    }

    /**
     * Counts only the players for whom the manager's redirect returned true; for example, 5 online
     * with 3 redirected reports 3.
     */
    private void announceSentPlayers(CommandSender sender) {
        int sent = 0;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (maintenanceManager.redirectIfMaintenance(player)) {
                sent++;
            }
        }
        sender.sendMessage("\u00A77Jogadores enviados agora: \u00A7f" + sent);
    }

    private void showStatus(CommandSender sender) {
        sender.sendMessage("\u00A76Manutencao:");
        sender.sendMessage("\u00A77Status: " + (maintenanceManager.isEnabled() ? "\u00A7aON" : "\u00A7cOFF"));
        sender.sendMessage("\u00A77Destino: \u00A7f" + (maintenanceManager.getTargetServer().isBlank()
                ? "nenhum"
                : maintenanceManager.getTargetServer()));
        sender.sendMessage("\u00A77Servidor atual: \u00A7f" + maintenanceManager.getCurrentServerName());
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("\u00A7e/" + label + " on <servidor>");
        sender.sendMessage("\u00A7e/" + label + " off");
        sender.sendMessage("\u00A7e/" + label + " destino <servidor>");
        sender.sendMessage("\u00A7e/" + label + " atual <servidor-atual>");
        sender.sendMessage("\u00A7e/" + label + " status");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();
        if (!sender.isOp()
                && !sender.hasPermission("kingdoms.admin")
                && !sender.hasPermission("kingdoms.maintenance.admin")) {
            return suggestions;
        }
        if (args.length == 1) {
            // Suggests one spelling per subcommand. The other aliases still work in onCommand but
            // are not offered.
            addMatching(suggestions, args[0], "on", "off", "destino", "atual", "status", "testar");
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Server names are suggested only after subcommands that take a destination; "atual"
            // gets no suggestions.
            if (List.of("on", "destino", "target", "server", "servidor", "testar", "test", "ir").contains(sub)) {
                addMatching(suggestions, args[1], "bedwars", "lobby", "principal", "survival", "pvp", "minigame");
            }
        }
        return suggestions;
    }

    /**
     * Appends values in the given order when they match as a case-insensitive prefix; a null or
     * empty input matches every value. For example, "st" against the subcommand list yields only
     * "status".
     */
    private void addMatching(List<String> output, String input, String... values) {
        String typed = input == null ? "" : input.toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(typed)) {
                output.add(value);
            }
        }
    }
}
