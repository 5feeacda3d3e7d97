/*
 * Decides which slash commands a player sees in the client's command list and which ones they may
 * run. The decision uses the static name sets filled in the static block, plus the config lists
 * access.extraAllowedCommands and access.extraVisibleCommands. Both handlers check player state
 * first: a pending login, then a pending Discord link. Operators, kingdoms.admin holders and DONO
 * team or cargo members then skip the per-command rules, which only restricted players face.
 * onCommandSend trims the list sent to the client, while onCommandUse cancels a typed command and
 * replies with a translated message. Names are compared lowercased with any "namespace:" prefix
 * removed, and the active translation language picks which alias set is hidden from the list.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class CommandAccessListener implements Listener {

    /**
     * Base names a restricted player may run when no aura permission manager is present;
     * isCommandAllowed ignores this set once that manager exists.
     */
    public static final Set<String> allowedCommands = new HashSet<>();
    /**
     * Filled from allowedCommands at the end of the allowed block and then stripped of
     * vipCommands. VIP names therefore reach the list only through the hasVipAccess branch of
     * isCommandVisible.
     */
    public static final Set<String> visibleCommands = new HashSet<>();
    /**
     * Taking these out of visibleCommands only changes what is listed. They stay in
     * allowedCommands, so isCommandAllowed still accepts them when typed.
     */
    private static final Set<String> vipCommands = new HashSet<>();
    /**
     * Commands accepted before authentication: the login/registration names and the resource-pack
     * names.
     */
    private static final Set<String> authBypassCommands = new HashSet<>();
    /**
     * The only commands listed or runnable while the Discord link gate is pending.
     */
    private static final Set<String> discordLinkCommands = new HashSet<>();
    /**
     * Names hidden from the command list when the active language is en-US.
     */
    private static final Set<String> englishHiddenCommands = new HashSet<>();
    /**
     * Names hidden from the command list in every language other than en-US.
     */
    private static final Set<String> hiddenCommands = new HashSet<>();
    /**
     * Hidden from the list in every language; "quests" is still in allowedCommands, so typing it
     * works.
     */
    private static final Set<String> neverShownCommands = new HashSet<>();

    private final Main plugin;

    static {
        authBypassCommands.add("registrar");
        authBypassCommands.add("entrar");
        authBypassCommands.add("register");
        authBypassCommands.add("login");

        authBypassCommands.add("textura");
        authBypassCommands.add("texture");
        authBypassCommands.add("resourcepack");
        authBypassCommands.add("pack");

        discordLinkCommands.add("vincular");
        discordLinkCommands.add("link");

        allowedCommands.add("registrar");
        allowedCommands.add("entrar");
        allowedCommands.add("register");
        allowedCommands.add("login");

        allowedCommands.add("kit");
        allowedCommands.add("kits");
        allowedCommands.add("kitmenu");
        allowedCommands.add("missao");
        allowedCommands.add("quest");
        allowedCommands.add("quests");
        allowedCommands.add("cancelar");
        allowedCommands.add("cancel");
        allowedCommands.add("regras");
        allowedCommands.add("ajuda");
        allowedCommands.add("rules");
        allowedCommands.add("help");
        allowedCommands.add("menu");
        allowedCommands.add("loja");
        allowedCommands.add("playerloja");
        allowedCommands.add("shop");
        allowedCommands.add("saldo");
        allowedCommands.add("balance");
        allowedCommands.add("enviarpix");
        allowedCommands.add("pay");

        allowedCommands.add("tpa");
        allowedCommands.add("aceitar");
        allowedCommands.add("negar");
        allowedCommands.add("accept");
        allowedCommands.add("deny");
        allowedCommands.add("duelo");
        allowedCommands.add("duel");

        allowedCommands.add("warp");
        allowedCommands.add("spawn");
        allowedCommands.add("lobby");
        allowedCommands.add("rtp");
        allowedCommands.add("sethome");
        allowedCommands.add("home");
        allowedCommands.add("delhome");
        allowedCommands.add("back");

        allowedCommands.add("chave");
        allowedCommands.add("redeemkey");
        allowedCommands.add("bau");
        allowedCommands.add("enderchest");
        allowedCommands.add("topo");
        allowedCommands.add("top");
        allowedCommands.add("craft");
        allowedCommands.add("bigorna");
        allowedCommands.add("anvil");
        allowedCommands.add("kitvip");

        allowedCommands.add("graveto");
        allowedCommands.add("mobstick");
        allowedCommands.add("cla");
        allowedCommands.add("clan");
        allowedCommands.add("c");
        allowedCommands.add("terreno");
        allowedCommands.add("claim");
        allowedCommands.add("vincular");
        allowedCommands.add("link");
        allowedCommands.add("mudarsenha");
        allowedCommands.add("changepassword");
        allowedCommands.add("mudarnick");
        allowedCommands.add("apelido");
        allowedCommands.add("changenick");
        allowedCommands.add("nick");
        allowedCommands.add("skin");
        allowedCommands.add("textura");
        allowedCommands.add("texture");
        allowedCommands.add("resourcepack");
        allowedCommands.add("pack");

        allowedCommands.add("tell");
        allowedCommands.add("g");
        allowedCommands.add("l");

        allowedCommands.add("autopickup");
        allowedCommands.add("ap");
        allowedCommands.add("pvp");

        allowedCommands.add("desativar");

        // Must run after every allowedCommands.add and before the VIP removal. A name added to
        // allowedCommands below this line would be runnable but never listed.
        visibleCommands.addAll(allowedCommands);

        vipCommands.add("bau");
        vipCommands.add("enderchest");
        vipCommands.add("topo");
        vipCommands.add("top");
        vipCommands.add("craft");
        vipCommands.add("bigorna");
        vipCommands.add("anvil");
        vipCommands.add("kitvip");
        vipCommands.add("terreno");
        vipCommands.add("claim");
        vipCommands.add("mudarnick");
        vipCommands.add("apelido");
        vipCommands.add("changenick");
        vipCommands.add("nick");
        visibleCommands.removeAll(vipCommands);

        englishHiddenCommands.add("registrar");
        englishHiddenCommands.add("entrar");
        englishHiddenCommands.add("mudarsenha");
        englishHiddenCommands.add("mudarnick");
        englishHiddenCommands.add("apelido");
        englishHiddenCommands.add("textura");
        englishHiddenCommands.add("multiconta");
        englishHiddenCommands.add("missao");
        englishHiddenCommands.add("cancelar");
        englishHiddenCommands.add("regras");
        englishHiddenCommands.add("ajuda");
        englishHiddenCommands.add("loja");
        englishHiddenCommands.add("playerloja");
        englishHiddenCommands.add("saldo");
        englishHiddenCommands.add("enviarpix");
        englishHiddenCommands.add("aceitar");
        englishHiddenCommands.add("negar");
        englishHiddenCommands.add("duelo");
        englishHiddenCommands.add("chave");
        englishHiddenCommands.add("kits");
        englishHiddenCommands.add("bau");
        englishHiddenCommands.add("topo");
        englishHiddenCommands.add("bigorna");
        englishHiddenCommands.add("graveto");
        englishHiddenCommands.add("cla");
        englishHiddenCommands.add("terreno");
        englishHiddenCommands.add("vincular");
        englishHiddenCommands.add("desvincular");
        englishHiddenCommands.add("protecao");
        englishHiddenCommands.add("holograma");
        englishHiddenCommands.add("setvip");
        englishHiddenCommands.add("entregarcargo");
        englishHiddenCommands.add("criarcargo");
        englishHiddenCommands.add("expirarvip");
        englishHiddenCommands.add("gerarchave");
        englishHiddenCommands.add("resetkitvip");
        englishHiddenCommands.add("dinheiro");
        englishHiddenCommands.add("desativar");

        hiddenCommands.add("register");
        hiddenCommands.add("login");
        hiddenCommands.add("changepassword");
        hiddenCommands.add("changenick");
        hiddenCommands.add("texture");
        hiddenCommands.add("resourcepack");
        hiddenCommands.add("pack");
        hiddenCommands.add("kitmenu");
        hiddenCommands.add("multiaccount");
        hiddenCommands.add("quest");
        hiddenCommands.add("cancel");
        hiddenCommands.add("rules");
        hiddenCommands.add("help");
        hiddenCommands.add("shop");
        hiddenCommands.add("playerloja");
        hiddenCommands.add("balance");
        hiddenCommands.add("pay");
        hiddenCommands.add("accept");
        hiddenCommands.add("deny");
        hiddenCommands.add("duel");
        hiddenCommands.add("redeemkey");
        hiddenCommands.add("enderchest");
        hiddenCommands.add("top");
        hiddenCommands.add("anvil");
        hiddenCommands.add("mobstick");
        hiddenCommands.add("clan");
        hiddenCommands.add("claim");
        hiddenCommands.add("link");
        hiddenCommands.add("unlink");
        hiddenCommands.add("protection");
        hiddenCommands.add("hologram");
        hiddenCommands.add("vipset");
        hiddenCommands.add("setrank");
        hiddenCommands.add("createrank");
        hiddenCommands.add("createcargo");
        hiddenCommands.add("expirevip");
        hiddenCommands.add("generatekey");
        hiddenCommands.add("resetvipkit");
        hiddenCommands.add("moneyadmin");

        neverShownCommands.add("quests");
    }

    public CommandAccessListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority lets this filter run after lower-priority listeners have changed the list.
     * Namespaced entries such as "x:home" are dropped in every branch. Example with en-US active
     * while awaiting login: "login" stays because it is in authBypassCommands and not
     * englishHidden, "entrar" is dropped by isVisibleInLanguage, and "home" is dropped as not
     * pre-auth.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
        Player player = event.getPlayer();

        if (isAwaitingAuth(player)) {
            // cmd is a bare name, so isPreAuthCommand sees one word here. For admins "aurasetup"
            // is therefore listed, since parts.length is 1.
            event.getCommands().removeIf(cmd -> cmd == null || cmd.isBlank() || cmd.indexOf(':') >= 0
                    || !isPreAuthCommand(player, cmd)
                    || !isVisibleInLanguage(cmd));
            return;
        }

        if (isAwaitingDiscordLink(player)) {
            event.getCommands().removeIf(cmd -> cmd == null || cmd.isBlank() || cmd.indexOf(':') >= 0
                    || !isDiscordLinkCommand(cmd)
                    || !isVisibleInLanguage(cmd));
            return;
        }

        // The language filter applies to every player, unrestricted ones included.
        event.getCommands().removeIf(cmd -> cmd == null || cmd.isBlank() || cmd.indexOf(':') >= 0
                || !isVisibleInLanguage(cmd));

        if (!isMenuCapable(player)) {
            event.getCommands().removeIf(cmd -> "menu".equalsIgnoreCase(cmd));
        }

        // Any player who is not a Bedrock admin loses "menuadmin", including operators on Java
        // clients.
        if (!isBedrockAdmin(player)) {
            event.getCommands().removeIf(cmd -> "menuadmin".equalsIgnoreCase(cmd));
        }

        // Unrestricted players keep everything still in the list, including commands of disabled
        // modules.
        if (isUnrestricted(player)) {
            return;
        }

        // Restricted players also lose any command whose module is turned off in the module toggle
        // manager.
        event.getCommands().removeIf(cmd -> cmd == null || cmd.isBlank() || cmd.indexOf(':') >= 0
                || !isCommandVisible(cmd, player)
                || !plugin.getModuleToggleManager().isCommandEnabled(cmd));
    }

    /**
     * ignoreCancelled skips commands another listener already cancelled. getMessage includes the
     * leading slash, and text without one is ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandUse(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        if (isAwaitingAuth(player)) {
            String message = event.getMessage();
            if (message == null || message.length() <= 1 || message.charAt(0) != '/') {
                return;
            }
            String[] parts = message.substring(1).split(" ", 2);
            if (parts[0].isBlank()) {
                return;
            }
            // The whole message is passed, not parts[0], so isPreAuthCommand can check the second
            // word of "/aurasetup language ...".
            if (isPreAuthCommand(player, message)) {
                return;
            }
            event.setCancelled(true);
            // isAwaitingAuth already needed a non-null auth manager. Whether the UUID is
            // registered picks the register prompt or the login prompt.
            if (plugin.getAuthManager() != null && !plugin.getAuthManager().isRegistered(player.getUniqueId())) {
                player.sendMessage(plugin.tr("access.auth_register_first"));
            } else {
                player.sendMessage(plugin.tr("access.auth_login_first"));
            }
            return;
        }

        if (isAwaitingDiscordLink(player)) {
            String message = event.getMessage();
            if (message == null || message.length() <= 1 || message.charAt(0) != '/') {
                return;
            }
            String[] parts = message.substring(1).split(" ", 2);
            if (parts[0].isBlank()) {
                return;
            }
            // Only the first word is checked, so "/link abc" passes and any other command is
            // refused.
            if (isDiscordLinkCommand(parts[0])) {
                return;
            }
            event.setCancelled(true);
            player.sendMessage(plugin.tr("access.discord_link_first"));
            return;
        }

        // Unrestricted players bypass all later checks, including the namespace block.
        if (isUnrestricted(player)) {
            return;
        }

        String message = event.getMessage();
        if (message == null || message.length() <= 1 || message.charAt(0) != '/') {
            return;
        }

        String[] parts = message.substring(1).split(" ", 2);
        if (parts[0].isBlank()) {
            return;
        }

        // Any namespaced form is refused for restricted players, even when the bare name is
        // allowed: "/x:home" is cancelled while "/home" passes.
        if (parts[0].indexOf(':') >= 0) {
            event.setCancelled(true);
            player.sendMessage(plugin.tr("general.use_without_namespace"));
            return;
        }

        // parts[0] has no colon at this point, so stripNamespace only lowercases it.
        String baseName = stripNamespace(parts[0]);

        // Kit commands the protection area manager recognises are let through before the menu,
        // combat-log and allow-list checks.
        if (plugin.getProtectionAreaManager() != null
                && plugin.getProtectionAreaManager().isKitCommand(player, parts[0])) {
            return;
        }

        if ("menu".equals(baseName) && !isMenuCapable(player)) {
            logMenuDebug(player, "preprocess-menu-blocked");
            event.setCancelled(true);
            player.sendMessage(plugin.tr("access.menu_mod_required"));
            return;
        }

        if ("menuadmin".equals(baseName) && !isBedrockAdmin(player)) {
            logMenuDebug(player, "preprocess-menuadmin-blocked");
            event.setCancelled(true);
            player.sendMessage(plugin.tr("menu.admin_bedrock_only"));
            return;
        }

        // Combat-log blocking outranks the allow list; the reply fills "time" with the remaining
        // combat seconds.
        if (plugin.getCombatLogManager() != null && plugin.getCombatLogManager().isCommandBlocked(player, baseName)) {
            event.setCancelled(true);
            player.sendMessage(plugin.tr(
                    "commands.combatlog.command_blocked",
                    "time",
                    Long.toString(plugin.getCombatLogManager().getCombatRemainingSeconds(player))));
            return;
        }

        if (isCommandAllowed(player, parts[0])) {
            return;
        }

        // For a command that is not allowed, the reply says the system is disabled when its module
        // is switched off, otherwise the generic unavailable message is sent.
        String moduleName = plugin.getModuleToggleManager().getModuleForCommand(parts[0]);
        if (moduleName != null && !plugin.getModuleToggleManager().isEnabled(moduleName)) {
            event.setCancelled(true);
            player.sendMessage(plugin.tr("general.system_disabled"));
            return;
        }

        event.setCancelled(true);
        player.sendMessage(plugin.tr("general.command_unavailable"));
    }

    /**
     * A null player counts as unrestricted. Otherwise the player needs op, kingdoms.admin,
     * TeamType.DONO, or CargoType.DONO when a cargo manager exists.
     */
    private boolean isUnrestricted(Player player) {
        if (player == null) {
            return true;
        }
        if (player.isOp()) {
            return true;
        }
        if (player.hasPermission("kingdoms.admin")) {
            return true;
        }
        return plugin.getTeamManager().getTeamType(player.getUniqueId()) == TeamType.DONO
                || (plugin.getCargoManager() != null
                && plugin.getCargoManager().getCargoType(player.getUniqueId()) == CargoType.DONO);
    }

    /**
     * True only while the auth manager marks the UUID as awaiting and not yet authenticated. With
     * no auth manager nobody is gated.
     */
    private boolean isAwaitingAuth(Player player) {
        if (player == null) {
            return false;
        }
        if (plugin.getAuthManager() == null) {
            return false;
        }
        return plugin.getAuthManager().isAwaiting(player.getUniqueId())
                && !plugin.getAuthManager().isAuthenticated(player.getUniqueId());
    }

    private boolean isAwaitingDiscordLink(Player player) {
        if (player == null) {
            return false;
        }
        if (plugin.getDiscordLinkGateManager() == null) {
            return false;
        }
        return plugin.getDiscordLinkGateManager().isPlayerAwaitingLink(player);
    }

    /**
     * With an aura permission manager the static allowedCommands set is not consulted. The config
     * extras are re-read and accepted in both cases.
     */
    private boolean isCommandAllowed(Player player, String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        String baseName = stripNamespace(command);
        if (plugin.getAuraPermissionManager() != null) {
            return plugin.getAuraPermissionManager().canUseCommand(player, baseName)
                    || loadConfigCommands("access.extraAllowedCommands").contains(baseName);
        }
        return allowedCommands.contains(baseName) || loadConfigCommands("access.extraAllowedCommands").contains(baseName);
    }

    /**
     * Same split as isCommandAllowed, plus config-visible names and VIP names for players with VIP
     * access. For example, "bau" is listed for a VIP holder but hidden from others when no
     * permission manager exists.
     */
    private boolean isCommandVisible(String command, Player player) {
        if (command == null || command.isBlank()) {
            return false;
        }
        String baseName = stripNamespace(command);
        if (baseName == null || baseName.isBlank()) {
            return false;
        }
        Set<String> configAllowed = loadConfigCommands("access.extraAllowedCommands");
        Set<String> configVisible = loadConfigCommands("access.extraVisibleCommands");
        if (plugin.getAuraPermissionManager() != null) {
            return plugin.getAuraPermissionManager().canSeeCommand(player, baseName)
                    || configAllowed.contains(baseName)
                    || configVisible.contains(baseName)
                    || (hasVipAccess(player) && vipCommands.contains(baseName));
        }
        return visibleCommands.contains(baseName)
                || configAllowed.contains(baseName)
                || configVisible.contains(baseName)
                || (hasVipAccess(player) && vipCommands.contains(baseName));
    }

    /**
     * Accepts text with or without the slash and splits it on whitespace. "/x:login" becomes
     * "login" and passes. For admins, "/aurasetup" and "/aurasetup language en-US" pass, but
     * "/aurasetup reload" does not.
     */
    private boolean isPreAuthCommand(Player player, String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        String msg = command.charAt(0) == '/' ? command.substring(1) : command;
        String[] parts = msg.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            return false;
        }
        String baseName = stripNamespace(parts[0]);
        if (authBypassCommands.contains(baseName)) {
            return true;
        }
        if (!isAdmin(player)) {
            return false;
        }
        if ("aurasetup".equals(baseName) && parts.length == 1) {
            return true;
        }
        return "aurasetup".equals(baseName) && parts.length >= 2 && "language".equalsIgnoreCase(parts[1]);
    }

    private boolean isDiscordLinkCommand(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        return discordLinkCommands.contains(stripNamespace(command));
    }

    /**
     * Same checks as isUnrestricted plus the VIP manager, except that a null player gets false
     * here rather than true.
     */
    private boolean hasVipAccess(Player player) {
        if (player == null) {
            return false;
        }
        if (player.isOp() || player.hasPermission("kingdoms.admin")) {
            return true;
        }
        if (plugin.getTeamManager().getTeamType(player.getUniqueId()) == TeamType.DONO) {
            return true;
        }
        if (plugin.getCargoManager() != null
                && plugin.getCargoManager().getCargoType(player.getUniqueId()) == CargoType.DONO) {
            return true;
        }
        return plugin.getVipManager() != null && plugin.getVipManager().hasVip(player.getUniqueId());
    }

    /**
     * Lowercases with Locale.ROOT and drops text up to the first colon only if something follows
     * it. "Foo:Bar" gives "bar", "a:b:c" gives "b:c", and "foo:" stays "foo:". A null argument
     * would throw, so callers check for null first.
     */
    private String stripNamespace(String command) {
        String normalized = command.toLowerCase(Locale.ROOT);
        int namespaceIndex = normalized.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < normalized.length()) {
            return normalized.substring(namespaceIndex + 1);
        }
        return normalized;
    }

    /**
     * Reads the config on every call and returns a new set with blank entries skipped and names
     * normalised by stripNamespace.
     */
    private Set<String> loadConfigCommands(String path) {
        Set<String> result = new HashSet<>();
        List<String> values = plugin.getConfig().getStringList(path);
        for (String cmd : values) {
            if (cmd == null || cmd.isBlank()) {
                continue;
            }
            result.add(stripNamespace(cmd));
        }
        return result;
    }

    // Hides the aliases that belong to the language not currently active.
    private boolean isVisibleInLanguage(String command) {
        String normalized = stripNamespace(command);
        if (normalized == null || normalized.isBlank()) {
            return false;
        }
        if (neverShownCommands.contains(normalized)) {
            return false;
        }
        // English applies only when a translation manager exists and reports "en-US" in any case.
        // Otherwise, including with no manager, hiddenCommands is used.
        boolean english = plugin.getTranslationManager() != null
                && "en-US".equalsIgnoreCase(plugin.getTranslationManager().activeLanguage());
        return english ? !englishHiddenCommands.contains(normalized) : !hiddenCommands.contains(normalized);
    }

    private boolean isBedrockPlayer(Player player) {
        if (player == null || plugin.getBedrockFormsManager() == null) {
            return false;
        }
        return plugin.getBedrockFormsManager().isBedrockPlayer(player);
    }

    private boolean isJavaModClient(Player player) {
        if (player == null || plugin.getJavaModBridgeManager() == null) {
            return false;
        }
        return plugin.getJavaModBridgeManager().isModClient(player);
    }

    private boolean isMenuCapable(Player player) {
        return isBedrockPlayer(player) || isJavaModClient(player);
    }

    /**
     * Requires a Bedrock client. Op, kingdoms.admin, the "OP" scoreboard tag or TeamType.DONO then
     * qualifies; cargo type is not checked.
     */
    private boolean isBedrockAdmin(Player player) {
        if (!isBedrockPlayer(player)) {
            return false;
        }
        if (player == null) {
            return false;
        }
        return player.isOp()
                || player.hasPermission("kingdoms.admin")
                || player.getScoreboardTags().contains("OP")
                || plugin.getTeamManager().getTeamType(player.getUniqueId()) == TeamType.DONO;
    }

    private boolean isAdmin(Player player) {
        if (player == null) {
            return false;
        }
        return player.isOp() || player.hasPermission("kingdoms.admin");
    }

    /**
     * Does nothing unless Bedrock debug logging is on. It then logs client detection and the
     * server address at info level and forwards the stage to the forms manager.
     */
    private void logMenuDebug(Player player, String stage) {
        if (player == null || !plugin.isBedrockDebugLoggingEnabled()) {
            return;
        }
        boolean modClient = plugin.getJavaModBridgeManager() != null
                && plugin.getJavaModBridgeManager().isModClient(player);
        boolean bedrockDetected = plugin.getBedrockFormsManager() != null
                && plugin.getBedrockFormsManager().isBedrockPlayer(player);
        plugin.getLogger().info("[AuraEssentials][MenuDebug][" + stage + "] player=" + player.getName()
                + " uuid=" + player.getUniqueId()
                + " modClient=" + modClient
                + " bedrockDetected=" + bedrockDetected
                + " server=" + plugin.getServer().getName() + "@" + plugin.getServer().getIp() + ":" + plugin.getServer().getPort());
        if (plugin.getBedrockFormsManager() != null) {
            plugin.getBedrockFormsManager().logDebug(player, stage);
        }
    }
}
