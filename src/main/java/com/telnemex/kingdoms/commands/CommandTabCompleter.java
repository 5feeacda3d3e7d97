/*
 * Produces tab suggestions from the compact SPECS table instead of per-command code. For a command
 * it looks up the spec and checks the gate. It then scans the rules for the first one whose
 * argument number equals the count of typed arguments and whose conditions hold. That rule's
 * tokens are expanded to words or live lists and filtered by the prefix being typed. English mode,
 * chosen by alias or by the active language, only changes which form of a "pt/en" token is shown.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.AuctionManager;
import com.telnemex.kingdoms.managers.ModuleRegistry;
import com.telnemex.kingdoms.managers.ProtectionAreaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One completer for the plug-in's commands, driven by SPECS. A spec is "gate|rule;rule...": the
 * gate is empty (anyone), "op", "admin" or a permission node (op and admin pass too). A rule
 * "N k=a,b:values" completes argument N when argument k is one of the words; the first rule that
 * fits wins. "pt/en" shows the word of the active language or of an English alias (both match
 * in conditions), and "@name" is a list read from the managers.
 */
public class CommandTabCompleter implements TabCompleter {

    /**
     * Space-separated so it can be appended straight into a rule's value list, as the cla rules
     * do.
     */
    private static final String COLORS = "white gray black red orange yellow lime cyan blue purple";
    /** Aliases whose executors answer in English words whatever the active language. */
    private static final Set<String> ENGLISH_ALIASES = Set.of("shop", "quest", "quests", "claim", "multiaccount", "moneyadmin");
    private static final String TOGGLES = "on,enable,enabled,ativar,ativo,ligar,true,sim,off,disable,disabled,desativar,desligar,false,nao";

    private static final Map<String, String> SPECS = Map.ofEntries(
            Map.entry("setvip", "admin|1:@players;2:@vips none"),
            Map.entry("set", "admin|1:chave/key @cargos remover;2 1=chave,key:@cargos remover;2:@players;3 1=chave,key:@players"),
            Map.entry("expirarvip", "admin|1:@players;2:@vips"),
            Map.entry("gerarchave", "admin|1:@vips;2:infinito/infinite 30d 7d 12h 90m"),
            Map.entry("tpa", "|1:@others"),
            Map.entry("aceitar", "|1:@requester"),
            Map.entry("negar", "|1:@requester"),
            Map.entry("rapidologin", "op|1:@players"),
            Map.entry("resetkitvip", "admin|1:@players"),
            Map.entry("entregarcargo", "admin|1:@players;2:@cargos remover membro"),
            Map.entry("warp", "|1:@warps"),
            Map.entry("delwarp", "admin|1:@warps"),
            Map.entry("gm", "kingdoms.gamemode|1:sobrevivencia/survival criativo/creative aventura/adventure espectador/spectator 0 1 2 3;2:@players"),
            Map.entry("home", "|1:@homes"),
            Map.entry("delhome", "|1:@homes"),
            Map.entry("shopadmin", "op|1:reload list setbuy setsell;2 1=setbuy,setsell:@items"),
            Map.entry("dinheiro", "op|1:adicionar/add remover/remove;2:@players"),
            Map.entry("enviarpix", "|1:@others"),
            Map.entry("loja", "|1:listar/list comprar/buy vender/sell remover/remove;2 1=comprar/buy,vender/sell:@items;"
                    + "3 1=comprar/buy:1 16 32 64;3 1=vender/sell:1 16 32 64 tudo/all"),
            Map.entry("playerloja", "|1:remover/remove"),
            Map.entry("missao", "|1:ativar/activate listar/list;2 1=ativar/activate:@missions;2 1=listar/list:mobs mineracao/mining plantacao/farming"),
            Map.entry("auction", "kingdoms.auction|1:vender/sell comprar/buy remover/remove listar/list;2 1=comprar/buy,remover/remove,cancel:@listings"),
            Map.entry("clearlag", "admin|1:agora/now status"),
            Map.entry("cla", "kingdoms.cla|1:criar/create info membros/members ranking aliados/allies aliar/ally aceitaralianca/acceptally"
                    + " removeralianca/removeally convidar/invite aceitar/accept sair/leave deletar/delete base enderchest setwarp warp"
                    + " removerwarp/removewarp banco/bank guardar/deposit retirar/withdraw chat perfil/profile retag renomear/rename"
                    + " descricao/description cor/color pvp expulsar/kick cargo/role ajuda/help;"
                    + "2 1=convidar/invite:@others;2 1=expulsar/kick,cargo/role:@players;2 1=base:set;2 1=banco/bank:guardar/deposit retirar/withdraw;"
                    + "2 1=cor/color:" + COLORS + ";2 1=pvp:on off status;3 1=cargo/role:subdono membro/member dono/owner;3 1=criar/create:" + COLORS),
            Map.entry("terreno", "|1:pos1 pos2 criar/create permitir/allow remover/remove listar/list deletar/delete ver/view;"
                    + "2 1=permitir/allow,remover/remove:@others"),
            Map.entry("protecao", "admin|1:machado/axe listar/list recarregar/reload info redefinir/redefine deletar/delete"
                    + " permitir/allow remover/remove flag mensagem/message kit inventario/inventory baus/containers ender comandos/commands;"
                    + "2:@areas;3 1=permitir/allow,remover/remove:@players;3 1=flag:@flags;3 1=kit:salvar/save limpar/clear comando/command;"
                    + "3 1=inventario/inventory,baus/containers,ender,comandos/commands:on off;4 1=flag:on off"),
            Map.entry("multiconta", "admin|1:on off listar/list recarregar/reload liberar/allow remover/remove;2 1=liberar/allow:@players;2 1=remover/remove:@bypass"),
            Map.entry("fly", "kingdoms.fly|1:on off"),
            Map.entry("congelar", "admin|1:@others"),
            Map.entry("desativar", "|1:tpa chat logshop pvp;2 1=pvp:status overworld nether end;3 1=pvp:status on off"),
            Map.entry("pvp", "|1:status ativar/enable desativar/disable on off"),
            Map.entry("mudarnick", "|1:resetar/reset"),
            Map.entry("desvincular", "admin|1:@players"),
            Map.entry("skin", "|1:resetar/reset;2 1=resetar/reset:@players"),
            Map.entry("duelo", "|1:@others aceitar recusar pronto status;2 1=aceitar,recusar,negar:@others"),
            Map.entry("aurasetup", "admin|1:help status toggle on off discord alteracoes aplicar rejeitar painel reload language border @modules;"
                    + "2 1=status,lista,list,modulos,modules,toggle,modulo,module," + TOGGLES + ":@modules;"
                    + "2 1=discord:status token canal/channel horas/hours obrigar/force;2 1=language:pt-BR en-US;2 1=border:on off;"
                    + "2 1=scoreboard,placar:on off status;2 1=@modules:on off;3 1=toggle,modulo,module:on off;"
                    + "3 1=discord 2=obrigar,force:on off;3 1=discord 2=canal,channel:limpar/clear"),
            Map.entry("aurapainel", "admin|1:link status tags alteracoes/changes aplicar/apply rejeitar/reject reload"),
            Map.entry("servers", "kingdoms.servers|1:@servers"),
            Map.entry("proxyportal", "kingdoms.proxyportal|1:item/give pos1 pos2 criar/create raio/radius remover/remove listar/list retorno/return"
                    + " fillcmd limparareas/clearareas limpartudo/clearall recarregar/reload;2 1=item/give:@servers;"
                    + "3 1=criar/create,raio/radius:@servers;3 1=retorno/return:spawn portal;4 1=raio/radius:4"),
            Map.entry("autopickup", "kingdoms.autopickup|1:ligar/on desligar/off status"),
            Map.entry("verinv", "kingdoms.inspect|1:@players"),
            Map.entry("verender", "kingdoms.inspect|1:@players"),
            Map.entry("npc", "admin|1:criar/create listar/list remover/remove limparsoltos/cleanup editar/edit;2 1=remover/remove,editar/edit:@npcs;"
                    + "3 1=criar/create:@players;3 1=editar/edit:skin titulo/title descricao/description acao/action atalhomod/modshortcut"
                    + " comando/command renomear/rename posicao/position;4 3=acao/action:menu tpa loja/shop missao/missions chaves/keys comando/command;"
                    + "4 3=atalhomod/modshortcut:on off;4 3=skin:@players;7 3=posicao/position:@worlds"),
            Map.entry("holograma", "admin|1:criar/create listar/list remover/remove editar/edit;2 1=remover/remove,editar/edit:@holos;"
                    + "3 1=editar/edit:titulo/title descricao/description renomear/rename aqui/here posicao/position excluir/exclude"
                    + " incluir/include limparfiltro/clearfilter fundoseparado/splitbackground;"
                    + "4 3=excluir/exclude,incluir/include:@players;4 3=fundoseparado/splitbackground:on off"),
            Map.entry("caixa", "admin|1:darchave/givekey remover/remove criar/create premios/rewards;2 1=darchave/givekey:@players;"
                    + "2 1=remover/remove,premios/rewards:@crates;3 1=darchave/givekey:@crates"));

    private final Main plugin;

    public CommandTabCompleter(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, not null, is returned when nothing matches, so Bukkit falls back to no
        // default suggestions such as player names.
        List<String> suggestions = new ArrayList<>();
        String spec = SPECS.get(command.getName().toLowerCase(Locale.ROOT));
        // Commands without a spec, and an empty argument array, get no suggestions.
        if (spec == null || args.length == 0) {
            return suggestions;
        }
        // Limit 2 keeps any later "|" inside the rules, and every spec in SPECS contains a "|", so
        // index 1 exists.
        String[] gateAndRules = spec.split("\\|", 2);
        if (!passesGate(sender, gateAndRules[0])) {
            return suggestions;
        }
        // Only the last argument, the one being typed, is matched as a prefix, ignoring case, so
        // an empty last argument matches every value.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        // English forms are used when the typed alias is in ENGLISH_ALIASES or the active language
        // is en-US, and a missing translation manager counts as not English.
        boolean english = ENGLISH_ALIASES.contains(alias.toLowerCase(Locale.ROOT)) || (plugin.getTranslationManager() != null
                && "en-US".equals(plugin.getTranslationManager().activeLanguage()));
        for (String rule : gateAndRules[1].split(";")) {
            String[] headAndValues = rule.split(":", 2);
            String[] head = headAndValues[0].trim().split(" ");
            // The head's first number must equal args.length because args holds the argument being
            // typed as its last entry. For example, "/set key " gives args ["key", ""], length 2,
            // so only rules for argument 2 are tried and "2 1=chave,key" fits.
            if (Integer.parseInt(head[0]) != args.length || !conditionsHold(sender, head, args)) {
                continue;
            }
            // Values from every token of the matching rule are merged in order, skipping
            // duplicates. Typing "r" against "1:chave/key @cargos remover" keeps "remover" plus
            // any cargo starting with r.
            for (String token : headAndValues[1].split(" ")) {
                for (String value : expand(sender, token, english)) {
                    if (value.toLowerCase(Locale.ROOT).startsWith(typed) && !suggestions.contains(value)) {
                        suggestions.add(value);
                    }
                }
            }
            // Only the first fitting rule is used, even if it yields no suggestions.
            break;
        }
        return suggestions;
    }

    /**
     * An empty gate admits everyone and an op always passes. "op" admits only ops, and "admin"
     * also admits holders of kingdoms.admin. Any other gate is a permission node that
     * kingdoms.admin also satisfies.
     */
    private boolean passesGate(CommandSender sender, String gate) {
        return gate.isEmpty() || sender.isOp()
                || (!gate.equals("op") && (sender.hasPermission("kingdoms.admin") || (!gate.equals("admin") && sender.hasPermission(gate))));
    }

    /** Each "k=a,b" condition holds when argument k is one of the words (any language, or a listed value). */
    private boolean conditionsHold(CommandSender sender, String[] head, String[] args) {
        // Index 0 of head is the argument number, so conditions start at index 1, and all of them
        // must hold.
        for (int i = 1; i < head.length; i++) {
            String[] condition = head[i].split("=", 2);
            // Condition indexes are 1-based. Every condition in SPECS names an earlier argument
            // than its rule's number, so the index falls inside args.
            String arg = args[Integer.parseInt(condition[0]) - 1].toLowerCase(Locale.ROOT);
            boolean found = false;
            for (String word : condition[1].split(",")) {
                // A condition word matches either language form, and an "@" word matches any value
                // of that list, as in aurasetup's "2 1=@modules". The english flag does not matter
                // for lists.
                Collection<String> forms = word.startsWith("@") ? expand(sender, word, false) : Arrays.asList(word.split("/"));
                found |= forms.stream().anyMatch(form -> form.equalsIgnoreCase(arg));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private Collection<String> expand(CommandSender sender, String token, boolean english) {
        if (!token.startsWith("@")) {
            String[] forms = token.split("/");
            // A plain token yields one word: the English form when english is set and one exists,
            // otherwise the first form. "infinito/infinite" gives "infinite" in English and
            // "infinito" otherwise, while "status" stays "status".
            return List.of(forms[english && forms.length > 1 ? 1 : 0]);
        }
        // Null for the console, so @others keeps every online player, and @homes and @requester
        // yield nothing.
        UUID self = sender instanceof Player player ? player.getUniqueId() : null;
        boolean admin = sender.isOp() || sender.hasPermission("kingdoms.admin");
        return switch (token) {
            case "@players" -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            case "@others" -> Bukkit.getOnlinePlayers().stream().filter(p -> !p.getUniqueId().equals(self)).map(Player::getName).toList();
            case "@requester" -> {
                // Reads the pending request keyed by the sender's id, and gives the requester's
                // name only while that player is online.
                UUID requester = self == null ? null : TpaCommand.pendingRequests.get(self);
                Player player = requester == null ? null : Bukkit.getPlayer(requester);
                yield player == null ? List.of() : List.of(player.getName());
            }
            case "@worlds" -> Bukkit.getWorlds().stream().map(World::getName).toList();
            case "@vips" -> from(plugin.getVipManager(), m -> m.getVipKeys());
            case "@cargos" -> from(plugin.getCargoManager(), m -> m.getTabCompletions());
            // The "lobby_login" warp is hidden from non-admins, compared ignoring case.
            case "@warps" -> from(plugin.getWarpManager(), m -> m.getWarpNames().stream()
                    .filter(name -> admin || !name.equalsIgnoreCase("lobby_login")).toList());
            case "@homes" -> self == null ? List.of() : from(plugin.getHomeManager(), m -> m.listHomes(self));
            case "@items" -> from(plugin.getShopManager(), m -> m.getItemIds());
            case "@missions" -> from(plugin.getMissionManager(), m -> m.getMissionIds());
            case "@listings" -> from(plugin.getAuctionManager(), m -> m.getCategories().stream().map(AuctionManager.AuctionCategory::getItemKey).toList());
            case "@bypass" -> from(plugin.getMultiAccountManager(), m -> m.listBypassNicknames());
            case "@areas" -> from(plugin.getProtectionAreaManager(), m -> m.getAreaNames());
            case "@flags" -> Arrays.stream(ProtectionAreaManager.ProtectionFlag.values()).map(ProtectionAreaManager.ProtectionFlag::id).toList();
            case "@crates" -> from(plugin.getCrateManager(), m -> m.getCrateIds());
            case "@servers" -> from(plugin.getTransferServerManager(), m -> m.getServers().stream().map(entry -> entry.id()).toList());
            case "@npcs" -> from(plugin.getNpcManager(), m -> m.getNpcs().stream().map(entry -> entry.id()).toList());
            case "@holos" -> from(plugin.getHologramManager(), m -> m.getFloatingTexts().stream().map(text -> text.id()).toList());
            // Module keys plus "scoreboard", which is added even without a toggle manager. The
            // list is copied into a new ArrayList because a stream's toList result cannot be added
            // to.
            case "@modules" -> {
                List<String> keys = new ArrayList<>(from(plugin.getModuleToggleManager(),
                        m -> m.getModules().stream().map(ModuleRegistry.ModuleDescriptor::key).toList()));
                keys.add("scoreboard");
                yield keys;
            }
            // Unknown list names expand to nothing.
            default -> List.of();
        };
    }

    /**
     * A null manager yields an empty list, so a list backed by an absent manager simply offers
     * nothing.
     */
    private static <T> Collection<String> from(T manager, Function<T, Collection<String>> values) {
        return manager == null ? List.of() : values.apply(manager);
    }
}
