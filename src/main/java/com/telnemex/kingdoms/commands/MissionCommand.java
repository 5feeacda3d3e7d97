/*
 * Handles the mission command for players. With no arguments it opens a mission interface; with a
 * subcommand it activates a mission by name or lists missions, optionally filtered by category.
 * The alias the player typed is kept in lowercase with a leading slash and passed into every usage
 * and error message. There, the "/quest" and "/quests" aliases also switch Portuguese words to
 * English. Activation runs the manager's checks in order: lookup, cooldown, the one-active-mission
 * rule, then the activation call itself.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.listeners.MissionMenuListener;
import com.telnemex.kingdoms.managers.MissionManager;
import com.telnemex.kingdoms.missions.MissionCategory;
import com.telnemex.kingdoms.missions.MissionDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MissionCommand implements CommandExecutor {

    private final Main plugin;
    private final MissionMenuListener missionMenu;
    private final MissionManager missionManager;

    public MissionCommand(Main plugin, MissionMenuListener missionMenu, MissionManager missionManager) {
        this.plugin = plugin;
        this.missionMenu = missionMenu;
        this.missionManager = missionManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        // Lowercased so that "/Quest" and "/quest" compare equal in the English-switch checks
        // below.
        String usedAlias = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length == 0) {
            // True only for a mod client that has chosen the chest menu. For every other player
            // the mod screen is attempted next, and its return value decides.
            boolean prefersChestMenu = plugin.getJavaModBridgeManager() != null
                    && plugin.getJavaModBridgeManager().isModClient(player)
                    && plugin.getJavaModBridgeManager().prefersChestMenu(player);
            // Fallbacks run in this order: mod screen, then Bedrock form, then the chest-style
            // category menu, which catches every remaining player.
            if (!prefersChestMenu && plugin.getJavaModBridgeManager() != null
                    && plugin.getJavaModBridgeManager().openMissionScreen(player)) {
                return true;
            }
            if (plugin.getBedrockFormsManager() != null
                    && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
                plugin.getBedrockFormsManager().openMissionForm(player);
                return true;
            }
            missionMenu.openCategoryMenu(player);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("ativar") || sub.equals("activate")) {
            return activateMission(player, args, usedAlias);
        }

        if (sub.equals("listar") || sub.equals("list")) {
            return listMissions(player, args, usedAlias);
        }

        sendUsage(player, usedAlias);
        return true;
    }

    private boolean activateMission(Player player, String[] args, String label) {
        if (args.length < 2) {
            player.sendMessage(formatUsage(plugin.tr("commands.missoes.activate_usage"), label));
            return true;
        }

        // Joins all remaining arguments so multi-word names work; for example, "ativar minerar
        // ferro" searches for "minerar ferro".
        String input = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        MissionDefinition mission = missionManager.findMission(input);
        if (mission == null) {
            player.sendMessage(formatUsage(plugin.tr("commands.missoes.not_found", "query", input), label));
            return true;
        }

        String missionId = mission.getId();
        UUID uuid = player.getUniqueId();
        // Cooldown is checked first, so a player on cooldown sees the remaining time even if
        // another mission is active.
        long remaining = missionManager.getCooldownRemaining(uuid, missionId);
        if (remaining > 0) {
            player.sendMessage(plugin.tr("commands.missoes.cooldown", "time", formatTime(remaining)));
            return true;
        }

        // Blocks starting a second mission, but re-activating the mission that is already active
        // passes through to the manager.
        if (missionManager.hasActiveMission(uuid) && !missionManager.isActiveMission(uuid, missionId)) {
            player.sendMessage(plugin.tr("commands.missoes.already_active"));
            return true;
        }

        // Success sends nothing from here; only a false return produces a message.
        if (!missionManager.activateMission(player, missionId)) {
            player.sendMessage(plugin.tr("commands.missoes.activate_failed"));
            return true;
        }

        return true;
    }

    private boolean listMissions(Player player, String[] args, String label) {
        MissionCategory category = null;
        if (args.length >= 2) {
            category = parseCategory(args[1]);
            if (category == null) {
                player.sendMessage(plugin.tr("commands.missoes.invalid_category"));
                return true;
            }
        }

        // Without a category argument this branch is skipped, and only the bare mission IDs are
        // listed, comma separated.
        if (category != null) {
            List<MissionDefinition> missions = missionManager.getMissions(category);
            if (missions.isEmpty()) {
                player.sendMessage(plugin.tr("commands.missoes.none_in_category"));
                return true;
            }
            String categoryName = category.getDisplayName();
            if (label.equals("/quest") || label.equals("/quests")) {
                // The switch has no default, so it compiles only while MissionCategory has exactly
                // these three constants. A new constant needs a case here.
                categoryName = switch (category) {
                    case MOBS -> "Mobs";
                    case MINERACAO -> "Mining";
                    case PLANTACAO -> "Farming";
                };
            }
            player.sendMessage(plugin.tr("commands.missoes.category_header", "category", categoryName));
            for (MissionDefinition mission : missions) {
                player.sendMessage(plugin.tr("commands.missoes.category_item", "id", mission.getId(), "name", mission.getDisplayName()));
            }
            return true;
        }

        List<String> ids = missionManager.getMissionIds();
        if (ids.isEmpty()) {
            player.sendMessage(plugin.tr("commands.missoes.none_loaded"));
            return true;
        }

        player.sendMessage(plugin.tr("commands.missoes.ids", "ids", String.join(", ", ids)));
        return true;
    }

    /**
     * Accepts Portuguese words with or without accents, plus English words, case-insensitively.
     * Any other word returns null, which listMissions reports as an invalid category.
     */
    private MissionCategory parseCategory(String input) {
        String value = input.toLowerCase(Locale.ROOT);
        if (value.equals("mobs") || value.equals("mob")) {
            return MissionCategory.MOBS;
        }
        if (value.equals("mineracao") || value.equals("mineração") || value.equals("minerar")
                || value.equals("mining") || value.equals("mine")) {
            return MissionCategory.MINERACAO;
        }
        if (value.equals("plantacao") || value.equals("plantação") || value.equals("planta")
                || value.equals("farming") || value.equals("farm") || value.equals("harvest")) {
            return MissionCategory.PLANTACAO;
        }
        return null;
    }

    private void sendUsage(Player player, String label) {
        for (String line : plugin.trList("commands.missoes.usage")) {
            player.sendMessage(formatUsage(line.replace("{command}", label), label));
        }
    }

    private String formatUsage(String text, String label) {
        // Rewrites "/missao", "/quest" or "/quests" before a word boundary to the alias used. For
        // example, "/missao ativar" with label "/quest" becomes "/quest ativar", and the English
        // replacements below then turn it into "/quest activate".
        String localized = text.replaceAll("/(missao|quests?)\\b", label);
        if (label.equals("/quest") || label.equals("/quests")) {
            localized = localized
                    .replace("ativar", "activate")
                    .replace("listar", "list")
                    .replace("mineracao", "mining")
                    .replace("plantacao", "farming")
                    .replace("missao", "quest")
                    .replace("Missao", "Quest");
        }
        return localized;
    }

    /**
     * Input is in seconds, and hours appear only when non-zero; for example, 3725 gives "01:02:05"
     * and 125 gives "02:05".
     */
    private String formatTime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }
}
