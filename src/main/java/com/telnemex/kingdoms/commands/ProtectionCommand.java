/*
 * Handles the admin protection-area command after three gates: the sender must be a player, must
 * be op or hold kingdoms.admin, and the manager must be enabled. The axe, list and reload
 * subcommands need no area, and no arguments at all means the axe. Every other subcommand needs an
 * area name in args[1]; the area is looked up and passed with the subcommand to handleArea.
 * Setting changes rebuild the full settings tuple from the area's current getters, replace only
 * the changed value, and go through one manager.updateSettings call. A false result from any
 * setter shows the usage text instead of the update notice.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ProtectionAreaManager;
import com.telnemex.kingdoms.managers.ProtectionAreaManager.ProtectedArea;
import com.telnemex.kingdoms.managers.ProtectionAreaManager.ProtectionFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Admin side of protection areas: the area axe, listing and inspecting areas, flags, entry message,
 * allowed players, event settings (separate inventory, kit, containers, ender chest, blocked
 * commands), deletion and reload. Areas themselves are marked with the axe and named in chat.
 */
public class ProtectionCommand implements CommandExecutor {

    /**
     * All area data lives in the manager; this class only reads it and calls its setters.
     */
    private final ProtectionAreaManager manager;

    public ProtectionCommand(ProtectionAreaManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Fetched before the sender check because even the console refusal is a translated
        // message.
        Main plugin = Main.getInstance();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        // Ops pass even without the permission node.
        if (!player.isOp() && !player.hasPermission("kingdoms.admin")) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        // Checked after permissions, so a non-admin is refused for lacking permission rather than
        // told the system is off.
        if (!manager.isEnabled()) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, so "LISTAR" matches
        // "listar" everywhere.
        String sub = args.length == 0 ? "machado" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "machado", "axe" -> {
                giveTool(player, "");
                player.sendMessage(plugin.tr("commands.protecao.tool_received"));
                return true;
            }
            case "listar", "list" -> {
                List<String> names = manager.getAreaNames();
                player.sendMessage(names.isEmpty() ? plugin.tr("commands.protecao.none")
                        : plugin.tr("commands.protecao.list", "areas", String.join(", ", names)));
                return true;
            }
            case "recarregar", "reload" -> {
                manager.reload();
                player.sendMessage(plugin.tr("commands.protecao.reloaded"));
                return true;
            }
            // Any other word falls through to the area handling. Unknown subcommands are rejected
            // only after the area lookup, so "foo missing" reports the area as not found.
            default -> {
            }
        }
        // Every remaining subcommand needs an area name, so a lone subcommand shows the usage
        // text.
        if (args.length < 2) {
            sendUsage(player, label);
            return true;
        }
        ProtectedArea area = manager.getArea(args[1]);
        if (area == null) {
            player.sendMessage(plugin.tr("commands.protecao.not_found", "name", args[1]));
            return true;
        }
        handleArea(plugin, player, label, sub, area, args);
        return true;
    }

    /**
     * Each case either answers and returns, or assigns updated. Cases that assign it share the
     * final check, where false means missing or bad arguments or a change the manager refused.
     */
    private void handleArea(Main plugin, Player player, String label, String sub, ProtectedArea area, String[] args) {
        // The stored area name is used from here on, not args[1] as typed.
        String name = area.name;
        // Joins everything after the area name with spaces, e.g. [mensagem, spawn, Bem, vindo]
        // gives "Bem vindo"; only the message case reads it.
        String value = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        // Read from the last argument, so both "flag spawn pvp off" and "inventario spawn on"
        // work. It is null when that word is not an on/off word or there are only two arguments.
        Boolean toggle = args.length > 2 ? parseToggle(args[args.length - 1]) : null;
        boolean updated;
        switch (sub) {
            case "info" -> {
                sendInfo(plugin, player, area);
                return;
            }
            case "redefinir", "redefine" -> {
                // Gives an axe bound to this area's name; the plain axe subcommand passes an empty
                // name.
                giveTool(player, name);
                player.sendMessage(plugin.tr("commands.protecao.named_tool_received", "name", name));
                return;
            }
            case "deletar", "delete" -> {
                manager.deleteArea(name);
                player.sendMessage(plugin.tr("commands.protecao.deleted", "name", name));
                return;
            }
            // add is true only for permitir/allow; remover/remove pass false.
            case "permitir", "allow", "remover", "remove" -> {
                changeAllowed(plugin, player, label, name, args, sub.equals("permitir") || sub.equals("allow"));
                return;
            }
            case "flag" -> {
                // args[2] is the flag id. A missing or unknown id lists the valid ids instead of
                // showing usage.
                ProtectionFlag flag = args.length > 2 ? ProtectionFlag.parse(args[2]) : null;
                if (flag == null) {
                    List<String> ids = new ArrayList<>();
                    for (ProtectionFlag each : ProtectionFlag.values()) {
                        ids.add(each.id());
                    }
                    player.sendMessage(plugin.tr("commands.protecao.invalid_flag", "flags", String.join(", ", ids)));
                    return;
                }
                // With exactly three arguments the last argument is the flag id itself, so
                // args.length > 3 makes sure the toggle came from a separate word after it.
                updated = toggle != null && args.length > 3 && manager.setFlag(name, flag, toggle);
            }
            // The message is the whole rest of the line; a blank one falls to usage.
            case "mensagem", "message" -> updated = !value.isBlank() && manager.setEntryMessage(name, value);
            case "kit" -> {
                // With no third argument the action is empty and reaches handleKit's toggle branch
                // with a null toggle, which yields usage.
                String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
                if (action.equals("salvar") || action.equals("save")) {
                    // Captures from the admin's own current inventory and reports the count the
                    // manager returns.
                    int count = manager.captureKit(name, player.getInventory());
                    player.sendMessage(plugin.tr("commands.protecao.kit_saved", "name", name, "count", String.valueOf(count)));
                    return;
                }
                updated = handleKit(area, action, args, toggle);
            }
            // Only the separate-inventory value is replaced by the toggle; every other setting is
            // re-read from the area, so it stays as it was.
            case "inventario", "inventory" -> updated = toggle != null && updateSettings(area, toggle, area.isKitEnabled(),
                    area.getKitCommand(), area.isBlockContainers(), area.isBlockEnderChest(), area.isBlockCommands(), area.getBlockedCommands());
            // Same pattern with the containers value swapped.
            case "baus", "containers" -> updated = toggle != null && updateSettings(area, area.isSeparateInventory(), area.isKitEnabled(),
                    area.getKitCommand(), toggle, area.isBlockEnderChest(), area.isBlockCommands(), area.getBlockedCommands());
            // Same pattern with the ender chest value swapped.
            case "ender", "enderchest" -> updated = toggle != null && updateSettings(area, area.isSeparateInventory(), area.isKitEnabled(),
                    area.getKitCommand(), area.isBlockContainers(), toggle, area.isBlockCommands(), area.getBlockedCommands());
            case "comandos", "commands" -> updated = handleBlockedCommands(area, args, toggle);
            default -> {
                sendUsage(player, label);
                return;
            }
        }
        if (!updated) {
            sendUsage(player, label);
            return;
        }
        // Reached only when the chosen case assigned true.
        player.sendMessage(plugin.tr("commands.protecao.updated", "name", name));
    }

    // kit <area> limpar | on | off | comando <cmd>
    private boolean handleKit(ProtectedArea area, String action, String[] args, Boolean toggle) {
        // The manager's boolean becomes the update result directly.
        if (action.equals("limpar") || action.equals("clear")) {
            return manager.clearKit(area.name);
        }
        // Setting a kit command also switches the kit on, since kitEnabled is passed as true.
        if (action.equals("comando") || action.equals("command")) {
            // A missing argument, or one that the manager's normalizeCommand turns blank, gives
            // false and so the usage text.
            String kitCommand = args.length > 3 ? ProtectionAreaManager.normalizeCommand(args[3]) : "";
            return !kitCommand.isBlank() && updateSettings(area, area.isSeparateInventory(), true, kitCommand,
                    area.isBlockContainers(), area.isBlockEnderChest(), area.isBlockCommands(), area.getBlockedCommands());
        }
        // Any other action, on/off included, switches the kit; because the toggle comes from the
        // last argument, "kit spawn on" gives true and an unknown word gives null and usage.
        return toggle != null && updateSettings(area, area.isSeparateInventory(), toggle, area.getKitCommand(),
                area.isBlockContainers(), area.isBlockEnderChest(), area.isBlockCommands(), area.getBlockedCommands());
    }

    // comandos <area> on|off, or comandos <area> lista <cmd...> (no commands restores the default list)
    private boolean handleBlockedCommands(ProtectedArea area, String[] args, Boolean toggle) {
        // Here the keyword match ignores case directly, unlike the lowercased subcommand switch.
        if (args.length > 2 && (args[2].equalsIgnoreCase("lista") || args[2].equalsIgnoreCase("list"))) {
            List<String> commands = new ArrayList<>();
            // Starts after subcommand, area and keyword. Arguments that normalize to the same
            // string are kept once, and blank results are skipped.
            for (int i = 3; i < args.length; i++) {
                String normalized = ProtectionAreaManager.normalizeCommand(args[i]);
                if (!normalized.isBlank() && !commands.contains(normalized)) {
                    commands.add(normalized);
                }
            }
            // Replaces only the list; the on/off state of command blocking is passed through
            // unchanged.
            return updateSettings(area, area.isSeparateInventory(), area.isKitEnabled(), area.getKitCommand(),
                    area.isBlockContainers(), area.isBlockEnderChest(), area.isBlockCommands(), commands);
        }
        // Without the list keyword, on/off switches blocking and keeps the current list.
        return toggle != null && updateSettings(area, area.isSeparateInventory(), area.isKitEnabled(), area.getKitCommand(),
                area.isBlockContainers(), area.isBlockEnderChest(), toggle, area.getBlockedCommands());
    }

    /**
     * Single path for all setting changes; the new ArrayList gives the manager its own list,
     * separate from whichever list the caller built or read.
     */
    private boolean updateSettings(ProtectedArea area, boolean separateInventory, boolean kitEnabled, String kitCommand,
                                   boolean blockContainers, boolean blockEnderChest, boolean blockCommands, List<String> blockedCommands) {
        return manager.updateSettings(area.name, separateInventory, kitEnabled, kitCommand, blockContainers,
                blockEnderChest, blockCommands, new ArrayList<>(blockedCommands));
    }

    private void changeAllowed(Main plugin, Player player, String label, String name, String[] args, boolean add) {
        // args[2] is the player name.
        if (args.length < 3) {
            sendUsage(player, label);
            return;
        }
        // An exact online match is tried first; otherwise the name is looked up as an offline
        // player.
        Player online = Bukkit.getPlayerExact(args[2]);
        OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(args[2]);
        // Online players skip the check. Offline ones must have played here before, or nothing is
        // changed.
        if (online == null && !target.hasPlayedBefore()) {
            player.sendMessage(plugin.tr("commands.protecao.player_not_found", "player", args[2]));
            return;
        }
        boolean changed = add ? manager.addAllowedPlayer(name, target.getUniqueId()) : manager.removeAllowedPlayer(name, target.getUniqueId());
        // A false result from the manager picks the unchanged message whether adding or removing.
        String key = !changed ? "commands.protecao.player_unchanged" : add ? "commands.protecao.player_added" : "commands.protecao.player_removed";
        player.sendMessage(plugin.tr(key, "player", args[2], "name", name));
    }

    private void sendInfo(Main plugin, Player player, ProtectedArea area) {
        List<String> flags = new ArrayList<>();
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            // Each flag renders as id=on or id=off, joined by spaces below.
            flags.add(flag.id() + "=" + onOff(area.isFlagEnabled(flag)));
        }
        List<String> allowed = manager.getAllowedPlayerNames(area.name);
        player.sendMessage(plugin.tr("commands.protecao.info_header", "name", area.name));
        // Shows each corner's block coordinates; the (long) cast drops any fractional part of the
        // volume.
        player.sendMessage(plugin.tr("commands.protecao.info_area", "world", area.firstCorner.getWorld().getName(),
                "from", area.firstCorner.getBlockX() + ", " + area.firstCorner.getBlockY() + ", " + area.firstCorner.getBlockZ(),
                "to", area.secondCorner.getBlockX() + ", " + area.secondCorner.getBlockY() + ", " + area.secondCorner.getBlockZ(),
                "volume", String.valueOf((long) area.getVolume())));
        player.sendMessage(plugin.tr("commands.protecao.info_flags", "flags", String.join(" ", flags)));
        player.sendMessage(plugin.tr("commands.protecao.info_entry", "message", area.getEntryMessage()));
        player.sendMessage(plugin.tr("commands.protecao.info_allowed", "players", allowed.isEmpty() ? "-" : String.join(", ", allowed)));
        // The kit command shows with a leading slash, or "-" when blank; kititems is the number of
        // stored kit items.
        player.sendMessage(plugin.tr("commands.protecao.info_event", "inventory", onOff(area.isSeparateInventory()),
                "kit", onOff(area.isKitEnabled()), "kitcommand", area.getKitCommand().isBlank() ? "-" : "/" + area.getKitCommand(),
                "kititems", String.valueOf(area.getKitItems().size()), "containers", onOff(area.isBlockContainers()),
                "ender", onOff(area.isBlockEnderChest()), "commands", onOff(area.isBlockCommands())));
        player.sendMessage(plugin.tr("commands.protecao.info_blocked", "commands", String.join(", ", area.getBlockedCommands())));
    }

    private void giveTool(Player player, String areaName) {
        ItemStack tool = manager.createAreaTool(areaName);
        // addItem returns the stacks that did not fit; each is dropped at the player's position.
        player.getInventory().addItem(tool).values()
                .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    private void sendUsage(Player player, String label) {
        for (String line : Main.getInstance().trList("commands.protecao.usage")) {
            // Replacing {command} with the label the admin typed makes an alias show up in the
            // usage lines.
            player.sendMessage(line.replace("{command}", "/" + label));
        }
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    private static Boolean parseToggle(String value) {
        // Case-insensitive. Any other word returns null, which callers treat as a missing toggle
        // and answer with usage.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true", "sim", "ligar", "ativar" -> true;
            case "off", "false", "nao", "desligar", "desativar" -> false;
            default -> null;
        };
    }
}
