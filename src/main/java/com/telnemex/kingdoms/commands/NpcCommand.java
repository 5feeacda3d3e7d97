/*
 * Handles an admin command for in-world NPCs, all through NpcManager: create, list, remove, clean
 * up orphan entities, and edit an existing NPC's skin, title, description, action, stored command,
 * mod shortcut, id or position. Access is decided by the Java mod bridge manager rather than a
 * permission node. Subcommands and edit fields accept Portuguese and English words whatever the
 * language. Replies and usage text pick Portuguese or English from the plugin's default language
 * through localized and sendUsage. Edits look up the entry once and build their reply text from
 * that snapshot.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.NpcManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class NpcCommand implements CommandExecutor {

    private final Main plugin;
    private final NpcManager npcManager;

    public NpcCommand(Main plugin, NpcManager npcManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        // Console senders are rejected first, so the bridge manager only ever sees a Player.
        if (!plugin.getJavaModBridgeManager().hasAdminAccess(player)) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        if (args.length == 0) {
            sendUsage(player, label);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server locale, so CREATE
        // and create both match.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "criar", "create" -> {
                if (args.length < 2) {
                    sendUsage(player, label);
                    return true;
                }
                String id = args[1];
                // The skin nick is optional, and an empty string is passed when it is left out.
                String skinNick = args.length >= 3 ? args[2] : "";
                // The NPC is placed at the player's current position and facing, in the player's
                // world.
                Location loc = player.getLocation().clone();
                // createNpc reports back through two callbacks. The first sends its message
                // unchanged and the second prefixes it with the red color code, so the result
                // message comes from the manager, not from here.
                npcManager.createNpc(
                        id,
                        loc,
                        skinNick,
                        player::sendMessage,
                        message -> player.sendMessage("§c" + message)
                );
                return true;
            }
            case "listar", "list" -> {
                if (npcManager.getNpcs().isEmpty()) {
                    player.sendMessage(localized("§eNenhum NPC criado.", "§eNo NPCs created."));
                    return true;
                }
                player.sendMessage(localized("§6NPCs criados:", "§6Created NPCs:"));
                // Each line shows the id, action id, visual, title, description, world and
                // coordinates. A null description prints as empty, and coordinates go through
                // formatCoordinate.
                for (NpcManager.NpcEntry entry : npcManager.getNpcs()) {
                    player.sendMessage("§e- §f" + entry.id()
                            + " §7[" + entry.actionType().id() + "]"
                            + " §8visual=§7" + entry.visual()
                            + " §8titulo=§7" + entry.title()
                            + " §8descricao=§7" + (entry.description() == null ? "" : entry.description())
                            + " §8mundo=§7" + entry.worldName()
                            + " §8xyz=§7" + formatCoordinate(entry.x())
                            + ", " + formatCoordinate(entry.y())
                            + ", " + formatCoordinate(entry.z()));
                }
                return true;
            }
            case "remover", "remove" -> {
                if (args.length < 2) {
                    sendUsage(player, label);
                    return true;
                }
                // The boolean from removeNpc alone decides which message is shown, and the id is
                // passed exactly as typed.
                if (npcManager.removeNpc(args[1])) {
                    player.sendMessage(localized("§aNPC removido.", "§aNPC removed."));
                } else {
                    player.sendMessage(localized("§cNPC nao encontrado.", "§cNPC not found."));
                }
                return true;
            }
            case "limparsoltos", "cleanup" -> {
                // The returned count is shown to the player, including zero when nothing was
                // removed.
                int removed = npcManager.cleanupOrphanEntities();
                player.sendMessage(localized(
                        "§aLimpeza concluida. Entidades soltas removidas: " + removed + ".",
                        "§aCleanup finished. Removed orphan entities: " + removed + "."));
                return true;
            }
            case "editar", "edit" -> {
                return editNpc(player, label, args);
            }
            default -> {
                sendUsage(player, label);
                return true;
            }
        }
    }

    private boolean editNpc(Player player, String label, String[] args) {
        // Every edit needs at least four words (edit, id, field, value). Shorter input shows the
        // full usage before the id is looked up.
        if (args.length < 4) {
            sendUsage(player, label);
            return true;
        }

        String id = args[1];
        // The entry is fetched once, before the change. Later messages use this snapshot, so its
        // id and command reflect the state before the edit.
        NpcManager.NpcEntry entry = npcManager.getNpc(id);
        if (entry == null) {
            player.sendMessage(localized("§cNPC nao encontrado.", "§cNPC not found."));
            return true;
        }

        // Field words are matched ignoring case. An unknown field shows the usage text only after
        // the NPC id has been found.
        switch (args[2].toLowerCase(Locale.ROOT)) {
            case "skin" -> {
                String skinNick = args[3];
                // As with creation, the skin change reports success and errors through callbacks,
                // with the error one shown in red.
                npcManager.setSkin(id, skinNick, player::sendMessage, message -> player.sendMessage("§c" + message));
                return true;
            }
            case "titulo", "title" -> {
                // joinArgs turns the rest of the line into one value: /npc edit guard title Royal
                // Guard stores "Royal Guard".
                String title = joinArgs(args, 3);
                if (npcManager.setTitle(id, title)) {
                    player.sendMessage(localized("§aTitulo do NPC '" + entry.id() + "' atualizado.", "§aNPC '" + entry.id() + "' title updated."));
                } else {
                    player.sendMessage(localized("§cNao foi possivel atualizar o titulo.", "§cCould not update the title."));
                }
                return true;
            }
            case "descricao", "description" -> {
                String description = joinArgs(args, 3);
                if (npcManager.setDescription(id, description)) {
                    player.sendMessage(localized("§aDescricao do NPC '" + entry.id() + "' atualizada.", "§aNPC '" + entry.id() + "' description updated."));
                } else {
                    player.sendMessage(localized("§cNao foi possivel atualizar a descricao.", "§cCould not update the description."));
                }
                return true;
            }
            case "acao", "action" -> {
                // A null from parse is reported together with the list of valid actions.
                NpcManager.ActionType actionType = NpcManager.ActionType.parse(args[3]);
                if (actionType == null) {
                    player.sendMessage(localized(
                            "§cAcao invalida. Use: menu, tpa, loja, missao, chaves ou comando.",
                            "§cInvalid action. Use: menu, tpa, shop, missions, keys or command."
                    ));
                    return true;
                }

                if (npcManager.setAction(id, actionType)) {
                    player.sendMessage(localized(
                            "§aAcao do NPC '" + entry.id() + "' definida para " + actionType.id() + ".",
                            "§aAction for NPC '" + entry.id() + "' set to " + actionType.id() + "."
                    ));
                    // The hint reads the pre-edit snapshot, so it appears only when switching to
                    // COMANDO while no non-blank command is stored yet.
                    if (actionType == NpcManager.ActionType.COMANDO && (entry.command() == null || entry.command().isBlank())) {
                        player.sendMessage(localized(
                                "§eAgora defina o comando com /npc editar " + entry.id() + " comando <texto>.",
                                "§eNow define the command with /npc edit " + entry.id() + " command <text>."
                        ));
                    }
                } else {
                    player.sendMessage(localized("§cNao foi possivel atualizar a acao.", "§cCould not update the action."));
                }
                return true;
            }
            case "atalhomod", "modshortcut" -> {
                String raw = args[3];
                // The value must be one of these on or off words, ignoring case. Anything else,
                // such as yes, gets the usage line and nothing changes.
                boolean enabled = raw.equalsIgnoreCase("on")
                        || raw.equalsIgnoreCase("ligar")
                        || raw.equalsIgnoreCase("true")
                        || raw.equalsIgnoreCase("sim");
                boolean disabled = raw.equalsIgnoreCase("off")
                        || raw.equalsIgnoreCase("desligar")
                        || raw.equalsIgnoreCase("false")
                        || raw.equalsIgnoreCase("nao");

                if (!enabled && !disabled) {
                    player.sendMessage(localized(
                            "§cUse: /npc editar " + entry.id() + " atalhomod <on|off>",
                            "§cUse: /npc edit " + entry.id() + " modshortcut <on|off>"
                    ));
                    return true;
                }

                // enabled alone carries the choice; disabled was only needed to reject unknown
                // words.
                if (npcManager.setModShortcut(id, enabled)) {
                    player.sendMessage(localized(
                            "§aAtalho do mod do NPC '" + entry.id() + "' definido para " + (enabled ? "ON" : "OFF") + ".",
                            "§aMod shortcut for NPC '" + entry.id() + "' set to " + (enabled ? "ON" : "OFF") + "."
                    ));
                } else {
                    player.sendMessage(localized("§cNao foi possivel atualizar o atalho do mod.", "§cCould not update the mod shortcut."));
                }
                return true;
            }
            case "comando", "command" -> {
                if (args.length < 4) {
                    player.sendMessage(localized(
                            "§cUse: /npc editar " + entry.id() + " comando <texto>",
                            "§cUse: /npc edit " + entry.id() + " command <text>"
                    ));
                    return true;
                }
                String commandText = joinArgs(args, 3);
                if (npcManager.setCommand(id, commandText)) {
                    player.sendMessage(localized("§aComando do NPC '" + entry.id() + "' atualizado.", "§aNPC '" + entry.id() + "' command updated."));
                    // A command that starts with server or /server, after trimming and ignoring
                    // case, also brings a tip about proxy forwarding. The command is saved either
                    // way.
                    if (commandText.trim().toLowerCase(Locale.ROOT).startsWith("/server ")
                            || commandText.trim().toLowerCase(Locale.ROOT).startsWith("server ")) {
                        player.sendMessage(localized(
                                "§7Dica: com o Proxy Connect habilitado, esse NPC vai encaminhar o jogador pelo proxy.",
                                "§7Tip: with Proxy Connect enabled, this NPC will forward the player through the proxy."
                        ));
                    }
                } else {
                    player.sendMessage(localized("§cNao foi possivel salvar o comando.", "§cCould not save the command."));
                }
                return true;
            }
            case "renomear", "rename" -> {
                // Only args[3] becomes the new id and any words after it are ignored. A false from
                // renameNpc is reported as a possible id clash.
                String newId = args[3];
                if (npcManager.renameNpc(id, newId)) {
                    player.sendMessage(localized("§aNPC renomeado para '" + newId + "'.", "§aNPC renamed to '" + newId + "'."));
                } else {
                    player.sendMessage(localized("§cNao foi possivel renomear. Veja se o novo ID ja existe.", "§cCould not rename. Check if the new ID already exists."));
                }
                return true;
            }
            case "posicao", "position" -> {
                // Position needs x, y and z after the field word, which makes six arguments; an
                // optional seventh names the world.
                if (args.length < 6) {
                    player.sendMessage(localized(
                            "§cUse: /npc editar " + entry.id() + " posicao <x> <y> <z> [mundo]",
                            "§cUse: /npc edit " + entry.id() + " position <x> <y> <z> [world]"
                    ));
                    return true;
                }
                // A null from parseLocation covers both unparseable numbers and an unknown world
                // name, so both give the same message.
                Location target = parseLocation(player, entry, args);
                if (target == null) {
                    player.sendMessage(localized("§cPosicao invalida.", "§cInvalid position."));
                    return true;
                }
                if (npcManager.moveNpc(id, target)) {
                    player.sendMessage(localized("§aPosicao do NPC '" + entry.id() + "' atualizada.", "§aNPC '" + entry.id() + "' position updated."));
                } else {
                    player.sendMessage(localized("§cNao foi possivel mover o NPC.", "§cCould not move the NPC."));
                }
                return true;
            }
            default -> {
                sendUsage(player, label);
                return true;
            }
        }
    }

    // Keeps the NPC's current yaw and pitch; the world defaults to the player's.
    private Location parseLocation(Player player, NpcManager.NpcEntry entry, String[] args) {
        try {
            double x = Double.parseDouble(args[3]);
            double y = Double.parseDouble(args[4]);
            double z = Double.parseDouble(args[5]);
            // Bukkit.getWorld returns null for a name with no loaded world, and that becomes null
            // here. Example: /npc edit guard position 10 64 -5.5 world_nether builds a Location at
            // 10, 64, -5.5 in that world if it is loaded.
            World world = args.length >= 7 ? Bukkit.getWorld(args[6]) : player.getWorld();
            if (world == null) {
                return null;
            }
            return new Location(world, x, y, z, entry.yaw(), entry.pitch());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Joins the arguments from fromIndex onward with single spaces and trims the result. When
     * fromIndex is past the end, the result is an empty string.
     */
    private String joinArgs(String[] args, int fromIndex) {
        StringBuilder builder = new StringBuilder();
        for (int i = fromIndex; i < args.length; i++) {
            if (i > fromIndex) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString().trim();
    }

    private String formatCoordinate(double value) {
        // Whole numbers print without decimals and all others with two decimals. Locale.ROOT keeps
        // the separator a dot, so 12.0 gives "12" and 12.5 gives "12.50".
        return Math.floor(value) == value
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.2f", value);
    }

    private void sendUsage(Player player, String label) {
        // Usage lines follow the default language, but onCommand and editNpc accept both word sets
        // whatever the language.
        if (plugin.defaultLanguageIsEnglish()) {
            player.sendMessage("§6Usage for /" + label + ":");
            player.sendMessage("§e/" + label + " create <id> [skinNick]");
            player.sendMessage("§e/" + label + " list");
            player.sendMessage("§e/" + label + " remove <id>");
            player.sendMessage("§e/" + label + " cleanup");
            player.sendMessage("§e/" + label + " edit <id> skin <nick>");
            player.sendMessage("§e/" + label + " edit <id> modshortcut <on|off>");
            player.sendMessage("§e/" + label + " edit <id> title <text>");
            player.sendMessage("§e/" + label + " edit <id> description <text>");
            player.sendMessage("§e/" + label + " edit <id> action <menu|tpa|shop|missions|keys|command>");
            player.sendMessage("§e/" + label + " edit <id> command <text>");
            player.sendMessage("§e/" + label + " edit <id> rename <newId>");
            player.sendMessage("§e/" + label + " edit <id> position <x> <y> <z> [world]");
            return;
        }

        player.sendMessage("§6Uso do /" + label + ":");
        player.sendMessage("§e/" + label + " criar <id> [skinNick]");
        player.sendMessage("§e/" + label + " listar");
        player.sendMessage("§e/" + label + " remover <id>");
        player.sendMessage("§e/" + label + " limparsoltos");
        player.sendMessage("§e/" + label + " editar <id> skin <nick>");
        player.sendMessage("§e/" + label + " editar <id> atalhomod <on|off>");
        player.sendMessage("§e/" + label + " editar <id> titulo <texto>");
        player.sendMessage("§e/" + label + " editar <id> descricao <texto>");
        player.sendMessage("§e/" + label + " editar <id> acao <menu|tpa|loja|missao|chaves|comando>");
        player.sendMessage("§e/" + label + " editar <id> comando <texto>");
        player.sendMessage("§e/" + label + " editar <id> renomear <novoId>");
        player.sendMessage("§e/" + label + " editar <id> posicao <x> <y> <z> [mundo]");
    }

    /**
     * Picks one of two ready-made strings by the plugin's default language, without using any
     * translation keys.
     */
    private String localized(String pt, String en) {
        return plugin.defaultLanguageIsEnglish() ? en : pt;
    }
}
