/*
 * Lists the configured transfer servers or connects the player to one. With an argument it looks
 * the server up and connects at once. Without one, Bedrock players get a form and other players
 * get a chat list of clickable lines.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.BedrockFormsManager;
import com.telnemex.kingdoms.managers.TransferServerManager;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ServersCommand implements CommandExecutor {

    private final Main plugin;

    public ServersCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        // Either the permission or operator status is enough.
        if (!player.hasPermission("kingdoms.servers") && !player.isOp()) {
            player.sendMessage(plugin.tr("menu.admin_no_permission"));
            return true;
        }

        TransferServerManager manager = plugin.getTransferServerManager();
        // A missing manager and an empty server list produce the same message.
        if (manager == null || manager.isEmpty()) {
            player.sendMessage(plugin.tr("transfer_server.empty"));
            return true;
        }

        BedrockFormsManager bedrockForms = plugin.getBedrockFormsManager();
        boolean bedrockPlayer = bedrockForms != null && bedrockForms.isBedrockPlayer(player);
        if (args.length > 0) {
            // All arguments are joined with spaces, so "/servers Survival Two" looks up "Survival
            // Two". An argument always takes precedence over the Bedrock form.
            TransferServerManager.TransferServerEntry entry = manager.findServer(String.join(" ", args));
            if (entry == null) {
                player.sendMessage(plugin.tr("transfer_server.not_found"));
                return true;
            }
            manager.connect(player, entry);
            return true;
        }

        if (bedrockPlayer && bedrockForms != null) {
            bedrockForms.openTransferMenu(player);
            return true;
        }

        sendServerList(player, manager.getServers());
        return true;
    }

    /**
     * Each line shows the name, the id and the description, or host:port when the description is
     * blank. Clicking a line runs "/servers <id>", which re-enters this command with the id as its
     * argument.
     */
    private void sendServerList(Player player, List<TransferServerManager.TransferServerEntry> servers) {
        player.sendMessage(plugin.tr("transfer_server.list_header"));
        for (TransferServerManager.TransferServerEntry entry : servers) {
            Component line = Component.text("- ", NamedTextColor.DARK_GRAY)
                    .append(Component.text(entry.name(), NamedTextColor.AQUA))
                    .append(Component.text(" [" + entry.id() + "]", NamedTextColor.GRAY))
                    .append(Component.text(" - " + (entry.description().isBlank() ? entry.getHost() + ":" + entry.getPort() : entry.description()), NamedTextColor.WHITE))
                    .clickEvent(ClickEvent.runCommand("/servers " + entry.id()));
            player.sendMessage(line);
        }
        player.sendMessage(plugin.tr("transfer_server.list_footer"));
    }
}
