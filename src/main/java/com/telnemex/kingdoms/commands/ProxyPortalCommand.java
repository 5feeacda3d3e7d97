/*
 * Handles an admin command that manages proxy portals: it hands out a portal display item, records
 * two corner positions per player, turns that selection into a teleport area bound to a target
 * server, saves radius routes around vanilla Nether portals, and lists, removes, clears or reloads
 * them. Areas and visual blocks live in ProxyPortalManager, while radius routes live in the
 * plugin's ProxyConnectManager, which can be absent, so each path that touches it checks for null
 * first. The area subcommand needs pos1 and pos2 to have been run beforehand by the same player,
 * because the selection is looked up per player. Every branch ends by returning true, so the
 * server never prints the registered usage text.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ProxyConnectManager;
import com.telnemex.kingdoms.managers.ProxyPortalManager;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ProxyPortalCommand implements CommandExecutor {
    private final Main plugin;
    private final ProxyPortalManager portalManager;

    public ProxyPortalCommand(Main plugin, ProxyPortalManager portalManager) {
        this.plugin = plugin;
        this.portalManager = portalManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused because the subcommands work on a player's
        // inventory, position or selection.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        // Operators pass without any permission node; anyone else needs either the general admin
        // node or the portal-specific one.
        if (!player.isOp() && !player.hasPermission("kingdoms.admin")
                && !player.hasPermission("kingdoms.proxyportal")) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(player, label);
            return true;
        }

        // Subcommand names are matched case-insensitively with the root locale, so "POS1" and
        // "pos1" are the same, and each case accepts Portuguese and English aliases; unknown names
        // fall back to the help text.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "item", "give" -> {
                // With no server argument the item takes the configured nether-portal target
                // server, or an empty string when that key is unset; the group stays empty unless
                // a third argument is given.
                String targetServer = args.length >= 2 ? args[1] : plugin.getConfig().getString("proxyConnect.netherPortal.targetServer", "");
                String group = args.length >= 3 ? args[2] : "";
                ItemStack stack = portalManager.createPortalItem(targetServer, group);
                player.getInventory().addItem(stack);
                player.sendMessage("§aItem visual do portal recebido. §7Ele nao teleporta ate voce criar uma area.");
                player.sendMessage("§7Depois marque os cantos com §e/" + label + " pos1§7 e §e/" + label + " pos2§7.");
            }
            case "pos1", "p1" -> {
                // A null result means the manager could not record the corner, which is reported
                // instead of printing a location; pos2 below follows the same rule.
                Location location = portalManager.setPosition(player, 1);
                if (location == null) {
                    player.sendMessage("§cNao foi possivel marcar a posicao 1.");
                    return true;
                }
                player.sendMessage("§aPosicao 1 marcada: §f" + describeLocation(location));
            }
            case "pos2", "p2" -> {
                Location location = portalManager.setPosition(player, 2);
                if (location == null) {
                    player.sendMessage("§cNao foi possivel marcar a posicao 2.");
                    return true;
                }
                player.sendMessage("§aPosicao 2 marcada: §f" + describeLocation(location));
            }
            case "criar", "create", "area", "ativar" -> {
                // Both an id and a server name are required; this check runs before the selection
                // check, so a malformed call gets the usage text even with no corners set.
                if (args.length < 3) {
                    player.sendMessage("§cUse: /" + label + " area <id> <servidor>");
                    player.sendMessage("§7Antes marque os cantos olhando para os blocos: §e/" + label + " pos1 §7e §e/" + label + " pos2");
                    return true;
                }
                ProxyPortalManager.Selection selection = portalManager.getSelection(player);
                // A missing selection or one with a single corner is rejected first and corners in
                // different worlds next, so createArea is only reached with a complete box in one
                // world.
                if (selection == null || !selection.isComplete()) {
                    player.sendMessage("§cMarque as duas posicoes antes: /" + label + " pos1 e /" + label + " pos2.");
                    return true;
                }
                if (!selection.isSameWorld()) {
                    player.sendMessage("§cAs duas posicoes precisam estar no mesmo mundo.");
                    return true;
                }
                ProxyPortalManager.ProxyArea area = portalManager.createArea(player, args[1], args[2]);
                if (area == null) {
                    player.sendMessage("§cNao foi possivel criar a area do portal proxy.");
                    return true;
                }
                player.sendMessage("§aArea do portal proxy ativada: §f" + area.id() + " §7-> §f" + area.targetServer());
                // The return hint describes spawn as the mode of a new area; the retorno
                // subcommand switches an area to portal afterwards.
                player.sendMessage("§7Retorno ao lobby: §fspawn §8(use §e/" + label + " retorno " + area.id() + " portal§8 se quiser voltar no proprio portal)");
                player.sendMessage("§7Regiao: §f" + area.worldName() + " " + area.x1() + " " + area.y1() + " " + area.z1()
                        + " §8ate §f" + area.x2() + " " + area.y2() + " " + area.z2());
            }
            case "raio", "real", "vanilla", "radius" -> {
                if (args.length < 3) {
                    player.sendMessage("§cUse: /" + label + " raio <id> <servidor> [raio]");
                    player.sendMessage("§7Fique perto do portal vanilla; o plugin acha o bloco roxo do Nether dentro do raio.");
                    return true;
                }

                // The radius defaults to 4 blocks when the fourth argument is absent or not a
                // number; "2,5" is read as 2.5 because parseDoubleOr accepts a comma decimal
                // separator.
                double radius = args.length >= 4 ? parseDoubleOr(args[3], 4.0D) : 4.0D;
                // Radius routes are stored in the proxy connect manager rather than the portal
                // manager, so this subcommand cannot work without it.
                if (plugin.getProxyConnectManager() == null) {
                    player.sendMessage("§cProxy Connect nao esta disponivel.");
                    return true;
                }

                // Building and saving are two separate steps with their own messages: null from
                // createRadiusRoute means no route could be built from the player's position,
                // false from saveRoute means it could not be stored.
                ProxyConnectManager.ProxyRoute route = plugin.getProxyConnectManager().createRadiusRoute(player, args[1], args[2], radius);
                if (route == null) {
                    player.sendMessage("§cNao foi possivel salvar a rota nessa posicao.");
                    return true;
                }

                if (!plugin.getProxyConnectManager().saveRoute("", route)) {
                    player.sendMessage("§cNao foi possivel salvar a rota por raio.");
                    return true;
                }

                player.sendMessage("§aRota por raio salva: §f" + route.id() + " §7-> §f" + route.targetServer());
                // Coordinates and radius go through formatCoordinate, so whole numbers print
                // without decimals.
                player.sendMessage("§7Centro: §f" + route.worldName() + " " + formatCoordinate(route.centerX()) + " " + formatCoordinate(route.centerY()) + " " + formatCoordinate(route.centerZ()) + " §7raio §f" + formatCoordinate(route.radius()));
                player.sendMessage("§7Ela so dispara quando o jogador entrar fisicamente no bloco roxo do portal vanilla nessa area.");
            }
            case "remover", "remove", "delete" -> {
                if (args.length < 2) {
                    player.sendMessage("§cUse: /" + label + " remover <id>");
                    return true;
                }
                // The id is tried first as a visual block or area in the portal manager and only
                // if that fails as a radius route, so when both stores share an id one call
                // removes just the portal-manager entry.
                boolean removed = portalManager.removePortal(args[1]);
                if (!removed && plugin.getProxyConnectManager() != null) {
                    removed = plugin.getProxyConnectManager().removeRoute(args[1]);
                }
                if (!removed) {
                    player.sendMessage("§cBloco visual ou area de portal nao encontrado.");
                    return true;
                }
                player.sendMessage("§aPortal proxy removido.");
            }
            case "listar", "list" -> {
                // The empty notice appears only when visual blocks, areas and radius routes are
                // all empty; otherwise both section headers print even if their section has no
                // entries.
                boolean hasRadiusRoutes = plugin.getProxyConnectManager() != null
                        && !plugin.getProxyConnectManager().getRadiusRoutes().isEmpty();
                if (portalManager.getVisualBlocks().isEmpty() && portalManager.getAreas().isEmpty() && !hasRadiusRoutes) {
                    player.sendMessage("§eNenhum portal proxy criado.");
                    return true;
                }
                player.sendMessage("§6Blocos visuais:");
                for (ProxyPortalManager.VisualBlock visual : portalManager.getVisualBlocks()) {
                    player.sendMessage("§e- §f" + visual.id() + " §8@ §7" + visual.worldName() + " " + visual.x() + " " + visual.y() + " " + visual.z());
                }
                player.sendMessage("§6Areas ativas:");
                for (ProxyPortalManager.ProxyArea area : portalManager.getAreas()) {
                    // A blank target server is shown as "config" rather than leaving a gap in the
                    // line.
                    player.sendMessage("§e- §f" + area.id() + " §8-> §d" + (area.targetServer().isBlank() ? "config" : area.targetServer())
                            + " §8retorno §f" + area.returnMode()
                            + " §8@ §7" + area.worldName() + " " + area.x1() + " " + area.y1() + " " + area.z1()
                            + " §8ate §7" + area.x2() + " " + area.y2() + " " + area.z2());
                }
                // The radius section is printed whenever the proxy connect manager exists, even
                // when it has no routes.
                if (plugin.getProxyConnectManager() != null) {
                    player.sendMessage("§6Rotas por raio em portal vanilla:");
                    for (ProxyConnectManager.ProxyRoute route : plugin.getProxyConnectManager().getRadiusRoutes()) {
                        player.sendMessage("§e- §f" + route.id() + " §8-> §d" + route.targetServer()
                                + " §8@ §7" + route.worldName() + " " + formatCoordinate(route.centerX()) + " "
                                + formatCoordinate(route.centerY()) + " " + formatCoordinate(route.centerZ())
                                + " §8raio §7" + formatCoordinate(route.radius()));
                    }
                }
            }
            case "retorno", "return" -> {
                if (args.length < 3) {
                    player.sendMessage("§cUse: /" + label + " retorno <id> <spawn|portal>");
                    return true;
                }
                // Validation of the mode text is left to setReturnMode, which gets it unchanged;
                // any false result is reported as a missing area, and the success message echoes
                // the mode in lower case.
                if (!portalManager.setReturnMode(args[1], args[2])) {
                    player.sendMessage("§cArea de portal nao encontrada.");
                    return true;
                }
                player.sendMessage("§aRetorno do portal atualizado para: §f" + args[2].toLowerCase(Locale.ROOT));
            }
            case "fillcmd", "fillcommand" -> {
                // Only prints a /fill template for the operator to copy with their own
                // coordinates; the plugin places nothing here.
                player.sendMessage("§e/fill <x1> <y1> <z1> <x2> <y2> <z2> minecraft:note_block[instrument=bit,note=24,powered=false]");
                player.sendMessage("§7Depois use §e/" + label + " pos1§7, §e/" + label + " pos2§7 e §e/" + label + " area <id> <servidor>§7.");
            }
            case "limparareas", "clearareas", "clear-routes" -> {
                // The count returned by the manager picks the message: zero means no active area
                // was stored.
                int cleared = portalManager.clearAreas();
                player.sendMessage(cleared == 0
                        ? "§eNenhuma area ativa de portal proxy estava salva."
                        : "§aAreas ativas removidas: §f" + cleared);
            }
            case "limpartudo", "clearall", "clear-all" -> {
                // Same rule as above, counting visual blocks and areas together.
                int cleared = portalManager.clearAll();
                player.sendMessage(cleared == 0
                        ? "§eNenhum portal proxy estava salvo."
                        : "§aBlocos visuais e areas removidos: §f" + cleared);
            }
            case "reload", "recarregar" -> {
                // Only the portal manager is reloaded; the proxy connect manager receives no call
                // here.
                portalManager.reload();
                player.sendMessage("§aPortais proxy recarregados.");
            }
            default -> sendHelp(player, label);
        }
        return true;
    }

    /**
     * Each line uses the label the player typed, so an alias of the command itself shows up in the
     * help.
     */
    private void sendHelp(Player player, String label) {
        player.sendMessage("§e/" + label + " item <servidor> [grupo]");
        player.sendMessage("§e/" + label + " pos1 §7- marca o bloco que voce esta olhando");
        player.sendMessage("§e/" + label + " pos2 §7- marca o outro canto");
        player.sendMessage("§e/" + label + " area <id> <servidor>");
        player.sendMessage("§e/" + label + " raio <id> <servidor> [raio] §7- salva rota para portal vanilla real");
        player.sendMessage("§e/" + label + " retorno <id> <spawn|portal>");
        player.sendMessage("§e/" + label + " fillcmd §7- mostra o bloco-state para usar com /fill");
        player.sendMessage("§e/" + label + " listar");
        player.sendMessage("§e/" + label + " remover <id>");
        player.sendMessage("§e/" + label + " limparareas §7- remove so os teleportes ativos");
        player.sendMessage("§e/" + label + " limpartudo §7- remove areas e cubos visuais");
    }

    /**
     * Prints floored block coordinates and uses the word "world" when the location has no world,
     * e.g. world_nether at 10.7, 64.0, -3.2 gives "world_nether 10 64 -4".
     */
    private String describeLocation(Location location) {
        return (location.getWorld() == null ? "world" : location.getWorld().getName())
                + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    /**
     * Blank text returns the fallback; otherwise a comma becomes a dot before parsing, so "2,5"
     * gives 2.5 while "abc" throws and returns the fallback.
     */
    private double parseDoubleOr(String text, double fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Whole values print as integers through a long cast and others with two decimals in the US
     * locale, so the separator is always a dot: 4.0 gives "4", 2.5 gives "2.50".
     */
    private String formatCoordinate(double value) {
        if (Math.rint(value) == value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }
}
