/*
 * Handles the main clan command. After player, permission and module checks, it lowercases the
 * first argument and dispatches it to one private handler per subcommand; most handlers check the
 * argument count, forward to ClanManager and echo the ActionResult message. Menu-capable views (no
 * arguments, ranking, allies, profile) first ask the Java mod bridge to open a menu and fall back
 * to chat output when it declines. Settings changes read the clan's current ClanSettings and
 * resend every field to update with one value replaced. Unknown subcommands and bad input end in
 * usage or help text, and every path returns true.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ClanManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClanCommand implements CommandExecutor {

    private final Main main;
    private final ClanManager clanManager;

    public ClanCommand(Main main, ClanManager clanManager) {
        this.main = main;
        this.clanManager = clanManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused, since every handler below acts on a
        // Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(main.tr("general.players_only"));
            return true;
        }
        if (!player.hasPermission("kingdoms.cla")) {
            player.sendMessage(main.tr("commands.cla.no_permission"));
            return true;
        }
        if (!main.getModuleToggleManager().isEnabled("cla")) {
            player.sendMessage(main.tr("general.system_disabled"));
            return true;
        }
        // ensureMember runs before any subcommand, including help, so the clan manager has been
        // given this player before any handler or help text runs.
        clanManager.ensureMember(player);
        if (args.length == 0) {
            // Se o jogador tem o Mod Java, abrimos o menu moderno.
            if (main.getJavaModBridgeManager() != null && main.getJavaModBridgeManager().tryClanMenu(player)) {
                return true;
            }
            // Sem o Mod, o fluxo padrao continua via mensagens pelo chat.
            sendHelp(player);
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale; each case
        // accepts a pair of aliases, such as criar/create.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "criar", "create" -> {
                return createClan(player, args);
            }
            case "info" -> {
                // info and members print whatever lines the manager builds for the player's UUID,
                // each sent as its own message.
                sendLines(player, clanManager.getInfoLines(player.getUniqueId()));
                return true;
            }
            case "membros", "members" -> {
                sendLines(player, clanManager.getMemberLines(player.getUniqueId()));
                return true;
            }
            case "ranking", "rank" -> {
                return rank(player);
            }
            case "aliados", "allies" -> {
                return listAllies(player);
            }
            case "aliar", "ally" -> {
                return ally(player, args);
            }
            case "aceitaralianca", "acceptally" -> {
                return acceptAlly(player, args);
            }
            case "removeralianca", "removeally" -> {
                return removeAlly(player, args);
            }
            case "convidar", "invite" -> {
                return invite(player, args);
            }
            case "aceitar", "accept" -> {
                // Accept, leave and delete need no arguments here; the manager decides the outcome
                // and its message is shown whether or not it succeeded.
                player.sendMessage(clanManager.acceptInvite(player).message());
                return true;
            }
            case "sair", "leave" -> {
                player.sendMessage(clanManager.leaveClan(player).message());
                return true;
            }
            case "deletar", "delete" -> {
                player.sendMessage(clanManager.deleteClan(player).message());
                return true;
            }
            case "base" -> {
                return base(player, args);
            }
            case "enderchest" -> {
                return enderChest(player);
            }
            case "setwarp" -> {
                return setWarp(player, args);
            }
            case "warp" -> {
                return warp(player, args);
            }
            case "removerwarp", "removewarp" -> {
                return removeWarp(player, args);
            }
            case "banco", "bank" -> {
                return bank(player, args);
            }
            case "guardar", "deposit" -> {
                return bankTransaction(player, args, true);
            }
            case "retirar", "withdraw" -> {
                return bankTransaction(player, args, false);
            }
            case "chat" -> {
                return chat(player, args);
            }
            case "perfil", "profile" -> {
                return profile(player);
            }
            case "retag" -> {
                return retag(player, args);
            }
            case "renomear", "rename" -> {
                return rename(player, args);
            }
            case "descricao", "description" -> {
                return description(player, args);
            }
            case "cor", "color" -> {
                return color(player, args);
            }
            case "pvp" -> {
                return pvp(player, args);
            }
            case "expulsar", "kick" -> {
                return kick(player, args);
            }
            case "cargo", "role" -> {
                return role(player, args);
            }
            case "ajuda", "help" -> {
                sendHelp(player);
                return true;
            }
            default -> {
                // Unknown subcommands show the same help as ajuda/help rather than an error.
                sendHelp(player);
                return true;
            }
        }
    }

    private boolean createClan(Player player, String[] args) {
        if (!player.hasPermission("kingdoms.cla.create")) {
            player.sendMessage(main.tr("commands.cla.no_permission_create"));
            return true;
        }
        // Creation is gated twice: the create permission always, and, when
        // cla.features.adminOnlyCreate is true (default false), operator status or kingdoms.admin
        // as well.
        if (main.getConfig().getBoolean("cla.features.adminOnlyCreate", false)
                && !player.isOp() && !player.hasPermission("kingdoms.admin")) {
            player.sendMessage(main.tr("commands.cla.no_permission_create"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.create_usage"));
            return true;
        }
        // The third argument is taken as a color only if isColorName accepts it. Traces: [criar,
        // ABC] gives name ABC and color white; [criar, ABC, red] gives name ABC and color red;
        // [criar, ABC, red, Red, Wolves] gives name "Red Wolves" and color red; [criar, ABC,
        // Night, Wolves] gives name "Night Wolves" and color white.
        String color = "white";
        String name = args[1];
        if (args.length >= 3) {
            if (isColorName(args[2])) {
                color = args[2];
                name = args.length >= 4 ? joinArgs(args, 3) : args[1];
            } else {
                name = joinArgs(args, 2);
            }
        }
        // args[1] is always sent as its own first value, separate from the display name worked out
        // above.
        player.sendMessage(clanManager.create(player, args[1], name, color).message());
        return true;
    }

    private boolean invite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.invite_usage"));
            return true;
        }
        // getPlayerExact only matches an online player by full name, so offline or partial names
        // end here.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(main.tr("commands.cla.target_online"));
            return true;
        }
        ClanManager.ActionResult result = clanManager.invite(player, target);
        player.sendMessage(result.message());
        // The invitee is told only after a successful invite, and the tag is read after the invite
        // call returns.
        if (result.isSuccess()) {
            String tag = clanManager.getClanTag(player.getUniqueId());
            // The invitee gets two lines: the notice with the inviter's name and tag, then the
            // accept hint.
            target.sendMessage(main.tr("commands.cla.invited_notice", "player", player.getName(), "tag", tag));
            target.sendMessage(main.tr("commands.cla.accept_hint"));
        }
        return true;
    }

    private boolean rank(Player player) {
        // Preferimos abrir o menu do Mod Java; se nao tiver, usamos o ranking no chat.
        if (main.getJavaModBridgeManager() != null && main.getJavaModBridgeManager().tryRankMenu(player)) {
            return true;
        }
        List<ClanManager.RankingEntry> ranking = clanManager.getRanking(player.getUniqueId());
        if (ranking.isEmpty()) {
            player.sendMessage(main.tr("commands.cla.rank_empty"));
            return true;
        }
        player.sendMessage(main.tr("commands.cla.rank_header"));
        // At most ten entries are printed, in the order getRanking returns them; the player's own
        // clan gets an aqua asterisk marker, others a gray dash.
        for (int i = 0; i < Math.min(ranking.size(), 10); i++) {
            ClanManager.RankingEntry entry = ranking.get(i);
            String marker = entry.isOwnClan() ? ChatColor.AQUA + " * " : ChatColor.GRAY + " - ";
            // Each placeholder name is followed by its value; rank and counts are converted to
            // strings first.
            player.sendMessage(main.tr(
                    "commands.cla.rank_item",
                    "marker", marker,
                    "position", String.valueOf(entry.getRank()),
                    "tag", entry.getTag(),
                    "name", entry.name(),
                    "members", String.valueOf(entry.getMemberCount()),
                    "allies", String.valueOf(entry.getAllyCount())
            ));
        }
        return true;
    }

    private boolean listAllies(Player player) {
        // Preferimos abrir a lista de aliados pelo menu; se nao tiver, mostramos no chat.
        if (main.getJavaModBridgeManager() != null && main.getJavaModBridgeManager().tryAlliesMenu(player)) {
            return true;
        }
        // A null result means the player has no clan, which ends the listing with the no-clan
        // message.
        ClanManager.AllianceInfo clan = clanManager.getClanOf(player);
        if (clan == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        // The allies header is always sent; the pending section appears only when there are
        // pending alliances.
        player.sendMessage(main.tr("commands.cla.allies_header", "tag", clan.getTag()));
        if (clan.getAllies().isEmpty()) {
            player.sendMessage(main.tr("commands.cla.allies_none"));
        } else {
            for (ClanManager.ClanReference ally : clan.getAllies()) {
                player.sendMessage(main.tr("commands.cla.allies_item", "tag", ally.getTag(), "name", ally.name()));
            }
        }
        if (!clan.getPendingAllies().isEmpty()) {
            player.sendMessage(main.tr("commands.cla.pending_header"));
            for (ClanManager.ClanReference pending : clan.getPendingAllies()) {
                player.sendMessage(main.tr("commands.cla.pending_item", "tag", pending.getTag()));
            }
        }
        return true;
    }

    private boolean ally(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.ally_usage"));
            return true;
        }
        // ally, acceptAlly and removeAlly pass args[1] to the manager as typed and ignore any
        // further arguments.
        player.sendMessage(clanManager.ally(player, args[1]).message());
        return true;
    }

    private boolean acceptAlly(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.accept_ally_usage"));
            return true;
        }
        player.sendMessage(clanManager.acceptAlly(player, args[1]).message());
        return true;
    }

    private boolean removeAlly(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.remove_ally_usage"));
            return true;
        }
        player.sendMessage(clanManager.removeAlly(player, args[1]).message());
        return true;
    }

    private boolean base(Player player, String[] args) {
        // Only a second argument of set (any case) saves the base; no argument or any other word
        // teleports to it.
        if (args.length >= 2 && args[1].equalsIgnoreCase("set")) {
            player.sendMessage(clanManager.setBase(player).message());
            return true;
        }
        player.sendMessage(clanManager.teleportBase(player).message());
        return true;
    }

    private boolean enderChest(Player player) {
        player.sendMessage(clanManager.enderChest(player).message());
        return true;
    }

    private boolean setWarp(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.setwarp_usage"));
            return true;
        }
        // setwarp, warp and removewarp each need a warp name in args[1]; any further arguments are
        // ignored.
        player.sendMessage(clanManager.setWarp(player, args[1]).message());
        return true;
    }

    private boolean warp(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.warp_usage"));
            return true;
        }
        player.sendMessage(clanManager.warp(player, args[1]).message());
        return true;
    }

    private boolean removeWarp(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.remove_warp_usage"));
            return true;
        }
        player.sendMessage(clanManager.removeWarp(player, args[1]).message());
        return true;
    }

    private boolean bank(Player player, String[] args) {
        // With no further argument the balance is shown; otherwise the trimmed, lowercased second
        // argument picks deposit or withdraw, and the amount is read from the third argument.
        if (args.length == 1) {
            return bankStatus(player);
        }
        return switch (args[1].trim().toLowerCase(Locale.ROOT)) {
            case "guardar", "deposit" -> deposit(player, args);
            case "retirar", "withdraw" -> withdraw(player, args);
            default -> {
                player.sendMessage(main.tr("commands.cla.bank_usage"));
                yield true;
            }
        };
    }

    private boolean bankStatus(Player player) {
        // A null BankInfo means the player has no clan.
        ClanManager.BankInfo bank = clanManager.getClanBank(player);
        if (bank == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        player.sendMessage(main.tr("commands.cla.bank_status", "amount", bank.getBalance()));
        return true;
    }

    private boolean deposit(Player player, String[] args) {
        // parseAmount has already messaged the player when it returns -1, so a non-positive result
        // just ends the command.
        double amount = parseAmount(args, 2, player, main.tr("commands.cla.deposit_usage"));
        if (amount <= 0) {
            return true;
        }
        player.sendMessage(clanManager.deposit(player, amount).message());
        return true;
    }

    private boolean withdraw(Player player, String[] args) {
        double amount = parseAmount(args, 2, player, main.tr("commands.cla.withdraw_usage"));
        if (amount <= 0) {
            return true;
        }
        player.sendMessage(clanManager.withdraw(player, amount).message());
        return true;
    }

    private boolean bankTransaction(Player player, String[] args, boolean deposit) {
        if (args.length < 2) {
            // Only the amount is required here, since the direction comes from which alias was
            // used.
            player.sendMessage(main.tr(deposit ? "commands.cla.deposit_usage" : "commands.cla.withdraw_usage"));
            return true;
        }
        // Rebuilds the arguments into the bank shape so the amount sits at index 2: /cla guardar
        // 50 becomes {banco, guardar, 50}. Anything after the amount is dropped.
        String[] forwarded = {"banco", deposit ? "guardar" : "retirar", args[1]};
        return deposit ? deposit(player, forwarded) : withdraw(player, forwarded);
    }

    private boolean chat(Player player, String[] args) {
        // With no mode given, toggle is sent; how each mode is read is up to toggleChat.
        String mode = args.length >= 2 ? args[1] : "toggle";
        player.sendMessage(clanManager.toggleChat(player, mode).message());
        return true;
    }

    private boolean profile(Player player) {
        // Preferimos abrir o perfil do Clã pelo menu do Mod Java.
        if (main.getJavaModBridgeManager() != null && main.getJavaModBridgeManager().tryProfileMenu(player)) {
            return true;
        }
        // Without the menu, the profile falls back to the same lines as the info subcommand.
        sendLines(player, clanManager.getInfoLines(player.getUniqueId()));
        return true;
    }

    private boolean retag(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.retag_usage"));
            return true;
        }
        // update takes the whole set of settings, so the current ClanSettings is read first and
        // every field but the tag is passed back unchanged, including createdAt, updatedAt and
        // level; rename, description, color and pvp below follow the same pattern.
        ClanManager.ClanSettings clan = clanManager.getOwnClan(player);
        if (clan == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        player.sendMessage(clanManager.update(
                player,
                args[1],
                clan.getName(),
                clan.description(),
                clan.getColor(),
                clan.isPvp(),
                clan.getCreatedAt(),
                clan.getUpdatedAt(),
                clan.getLevel()
        ).message());
        return true;
    }

    private boolean rename(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.rename_usage"));
            return true;
        }
        ClanManager.ClanSettings clan = clanManager.getOwnClan(player);
        if (clan == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        // The name is every argument after the subcommand joined with spaces, so multi-word names
        // work: [rename, Night, Wolves] gives "Night Wolves".
        player.sendMessage(clanManager.update(
                player,
                clan.getTag(),
                joinArgs(args, 1),
                clan.description(),
                clan.getColor(),
                clan.isPvp(),
                clan.getCreatedAt(),
                clan.getUpdatedAt(),
                clan.getLevel()
        ).message());
        return true;
    }

    private boolean description(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.description_usage"));
            return true;
        }
        ClanManager.ClanSettings clan = clanManager.getOwnClan(player);
        if (clan == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        // Like rename, the description is all remaining arguments joined by single spaces.
        player.sendMessage(clanManager.update(
                player,
                clan.getTag(),
                clan.getName(),
                joinArgs(args, 1),
                clan.getColor(),
                clan.isPvp(),
                clan.getCreatedAt(),
                clan.getUpdatedAt(),
                clan.getLevel()
        ).message());
        return true;
    }

    private boolean color(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.color_usage"));
            return true;
        }
        ClanManager.ClanSettings clan = clanManager.getOwnClan(player);
        if (clan == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        // Only the color field changes, and args[1] is passed as typed.
        player.sendMessage(clanManager.update(
                player,
                clan.getTag(),
                clan.getName(),
                clan.description(),
                args[1],
                clan.isPvp(),
                clan.getCreatedAt(),
                clan.getUpdatedAt(),
                clan.getLevel()
        ).message());
        return true;
    }

    private boolean pvp(Player player, String[] args) {
        ClanManager.ClanSettings clan = clanManager.getOwnClan(player);
        if (clan == null) {
            player.sendMessage(main.tr("commands.cla.no_clan"));
            return true;
        }
        // The mode defaults to toggle. The on and off words set the flag, status prints the
        // current state, and any other word, including toggle, flips it: with pvp on, /cla pvp x
        // turns it off.
        String mode = args.length >= 2 ? args[1].trim().toLowerCase(Locale.ROOT) : "toggle";
        boolean newPvp = switch (mode) {
            case "on", "ligar", "ligado", "ativar", "ativo" -> true;
            case "off", "desligar", "desligado", "desativar", "inativo" -> false;
            case "status" -> {
                player.sendMessage(main.tr("commands.cla.pvp_status", "state", main.tr(clan.isPvp() ? "commands.cla.state_enabled" : "commands.cla.state_disabled")));
                yield clan.isPvp();
            }
            default -> !clan.isPvp();
        };
        // The status branch has already replied, so it returns before update and the settings are
        // left untouched.
        if ("status".equals(mode)) {
            return true;
        }
        player.sendMessage(clanManager.update(
                player,
                clan.getTag(),
                clan.getName(),
                clan.description(),
                clan.getColor(),
                newPvp,
                clan.getCreatedAt(),
                clan.getUpdatedAt(),
                clan.getLevel()
        ).message());
        return true;
    }

    private boolean kick(Player player, String[] args) {
        // The target name is passed as typed, with no online lookup, unlike invite.
        if (args.length < 2) {
            player.sendMessage(main.tr("commands.cla.kick_usage"));
            return true;
        }
        player.sendMessage(clanManager.kick(player, args[1]).message());
        return true;
    }

    private boolean role(Player player, String[] args) {
        // Needs both a target name in args[1] and a role word in args[2]; an unrecognised role
        // word is reported before the manager is called.
        if (args.length < 3) {
            player.sendMessage(main.tr("commands.cla.role_usage"));
            return true;
        }
        ClanManager.ClanRole role = parseRole(args[2]);
        if (role == null) {
            player.sendMessage(main.tr("commands.cla.invalid_role"));
            return true;
        }
        // setRole gets the raw target name and the parsed role, and its message is shown either
        // way.
        player.sendMessage(clanManager.setRole(player, args[1], role).message());
        return true;
    }

    private void sendHelp(Player player) {
        // Help is the configured usage list, then one accept line that names the pending invite's
        // clan tag when getPendingInviteTag returns one, then the usage tail.
        String pendingTag = clanManager.getPendingInviteTag(player.getUniqueId());
        for (String line : main.trList("commands.cla.usage")) {
            player.sendMessage(line);
        }
        if (pendingTag != null) {
            player.sendMessage(main.tr("commands.cla.accept_pending", "tag", pendingTag));
        } else {
            player.sendMessage(main.tr("commands.cla.accept_plain"));
        }
        for (String line : main.trList("commands.cla.usage_tail")) {
            player.sendMessage(line);
        }
    }

    private void sendLines(Player player, List<String> lines) {
        // Sends each line as its own chat message in list order; an empty list sends nothing.
        for (String line : lines) {
            player.sendMessage(line);
        }
    }

    /**
     * Maps the accepted role aliases, ignoring case and surrounding spaces, onto ClanRole; blank
     * or unknown input gives null, which role() reports as invalid.
     */
    private ClanManager.ClanRole parseRole(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "sub", "subdono", "sub-dono" -> ClanManager.ClanRole.SUBOWNER;
            case "membro", "member" -> ClanManager.ClanRole.MEMBER;
            case "owner", "dono", "lider", "leader" -> ClanManager.ClanRole.OWNER;
            default -> null;
        };
    }

    /**
     * Joins args from startIndex onward with single spaces, and returns an empty string when
     * startIndex is at or past the end.
     */
    private String joinArgs(String[] args, int startIndex) {
        StringBuilder builder = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Returns -1 as a failure marker after sending the usage line (argument missing) or the
     * invalid-amount line (unparsable or not positive). Commas count as decimal points, so "2,5"
     * parses as 2.5.
     */
    private double parseAmount(String[] args, int index, Player player, String usage) {
        if (args.length <= index) {
            player.sendMessage(usage);
            return -1;
        }
        try {
            double value = Double.parseDouble(args[index].replace(',', '.'));
            if (value <= 0) {
                player.sendMessage(main.tr("clan.result.invalid_amount"));
                return -1;
            }
            return value;
        } catch (NumberFormatException exception) {
            player.sendMessage(main.tr("clan.result.invalid_amount"));
            return -1;
        }
    }

    /**
     * Accepts exactly the ten listed color names, ignoring case and surrounding spaces; null or
     * blank input is false.
     */
    private boolean isColorName(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "white", "gray", "black", "red", "orange", "yellow", "lime", "cyan", "blue", "purple" -> true;
            default -> false;
        };
    }
}
