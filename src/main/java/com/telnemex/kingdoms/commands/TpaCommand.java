/*
 * Sends a teleport request from the sender to another online player and owns the pendingRequests
 * map that the accept and deny commands read. The sender passes the combat, preference and
 * dimension checks. The target is then resolved by nickname or account name, and it must be
 * visible, not the sender, and accepting TPA. The request is stored, an expiry task is scheduled,
 * and it is delivered through a Bedrock form, the Java mod bridge, or clickable chat buttons.
 * Without arguments the command tries a selection menu instead. The static helpers canTpa,
 * findDisabledWorld, isDimensionEnabled and dimensionName are shared with the accept command.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.TeamManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class TpaCommand implements CommandExecutor {
    private final Plugin plugin;
    private final TeamManager teamManager;
    /**
     * Maps the target's UUID to the requester's UUID, so each target holds one pending request and
     * a newer request replaces an older one. A concurrent map is used because three command
     * classes and scheduled tasks touch it.
     */
    public static final ConcurrentHashMap<UUID, UUID> pendingRequests = new ConcurrentHashMap<>();

    public TpaCommand(Plugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            if (plugin instanceof Main) {
                sender.sendMessage(((Main) plugin).tr("general.players_only"));
            }
            return true;
        }

        // Falls back to the static instance when the constructor received a plugin that is not a
        // Main.
        Main main = plugin instanceof Main ? (Main) plugin : Main.getInstance();
        if (main != null && main.getCombatLogManager() != null && main.getCombatLogManager().isCommandBlocked(player, "tpa")) {
            return true;
        }
        if (main != null && main.getPlayerPreferenceManager() != null && main.getPlayerPreferenceManager().isTpaDisabled(player)) {
            player.sendMessage("§cSeu TPA esta desativado. Use §e/desativar tpa§c para ativar novamente.");
            return true;
        }
        // The sender's own dimension is checked before the arguments, so a player in a disabled
        // dimension cannot even open the menu.
        if (!isDimensionEnabled(player.getWorld())) {
            player.sendMessage(Main.getInstance().tr("commands.tpa.dimension_disabled", "dimension", dimensionName(player.getWorld())));
            return true;
        }
        // With no name, the mod-bridge menu is tried first and then the Bedrock form. If neither
        // opens, returning false makes Bukkit show the command's usage text.
        if (args.length < 1) {
            if (plugin instanceof Main && ((Main) plugin).getJavaModBridgeManager() != null) {
                java.util.ArrayList<Player> candidates = new java.util.ArrayList<>();
                // Candidates exclude the sender and anyone failing canTpa. They are sorted by
                // display name ignoring case, so "alice" comes before "Bob".
                org.bukkit.Bukkit.getOnlinePlayers().stream()
                        .filter(target -> !target.getUniqueId().equals(player.getUniqueId()))
                        .filter(target -> canTpa(teamManager, player, target))
                        .sorted(java.util.Comparator.comparing(target -> displayName((Main) plugin, target), String.CASE_INSENSITIVE_ORDER))
                        .forEach(candidates::add);
                if (((Main) plugin).getJavaModBridgeManager().openTpaMenu(player, candidates)) {
                    return true;
                }
            }
            if (plugin instanceof Main && ((Main) plugin).getBedrockFormsManager() != null
                    && ((Main) plugin).getBedrockFormsManager().isBedrockPlayer(player)) {
                ((Main) plugin).getBedrockFormsManager().openTpaForm(player, false);
                return true;
            }
            return false;
        }

        Player target = findPlayer(main, args[0]);
        if (target == null) {
            player.sendMessage(Main.getInstance().tr("commands.tpa.player_not_found"));
            return true;
        }
        if (!isDimensionEnabled(target.getWorld())) {
            player.sendMessage(Main.getInstance().tr("commands.tpa.dimension_disabled", "dimension", dimensionName(target.getWorld())));
            return true;
        }
        // A vanished target that the sender may not see gets the same not-found reply as a missing
        // player, so vanish is not revealed.
        if (plugin instanceof Main && ((Main) plugin).getVanishManager() != null
                && ((Main) plugin).getVanishManager().isVanished(target.getUniqueId())
                && !((Main) plugin).getVanishManager().canSeeVanished(player)) {
            player.sendMessage(Main.getInstance().tr("commands.tpa.player_not_found"));
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(Main.getInstance().tr("commands.tpa.self_request"));
            return true;
        }

        // This check comes after the self-request check, so naming yourself never reaches the
        // preference message about the target.
        if (main != null && main.getPlayerPreferenceManager() != null && main.getPlayerPreferenceManager().isTpaDisabled(target)) {
            player.sendMessage("§cEsse jogador desativou pedidos de TPA.");
            return true;
        }

        pendingRequests.put(target.getUniqueId(), player.getUniqueId());
        // 600 ticks is 30 seconds at 20 ticks per second. The two-argument remove deletes the
        // entry only if it still points at this requester, so a newer request from someone else to
        // the same target survives the old timer.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> pendingRequests.remove(target.getUniqueId(), player.getUniqueId()), 600L);

        // Exactly one channel delivers the request: a Bedrock form for Bedrock targets, otherwise
        // the mod bridge when it reports delivery, otherwise chat buttons.
        if (plugin instanceof Main && ((Main) plugin).getBedrockFormsManager() != null
                && ((Main) plugin).getBedrockFormsManager().isBedrockPlayer(target)) {
            ((Main) plugin).getBedrockFormsManager().sendTpaRequestForm(target, player);
        } else if (plugin instanceof Main && ((Main) plugin).getJavaModBridgeManager() != null
                && ((Main) plugin).getJavaModBridgeManager().sendTpaRequest(target, player)) {
            // The mod bridge already delivered the request.
        } else {
            // The buttons run /aceitar or /negar with the requester's account name, which those
            // commands resolve through their own findPlayer.
            Component accept = Component.text(Main.getInstance().tr("commands.tpa.accept_button"))
                    .color(NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/aceitar " + player.getName()));

            Component deny = Component.text(Main.getInstance().tr("commands.tpa.deny_button"))
                    .color(NamedTextColor.RED)
                    .clickEvent(ClickEvent.runCommand("/negar " + player.getName()));

            if (!(plugin instanceof Main)) {
                target.sendMessage(Component.text(Main.getInstance().tr("commands.tpa.request_message", "player", displayName(Main.getInstance(), player)))
                        .append(accept).append(Component.text(" ")).append(deny));
            } else {
                target.sendMessage(Component.text(Main.getInstance().tr("commands.tpa.request_message", "player", displayName((Main) plugin, player)))
                        .append(accept).append(Component.text(" ")).append(deny));
            }
        }

        player.sendMessage(Main.getInstance().tr("commands.tpa.sent", "player", displayName(main, target)));
        return true;
    }

    /**
     * A nickname match wins, so if one player's nickname equals another player's account name, the
     * nickname holder is returned.
     */
    private static Player findPlayer(Main plugin, String name) {
        if (plugin != null && plugin.getNicknameManager() != null) {
            Player byNickname = plugin.getNicknameManager().findPlayerByName(name);
            if (byNickname != null) {
                return byNickname;
            }
        }
        return org.bukkit.Bukkit.getPlayer(name);
    }

    private static String displayName(Main plugin, Player player) {
        if (player == null) {
            return "";
        }
        return plugin != null && plugin.getNicknameManager() != null
                ? plugin.getNicknameManager().getDisplayName(player)
                : player.getName();
    }

    /**
     * True only when both players exist, neither has TPA disabled in preferences, and both stand
     * in enabled dimensions.
     */
    public static boolean canTpa(TeamManager teamManager, Player first, Player second) {
        if (first == null || second == null) {
            return false;
        }
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getPlayerPreferenceManager() != null
                && (plugin.getPlayerPreferenceManager().isTpaDisabled(first)
                || plugin.getPlayerPreferenceManager().isTpaDisabled(second))) {
            return false;
        }
        return isDimensionEnabled(first.getWorld()) && isDimensionEnabled(second.getWorld());
    }

    /**
     * Returns the first player's world if it is disabled, else the second's, else null;
     * dimensionName turns null into an empty string.
     */
    public static World findDisabledWorld(Player first, Player second) {
        if (first != null && !isDimensionEnabled(first.getWorld())) {
            return first.getWorld();
        }
        if (second != null && !isDimensionEnabled(second.getWorld())) {
            return second.getWorld();
        }
        return null;
    }

    /**
     * A missing world or plugin instance counts as enabled. Each standard environment reads its
     * own config flag, and the default of true means an absent key allows TPA. Any other
     * environment is always allowed.
     */
    public static boolean isDimensionEnabled(World world) {
        if (world == null || Main.getInstance() == null) {
            return true;
        }
        return switch (world.getEnvironment()) {
            case NORMAL -> Main.getInstance().getConfig().getBoolean("tpa.dimensions.overworld", true);
            case NETHER -> Main.getInstance().getConfig().getBoolean("tpa.dimensions.nether", true);
            case THE_END -> Main.getInstance().getConfig().getBoolean("tpa.dimensions.end", true);
            default -> true;
        };
    }

    /**
     * Gives fixed labels for the three standard environments and falls back to the world's own
     * name for anything else.
     */
    public static String dimensionName(World world) {
        if (world == null) {
            return "";
        }
        return switch (world.getEnvironment()) {
            case NORMAL -> "Overworld";
            case NETHER -> "Nether";
            case THE_END -> "End";
            default -> world.getName();
        };
    }
}
