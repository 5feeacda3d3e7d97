package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuraPanelManager;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Comandos de administração da integração AuraPanel.
 *
 * Subcomandos:
 *   link, tags - Vínculo com o painel (padrão sem argumentos).
 *   status     - Exibe API, Server ID e status atuais.
 *   alteracoes - Exibe as alterações pendentes do painel.
 *   aplicar    - Aplica as alterações pendentes do painel.
 *   rejeitar   - Descarta as alterações pendentes do painel.
 *   reload     - Recarrega a configuração do AuraPanel.
 *
 * Requer op ou a permissão kingdoms.admin.
 */
public class AuraPanelCommand implements CommandExecutor {

    private final Main plugin;

    public AuraPanelCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.isOp() && !sender.hasPermission("kingdoms.admin")) {
            sender.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        AuraPanelManager manager = plugin.getAuraPanelManager();
        if (manager == null) {
            sender.sendMessage("§d[AuraPanel] §cGerenciador indisponivel.");
            return true;
        }

        // The subcommand is lowercased with Locale.ROOT so matching does not depend on the
        // server's locale; no argument means "link".
        String sub = args.length == 0 ? "link" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "link" -> {
                manager.createLinkCode(sender);
            }
            case "status" -> {
                sender.sendMessage("§d[AuraPanel] §fAPI: §b" + manager.getApiBaseUrl());
                sender.sendMessage("§d[AuraPanel] §fServer ID: §7" + manager.getServerId());
                sender.sendMessage("§d[AuraPanel] §fStatus: §7" + manager.getStatus());
            }
            // "tags" is an alias for "link" and sends the same panel link.
            case "tags" -> {
                manager.createLinkCode(sender);
            }
            case "alteracoes", "changes", "pendentes" -> {
                manager.showPendingChanges(sender);
            }
            case "aplicar", "apply", "confirmar" -> {
                manager.applyPendingChanges(sender);
            }
            case "rejeitar", "reject", "descartar" -> {
                manager.rejectPendingChanges(sender);
            }
            // The confirmation is sent right after loadConfig() returns, without checking its
            // outcome.
            case "reload" -> {
                manager.loadConfig();
                sender.sendMessage("§d[AuraPanel] §aConfiguracao recarregada.");
            }
            default -> {
                // The usage line lists only the main Portuguese names; the English aliases are
                // accepted but not shown.
                sender.sendMessage("§d[AuraPanel] §7Use: /" + label + " link | status | alteracoes | aplicar | rejeitar | reload");
            }
        }

        return true;
    }
}
