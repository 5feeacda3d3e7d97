/*
 * Runs an admin chat command that creates, lists, removes and edits floating text displays held by
 * HologramManager, replying in Portuguese or English according to the plugin's default language.
 * onCommand accepts only players with admin access, then dispatches on the first argument, and the
 * edit subcommand moves on to editFloatingText. editFloatingText splits the remaining words into
 * an id that may span several words and a field keyword located by findEditFieldIndex. Every
 * branch hands the actual change to the manager and turns its boolean result into a success or
 * failure message. Subcommand and field names are accepted in Portuguese and English spellings
 * alike.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.HologramManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FloatingTextCommand implements CommandExecutor {

    private final Main plugin;
    /**
     * Holds the floating text records; every subcommand reads or changes them only through this
     * manager.
     */
    private final HologramManager floatingTextManager;

    public FloatingTextCommand(Main plugin, HologramManager floatingTextManager) {
        this.plugin = plugin;
        this.floatingTextManager = floatingTextManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true on every path, including refusals, keeps Bukkit from also printing the
        // usage text registered for the command.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        // The mod bridge manager decides admin access, so this check guards all subcommands at
        // once, including list.
        if (!plugin.getJavaModBridgeManager().hasAdminAccess(player)) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        if (args.length == 0) {
            sendUsage(player, label);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "criar", "create" -> {
                if (args.length < 2) {
                    sendUsage(player, label);
                    return true;
                }

                // The text is placed 1.2 blocks above the player's feet; cloning first keeps the
                // offset off the Location the player returned.
                Location location = player.getLocation().clone().add(0.0, 1.2, 0.0);
                // Only args[1] becomes the id, so words after it are ignored here, unlike remove
                // and edit, which accept multi-word ids. Messages from the manager go to the
                // player as they are on success, and with a red colour prefix on failure.
                floatingTextManager.create(
                        args[1],
                        location,
                        player::sendMessage,
                        message -> player.sendMessage("§c" + message)
                );
                return true;
            }
            case "listar", "list" -> {
                if (floatingTextManager.getFloatingTexts().isEmpty()) {
                    player.sendMessage(localize("§eNenhum texto flutuante criado.", "§eNo floating texts created."));
                    return true;
                }

                player.sendMessage(localize("§6Textos flutuantes criados:", "§6Created floating texts:"));
                for (HologramManager.FloatingText floatingText : floatingTextManager.getFloatingTexts()) {
                    // A null description is printed as an empty string, and each coordinate goes
                    // through formatCoordinate, so 64.0 shows as 64 and 10.456 as 10.46.
                    player.sendMessage("§e- §f" + floatingText.id()
                            + " §8titulo=§7" + floatingText.title()
                            + " §8descricao=§7" + (floatingText.description() == null ? "" : floatingText.description())
                            + " §8mundo=§7" + floatingText.worldName()
                            + " §8xyz=§7" + formatCoordinate(floatingText.x()) + ", "
                            + formatCoordinate(floatingText.y()) + ", "
                            + formatCoordinate(floatingText.z()));
                }
                return true;
            }
            case "remover", "remove" -> {
                if (args.length < 2) {
                    sendUsage(player, label);
                    return true;
                }

                // Every word after the subcommand forms the id, so "remove Spawn Board" looks for
                // the id "Spawn Board"; a false result means no record matched.
                boolean removed = floatingTextManager.remove(joinFrom(args, 1));
                if (!removed) {
                    player.sendMessage(localize("§cTexto flutuante nao encontrado.", "§cFloating text not found."));
                    return true;
                }

                player.sendMessage(localize("§aTexto flutuante removido.", "§aFloating text removed."));
                return true;
            }
            case "editar", "edit" -> {
                return editFloatingText(player, label, args);
            }
            default -> {
                sendUsage(player, label);
                return true;
            }
        }
    }

    /**
     * Expects args as edit, one or more id words, a field keyword, then the field's value words.
     */
    private boolean editFloatingText(Player player, String label, String[] args) {
        // Three words is the least any field can take: the subcommand, one id word and the
        // keyword, as in "edit Board here".
        if (args.length < 3) {
            sendUsage(player, label);
            return true;
        }

        // The id may contain spaces; it ends at the first field keyword
        int fieldIndex = findEditFieldIndex(args);

        // The keyword search starts at index 2, so any value under 2 is the -1 meaning no keyword
        // was found. For "edit Spawn Board title Welcome" it returns 3, leaving "Spawn Board" as
        // the id. A keyword inside a multi-word id ends the id early: "edit news title board title
        // Hi" takes "news" as the id.
        if (fieldIndex < 2) {
            sendUsage(player, label);
            return true;
        }

        // Joins args[1] up to but not including the keyword, giving the id that is then looked up.
        String id = joinRange(args, 1, fieldIndex);
        // Looking the record up once before the switch gives all fields the same not-found reply,
        // and its stored id is what the success messages show.
        HologramManager.FloatingText floatingText = floatingTextManager.find(id);
        if (floatingText == null) {
            player.sendMessage(localize("§cTexto flutuante nao encontrado.", "§cFloating text not found."));
            return true;
        }

        String field = args[fieldIndex].toLowerCase(Locale.ROOT);
        // Value words start right after the keyword; for "edit Board title Hello World" that is
        // index 3, so the title becomes "Hello World".
        int valueIndex = fieldIndex + 1;

        switch (field) {
            case "titulo", "title" -> {
                // joinFrom returns an empty string when nothing follows the keyword; whether that
                // is accepted depends on the boolean that setTitle returns.
                String value = joinFrom(args, valueIndex);
                if (!floatingTextManager.setTitle(id, value)) {
                    player.sendMessage(localize("§cNao foi possivel atualizar o titulo.", "§cCould not update the title."));
                    return true;
                }
                player.sendMessage(localize(
                        "§aTitulo do texto flutuante '" + floatingText.id() + "' atualizado.",
                        "§aFloating text '" + floatingText.id() + "' title updated."
                ));
                return true;
            }
            case "descricao", "description" -> {
                String value = joinFrom(args, valueIndex);
                if (!floatingTextManager.setDescription(id, value)) {
                    player.sendMessage(localize("§cNao foi possivel atualizar a descricao.", "§cCould not update the description."));
                    return true;
                }
                player.sendMessage(localize(
                        "§aDescricao do texto flutuante '" + floatingText.id() + "' atualizada.",
                        "§aFloating text '" + floatingText.id() + "' description updated."
                ));
                return true;
            }
            case "renomear", "rename" -> {
                String value = joinFrom(args, valueIndex);
                // The failure text points at the most likely cause, a new id already in use, but
                // any false result from rename produces it.
                if (!floatingTextManager.rename(id, value)) {
                    player.sendMessage(localize("§cNao foi possivel renomear. Veja se o novo ID ja existe.", "§cCould not rename it. Check whether the new ID already exists."));
                    return true;
                }
                // The new id is echoed from what the player typed, since after a rename the
                // record's old id no longer applies.
                player.sendMessage(localize(
                        "§aTexto flutuante renomeado para '" + value + "'.",
                        "§aFloating text renamed to '" + value + "'."
                ));
                return true;
            }
            case "aqui", "here" -> {
                // Uses the same 1.2 block offset as create, so a text moved here sits at the
                // height a new one would.
                Location location = player.getLocation().clone().add(0.0, 1.2, 0.0);
                if (!floatingTextManager.move(id, location)) {
                    player.sendMessage(localize("§cNao foi possivel mover o texto flutuante.", "§cCould not move the floating text."));
                    return true;
                }
                player.sendMessage(localize("§aTexto flutuante movido para sua posicao.", "§aFloating text moved to your position."));
                return true;
            }
            case "posicao", "position" -> {
                // Needs three coordinate words after the keyword: "edit Board position 10 64 -5"
                // gives valueIndex 3 and length 6, which passes, while dropping the z value fails.
                if (args.length < valueIndex + 3) {
                    player.sendMessage(localize(
                            "§cUse: /" + label + " editar " + floatingText.id() + " posicao <x> <y> <z> [mundo]",
                            "§cUse: /" + label + " edit " + floatingText.id() + " position <x> <y> <z> [world]"
                    ));
                    return true;
                }

                // A null result covers both a word that is not a number and a world name that
                // matches no loaded world.
                Location location = parseLocation(player, args, valueIndex);
                if (location == null) {
                    player.sendMessage(localize("§cPosicao invalida.", "§cInvalid position."));
                    return true;
                }

                if (!floatingTextManager.move(id, location)) {
                    player.sendMessage(localize("§cNao foi possivel mover o texto flutuante.", "§cCould not move the floating text."));
                    return true;
                }
                player.sendMessage(localize(
                        "§aPosicao do texto flutuante '" + floatingText.id() + "' atualizada.",
                        "§aFloating text '" + floatingText.id() + "' position updated."
                ));
                return true;
            }
            // The value is the player name to hide from this text's rankings; all words after the
            // keyword are joined, then sent to the manager.
            case "excluir", "exclude", "filtrar", "filter" -> {
                String value = joinFrom(args, valueIndex);
                // isBlank catches both no words at all and the empty string that joinFrom returns
                // for them.
                if (value.isBlank()) {
                    player.sendMessage(localize(
                            "§cUse: /" + label + " editar " + floatingText.id() + " excluir <jogador>",
                            "§cUse: /" + label + " edit " + floatingText.id() + " exclude <player>"
                    ));
                    return true;
                }
                if (!floatingTextManager.excludePlayer(id, value)) {
                    player.sendMessage(localize("§cNao foi possivel adicionar o jogador ao filtro.", "§cCould not add the player to the filter."));
                    return true;
                }
                player.sendMessage(localize(
                        "§aJogador '" + value + "' removido dos rankings desse texto flutuante.",
                        "§aPlayer '" + value + "' removed from this floating text rankings."
                ));
                return true;
            }
            // Reverses an exclusion for one player, taking that player's name in the same way as
            // exclude.
            case "incluir", "include", "desfiltrar", "unfilter" -> {
                String value = joinFrom(args, valueIndex);
                if (value.isBlank()) {
                    player.sendMessage(localize(
                            "§cUse: /" + label + " editar " + floatingText.id() + " incluir <jogador>",
                            "§cUse: /" + label + " edit " + floatingText.id() + " include <player>"
                    ));
                    return true;
                }
                if (!floatingTextManager.includePlayer(id, value)) {
                    player.sendMessage(localize("§cNao foi possivel remover o jogador do filtro.", "§cCould not remove the player from the filter."));
                    return true;
                }
                player.sendMessage(localize(
                        "§aJogador '" + value + "' voltou a aparecer nos rankings desse texto flutuante.",
                        "§aPlayer '" + value + "' can appear in this floating text rankings again."
                ));
                return true;
            }
            // Clears the whole exclusion list in one step and needs no value words.
            case "limparfiltro", "clearfilter", "limpar-filtro" -> {
                if (!floatingTextManager.clearFilter(id)) {
                    player.sendMessage(localize("§cNao foi possivel limpar o filtro.", "§cCould not clear the filter."));
                    return true;
                }
                player.sendMessage(localize("§aFiltro de ranking limpo para esse texto flutuante.", "§aRanking filter cleared for this floating text."));
                return true;
            }
            case "fundoseparado", "splitbackground", "linhafundo", "linebackground" -> {
                // Only the first word after the keyword is read; any further words are ignored.
                if (args.length < valueIndex + 1) {
                    player.sendMessage("§cUse: /" + label + " editar " + floatingText.id() + " fundoseparado <on|off>");
                    return true;
                }

                // A null toggle means the word is not one of the recognised on or off spellings.
                Boolean enabled = parseToggle(args[valueIndex]);
                if (enabled == null) {
                    player.sendMessage("§cUse on/off.");
                    return true;
                }

                if (!floatingTextManager.setSplitBackground(id, enabled)) {
                    player.sendMessage(localize("§cNao foi possivel atualizar o fundo.", "§cCould not update the background."));
                    return true;
                }

                player.sendMessage(enabled
                        ? localize("§aFundo separado por linha ativado.", "§aSeparate background per line enabled.")
                        : localize("§aFundo separado por linha desativado.", "§aSeparate background per line disabled."));
                return true;
            }
            default -> {
                sendUsage(player, label);
                return true;
            }
        }
    }

    /**
     * Returns the index of the first word from position 2 onward that is an edit keyword, or -1.
     * Index 0 is the subcommand and index 1 is always part of the id, so an id can begin with a
     * keyword word. This list has to match the cases in editFloatingText: a keyword added only to
     * the switch is never found and falls through to the usage text.
     */
    private int findEditFieldIndex(String[] args) {
        for (int index = 2; index < args.length; index++) {
            String word = args[index].toLowerCase(Locale.ROOT);
            if (word.equals("titulo")
                    || word.equals("title")
                    || word.equals("descricao")
                    || word.equals("description")
                    || word.equals("renomear")
                    || word.equals("rename")
                    || word.equals("aqui")
                    || word.equals("here")
                    || word.equals("posicao")
                    || word.equals("position")
                    || word.equals("excluir")
                    || word.equals("exclude")
                    || word.equals("filtrar")
                    || word.equals("filter")
                    || word.equals("incluir")
                    || word.equals("include")
                    || word.equals("desfiltrar")
                    || word.equals("unfilter")
                    || word.equals("limparfiltro")
                    || word.equals("clearfilter")
                    || word.equals("limpar-filtro")
                    || word.equals("fundoseparado")
                    || word.equals("splitbackground")
                    || word.equals("linhafundo")
                    || word.equals("linebackground")) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns a boxed Boolean so null can mean unrecognised. Input is trimmed and lowercased, and
     * the Portuguese "no" is accepted with or without its accent.
     */
    private Boolean parseToggle(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "sim", "ativar", "ligar" -> true;
            case "off", "false", "nao", "não", "desativar", "desligar" -> false;
            default -> null;
        };
    }

    /**
     * Reads x, y and z as doubles from args[index] onward. An optional fourth word names the world
     * through Bukkit.getWorld, and the player's current world is used otherwise. Any exception,
     * whether a number that will not parse or an index past the end, results in null, as does an
     * unknown world.
     */
    private Location parseLocation(Player player, String[] args, int index) {
        try {
            double x = Double.parseDouble(args[index]);
            double y = Double.parseDouble(args[index + 1]);
            double z = Double.parseDouble(args[index + 2]);
            World world = args.length > index + 3 ? Bukkit.getWorld(args[index + 3]) : player.getWorld();
            if (world == null) {
                return null;
            }
            return new Location(world, x, y, z);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Joins args[from] up to but not including args[to] with single spaces, stopping early at the
     * end of the array. For ["edit","Spawn","Board","title"] with from 1 and to 3 it returns
     * "Spawn Board".
     */
    private String joinRange(String[] args, int from, int to) {
        StringBuilder builder = new StringBuilder();
        for (int index = from; index < to && index < args.length; index++) {
            if (index > from) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString().trim();
    }

    /**
     * Joins every word from the given index to the end with single spaces; it returns an empty
     * string when the index is at or past the array length.
     */
    private String joinFrom(String[] args, int from) {
        StringBuilder builder = new StringBuilder();
        for (int index = from; index < args.length; index++) {
            if (index > from) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString().trim();
    }

    /**
     * Whole values print with no decimal part through a long cast, and others round to two
     * decimals. Locale.ROOT keeps the decimal separator as a dot whatever the server locale is.
     */
    private String formatCoordinate(double value) {
        return Math.floor(value) == value
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The language is chosen from the plugin's server-wide default and not from the player's own
     * client settings.
     */
    private void sendUsage(Player player, String label) {
        if (plugin.defaultLanguageIsEnglish()) {
            player.sendMessage("§6Usage for /" + label + ":");
            player.sendMessage("§e/" + label + " create <id>");
            player.sendMessage("§e/" + label + " list");
            player.sendMessage("§e/" + label + " remove <id>");
            player.sendMessage("§e/" + label + " edit <id> title <text>");
            player.sendMessage("§e/" + label + " edit <id> description <text>");
            player.sendMessage("§e/" + label + " edit <id> rename <newId>");
            player.sendMessage("§e/" + label + " edit <id> here");
            player.sendMessage("§e/" + label + " edit <id> position <x> <y> <z> [world]");
            player.sendMessage("§e/" + label + " edit <id> exclude <player>");
            player.sendMessage("§e/" + label + " edit <id> include <player>");
            player.sendMessage("§e/" + label + " edit <id> clearfilter");
            return;
        }

        player.sendMessage("§6Uso do /" + label + ":");
        player.sendMessage("§e/" + label + " criar <id>");
        player.sendMessage("§e/" + label + " listar");
        player.sendMessage("§e/" + label + " remover <id>");
        player.sendMessage("§e/" + label + " editar <id> titulo <texto>");
        player.sendMessage("§e/" + label + " editar <id> descricao <texto>");
        player.sendMessage("§e/" + label + " editar <id> renomear <novoId>");
        player.sendMessage("§e/" + label + " editar <id> aqui");
        player.sendMessage("§e/" + label + " editar <id> posicao <x> <y> <z> [mundo]");
        player.sendMessage("§e/" + label + " editar <id> excluir <jogador>");
        player.sendMessage("§e/" + label + " editar <id> incluir <jogador>");
        player.sendMessage("§e/" + label + " editar <id> limparfiltro");
    }

    /**
     * Takes the Portuguese text first and the English text second, and returns the English one
     * only when the plugin's default language is English.
     */
    private String localize(String ptBr, String enUs) {
        return plugin.defaultLanguageIsEnglish() ? enUs : ptBr;
    }
}
