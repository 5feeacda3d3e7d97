/*
 * Serves two commands. For the pvp command, a player who gives no argument, status or an on/off
 * word shows or switches their own PvP state through the player PvP manager, while admins use
 * other arguments to allow or block PvP per dimension through the world PvP control. Any other
 * command routed here lets a player flip their TPA, plugin chat or shop-log preference without
 * admin rights, and otherwise offers admins pvp <dimension> on, off or status. Dimension keys come
 * from normalizeWorldName, and a status request without a dimension lists overworld, nether and
 * end.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.PlayerPvpManager;
import com.telnemex.kingdoms.managers.WorldPvpControl;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PvpCommand implements CommandExecutor {
    private final Main plugin;
    private final WorldPvpControl dimensionManager;
    private final PlayerPvpManager pvpStateManager;

    public PvpCommand(Main plugin, WorldPvpControl dimensionManager, PlayerPvpManager pvpStateManager) {
        this.plugin = plugin;
        this.dimensionManager = dimensionManager;
        this.pvpStateManager = pvpStateManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The registered command name, not the label, decides the route, so aliases of pvp still
        // reach handlePvp.
        if (command.getName().equalsIgnoreCase("pvp")) {
            return handlePvp(sender, args);
        }
        // These three preference toggles are checked before the admin check, so any player can use
        // them; console senders fall through to the admin path.
        if (sender instanceof Player player && args.length >= 1) {
            String action = args[0] == null ? "" : args[0].trim().toLowerCase(Locale.ROOT);
            if (action.equals("tpa")) return handleTpa(player);
            if (action.equals("chat")) return handleChat(player);
            if (action.equals("logshop")) return handleLogshop(player);
        }
        // Admin means op or the kingdoms.admin permission, as isAdmin checks.
        if (!isAdmin(sender)) { sender.sendMessage(plugin.tr("general.no_permission")); return true; }
        if (args.length >= 1 && args[0].equalsIgnoreCase("pvp")) {
            if (args.length == 2 && args[1].equalsIgnoreCase("status")) {
                sender.sendMessage(dimensionStatus("overworld"));
                sender.sendMessage(dimensionStatus("nether"));
                sender.sendMessage(dimensionStatus("end"));
                return true;
            }
            if (args.length < 3) { sender.sendMessage(plugin.tr("commands.desativar.usage")); return true; }
            String dimensionKey = dimensionManager.normalizeWorldName(args[1]);
            if (dimensionKey == null) { sender.sendMessage(plugin.tr("commands.desativar.invalid_dimension")); return true; }
            String action = args[2].trim().toLowerCase(Locale.ROOT);
            if (action.equals("status")) { sender.sendMessage(dimensionStatus(dimensionKey)); return true; }
            // Here on blocks PvP in the dimension and off allows it again. For example, pvp nether
            // on sends the disabled message naming Nether.
            if (action.equals("on")) { dimensionManager.setBlocked(dimensionKey, true); sender.sendMessage(plugin.tr("commands.desativar.disabled", "dimension", dimensionName(dimensionKey))); return true; }
            if (action.equals("off")) { dimensionManager.setBlocked(dimensionKey, false); sender.sendMessage(plugin.tr("commands.desativar.enabled", "dimension", dimensionName(dimensionKey))); return true; }
            sender.sendMessage(plugin.tr("commands.desativar.invalid_mode")); return true;
        }
        sender.sendMessage(plugin.tr("commands.desativar.usage"));
        return true;
    }

    private boolean handlePvp(CommandSender sender, String[] args) {
        // A player whose first argument is empty, status or an enable/disable word goes to their
        // personal state handling, even if they are an admin. Any other argument falls through to
        // the admin dimension handling.
        if (sender instanceof Player player && isPvpArgs(args)) return handlePvpState(player, args);
        if (!isAdmin(sender)) { sender.sendMessage(plugin.tr("general.no_permission")); return true; }
        if (args.length < 1) { sender.sendMessage(plugin.tr("commands.desativar.pvp_usage_status")); return true; }
        String action = args[0].trim().toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            // With a dimension argument only that dimension is shown, and unknown names get the
            // invalid-dimension message.
            if (args.length >= 2) {
                String dimensionKey = dimensionManager.normalizeWorldName(args[1]);
                if (dimensionKey == null) { sender.sendMessage(plugin.tr("commands.desativar.invalid_dimension")); return true; }
                sender.sendMessage(dimensionStatus(dimensionKey));
                return true;
            }
            sender.sendMessage(dimensionStatus("overworld"));
            sender.sendMessage(dimensionStatus("nether"));
            sender.sendMessage(dimensionStatus("end"));
            return true;
        }
        if (args.length < 2) { sender.sendMessage(plugin.tr("commands.desativar.pvp_usage_toggle")); return true; }
        String dimensionKey = dimensionManager.normalizeWorldName(args[1]);
        if (dimensionKey == null) { sender.sendMessage(plugin.tr("commands.desativar.invalid_dimension")); return true; }
        // ativar, desativar, enable and disable are also personal-state words in isPvpArgs, so
        // players never reach these two lines. Console and other non-player senders do.
        if (action.equals("ativar") || action.equals("enable")) { dimensionManager.setBlocked(dimensionKey, false); sender.sendMessage(plugin.tr("commands.desativar.enabled", "dimension", dimensionName(dimensionKey))); return true; }
        if (action.equals("desativar") || action.equals("disable")) { dimensionManager.setBlocked(dimensionKey, true); sender.sendMessage(plugin.tr("commands.desativar.disabled", "dimension", dimensionName(dimensionKey))); return true; }
        sender.sendMessage(plugin.tr("commands.desativar.invalid_action"));
        return true;
    }

    private boolean handlePvpState(Player player, String[] args) {
        // Both the pvp_state module toggle and a missing PvP manager give the system-disabled
        // message before any state is read or changed.
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("pvp_state")) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }
        if (pvpStateManager == null) { player.sendMessage(plugin.tr("general.system_disabled")); return true; }
        if (args.length == 0) { player.sendMessage(buildPvpStatus(player)); return true; }
        String state = args[0].trim().toLowerCase(Locale.ROOT);
        if (state.equals("status")) { player.sendMessage(buildPvpStatus(player)); return true; }
        // Enable words such as on, ligar or enabled and disable words such as off, desligar or
        // disabled set the flag for the player's UUID. Any other word gets only the usage message.
        if (isEnableWord(state)) { pvpStateManager.setPvpEnabled(player.getUniqueId(), true); player.sendMessage(plugin.tr("commands.pvpstate.enabled")); return true; }
        if (isDisableWord(state)) { pvpStateManager.setPvpEnabled(player.getUniqueId(), false); player.sendMessage(plugin.tr("commands.pvpstate.disabled")); return true; }
        player.sendMessage(plugin.tr("commands.pvpstate.usage"));
        return true;
    }

    private boolean handleTpa(Player player) {
        if (plugin.getPlayerPreferenceManager() == null) { player.sendMessage(plugin.tr("general.system_disabled")); return true; }
        // toggleTpaDisabled's true result is read as "now disabled", so both messages follow the manager's
        // return value.
        player.sendMessage(plugin.getPlayerPreferenceManager().toggleTpaDisabled(player)
                ? "§eTPA desativado. Voce nao envia nem recebe pedidos de TPA."
                : "§aTPA ativado. Voce pode enviar e receber pedidos de TPA.");
        return true;
    }

    private boolean handleChat(Player player) {
        if (plugin.getPlayerPreferenceManager() == null) { player.sendMessage(plugin.tr("general.system_disabled")); return true; }
        // A true result from toggleChatDisabled means chat is now off for this player.
        player.sendMessage(plugin.getPlayerPreferenceManager().toggleChatDisabled(player)
                ? "§eChat desativado para voce. Voce nao envia nem recebe mensagens do chat do plugin."
                : "§aChat ativado para voce.");
        return true;
    }

    private boolean handleLogshop(Player player) {
        if (plugin.getPlayerPreferenceManager() == null) { player.sendMessage(plugin.tr("general.system_disabled")); return true; }
        // Unlike the TPA and chat toggles, which use fixed text, these replies come from
        // translation keys.
        player.sendMessage(plugin.getPlayerPreferenceManager().toggleLogshopDisabled(player)
                ? plugin.tr("commands.desativar.logshop_disabled")
                : plugin.tr("commands.desativar.logshop_enabled"));
        return true;
    }

    private boolean isPvpArgs(String[] args) {
        // Null or empty arguments count as pvp arguments, so a bare /pvp from a player shows their
        // own status.
        if (args == null || args.length == 0) return true;
        String state = args[0] == null ? "" : args[0].trim().toLowerCase(Locale.ROOT);
        return state.equals("status") || isEnableWord(state) || isDisableWord(state);
    }

    private boolean isEnableWord(String value) {
        return switch (value) { case "ativar", "enable", "enabled", "on", "ligar", "ligado" -> true; default -> false; };
    }

    private boolean isDisableWord(String value) {
        return switch (value) { case "desativar", "disable", "disabled", "off", "desligar", "desligado" -> true; default -> false; };
    }

    private String buildPvpStatus(Player player) {
        // A missing manager is reported as PvP disabled.
        boolean enabled = pvpStateManager != null && pvpStateManager.isPvpEnabled(player.getUniqueId());
        return plugin.tr("commands.pvpstate.status", "state", enabled ? plugin.tr("commands.pvpstate.state_enabled") : plugin.tr("commands.pvpstate.state_disabled"));
    }

    private String dimensionStatus(String key) {
        // A true result from isBlockedIn is shown with the disabled label, since a blocked
        // dimension has PvP off.
        boolean blocked = dimensionManager.isBlockedIn(key);
        return plugin.tr("commands.desativar.status", "dimension", dimensionName(key), "state", blocked ? plugin.tr("commands.desativar.state_disabled") : plugin.tr("commands.desativar.state_enabled"));
    }

    /**
     * Either op status or the kingdoms.admin permission is enough.
     */
    private boolean isAdmin(CommandSender sender) { return sender.isOp() || sender.hasPermission("kingdoms.admin"); }
    /**
     * Any key other than overworld or nether is displayed as End.
     */
    private String dimensionName(String key) { return "overworld".equals(key) ? "Overworld" : ("nether".equals(key) ? "Nether" : "End"); }
}
