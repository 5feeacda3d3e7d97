/*
 * Drives plot claiming for players. With no arguments, it hands out the selection tool under a
 * cooldown. Subcommands in Portuguese or English set the two corners, register the selection,
 * trust or untrust online players, and list, delete or show plots. The checks for VIP access,
 * admin rights and plot state live in TerrainManager; this class picks the branch, gathers
 * arguments and sends back the Result messages. Usage text is rewritten to match the label used,
 * so /claim shows English subcommands.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.TerrainManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TerrainCommand implements CommandExecutor {
    private final TerrainManager plotManager;

    public TerrainCommand(TerrainManager plotManager) {
        this.plotManager = plotManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Main.getInstance().tr("general.players_only"));
            return true;
        }

        // Lowercased so an alias typed as /CLAIM still equals "/claim" in sendUsage and
        // replaceLabel.
        String usageLabel = "/" + label.toLowerCase(Locale.ROOT);
        if (args.length == 0) {
            // The cooldown is checked only after access is confirmed, and started only after the
            // tool is handed over, so a refused request never starts it.
            if (!plotManager.canRegister(player)) {
                player.sendMessage(Main.getInstance().tr("commands.terreno.vip_only"));
                return true;
            }
            long remaining = plotManager.getCooldownRemaining(player.getUniqueId());
            if (remaining > 0L) {
                player.sendMessage(Main.getInstance().tr("commands.terreno.wait_tool", "time", formatDuration(remaining)));
                return true;
            }

            ItemStack tool = plotManager.createTool();
            // addItem returns the stacks that didn't fit; these are dropped at the player's feet,
            // so a full inventory still yields the tool on the ground.
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(tool);
            if (!overflow.isEmpty()) {
                overflow.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            }
            plotManager.startCooldown(player.getUniqueId());
            player.sendMessage(Main.getInstance().tr("commands.terreno.tool_received"));
            plotManager.showSelection(player);
            return true;
        }

        // Each subcommand has Portuguese and English aliases; anything unrecognised falls through
        // to the usage text.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "pos1":
            case "p1":
                return setPosition(player, 1);
            case "pos2":
            case "p2":
                return setPosition(player, 2);
            case "criar":
            case "registrar":
            case "create":
            case "register":
                // Registration is not gated by canRegister here; claimSelection decides, and its
                // message is shown either way.
                TerrainManager.Result registerResult = plotManager.claimSelection(player);
                player.sendMessage(registerResult.getMessage());
                return true;
            case "permitir":
            case "allow":
                return allowPlayer(player, args, usageLabel);
            case "remover":
            case "remove":
                return removePlayer(player, args, usageLabel);
            case "listar":
            case "list":
                return listPlots(player, args);
            case "deletar":
            case "delete":
                return deletePlot(player, args);
            case "ver":
            case "view":
                plotManager.showSelection(player);
                player.sendMessage("§aMostrando selecao/area atual do terreno.");
                return true;
            default:
                sendUsage(player, usageLabel);
                return true;
        }
    }

    private boolean setPosition(Player player, int index) {
        if (!plotManager.canRegister(player)) {
            player.sendMessage(Main.getInstance().tr("commands.terreno.vip_only"));
            return true;
        }
        // The block the player looks at within 80 blocks is offered, or the player's own location
        // when none is in reach; TerrainManager decides how to use it.
        Location fallback = getTargetLocation(player);
        TerrainManager.Result result = plotManager.setPosition(player, index, fallback);
        player.sendMessage(result.getMessage());
        return true;
    }

    private boolean allowPlayer(Player owner, String[] args, String usageLabel) {
        if (!plotManager.canRegister(owner)) {
            owner.sendMessage(Main.getInstance().tr("commands.terreno.vip_only"));
            return true;
        }
        if (args.length < 2) {
            owner.sendMessage(replaceLabel(Main.getInstance().tr("commands.terreno.allow_usage"), usageLabel));
            return true;
        }

        // Exact-name lookup of online players only, so offline players can't be allowed or removed
        // from here.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            owner.sendMessage(Main.getInstance().tr("commands.terreno.allow_target_online"));
            return true;
        }
        TerrainManager.Result result = plotManager.trust(owner, target);
        owner.sendMessage(result.getMessage());
        // The target is told only when the manager reports success.
        if (result.isOk()) {
            target.sendMessage(ChatColor.GREEN + owner.getName() + " permitiu voce no terreno dele.");
        }
        return true;
    }

    private boolean removePlayer(Player owner, String[] args, String usageLabel) {
        if (!plotManager.canRegister(owner)) {
            owner.sendMessage(Main.getInstance().tr("commands.terreno.vip_only"));
            return true;
        }
        if (args.length < 2) {
            owner.sendMessage(replaceLabel(Main.getInstance().tr("commands.terreno.remove_usage"), usageLabel));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            owner.sendMessage(Main.getInstance().tr("commands.terreno.remove_target_online"));
            return true;
        }
        TerrainManager.Result result = plotManager.untrust(owner, target);
        owner.sendMessage(result.getMessage());
        if (result.isOk()) {
            target.sendMessage(ChatColor.YELLOW + owner.getName() + " removeu sua permissao no terreno dele.");
        }
        return true;
    }

    private boolean listPlots(Player player, String[] args) {
        List<String> lines;
        // Players who can manage may list every claim, or one by owner name; other players only
        // see their own.
        if (plotManager.canManage(player)) {
            if (args.length >= 2) {
                lines = plotManager.describeClaimOf(args[1]);
            } else {
                lines = plotManager.describeAllClaims();
            }
        } else {
            lines = plotManager.describeOwnClaim(player);
        }
        for (String line : lines) {
            player.sendMessage(line);
        }
        return true;
    }

    private boolean deletePlot(Player player, String[] args) {
        TerrainManager.Result result;
        // Naming an owner requires canManage; without a name, the sender's own claim is deleted.
        // Neither path checks canRegister.
        if (args.length >= 2) {
            if (!plotManager.canManage(player)) {
                player.sendMessage(Main.getInstance().tr("commands.terreno.delete_others_no_permission"));
                return true;
            }
            result = plotManager.deleteClaimByName(args[1]);
        } else {
            result = plotManager.deleteOwnClaim(player);
        }
        player.sendMessage(result.getMessage());
        return true;
    }

    private void sendUsage(Player player, String usageLabel) {
        for (String line : Main.getInstance().trList("commands.terreno.usage")) {
            player.sendMessage(replaceLabel(line, usageLabel));
        }
        // Admin lines are appended only for players who can manage plots.
        if (plotManager.canManage(player)) {
            for (String line : Main.getInstance().trList("commands.terreno.usage_admin")) {
                player.sendMessage(replaceLabel(line, usageLabel));
            }
        }
        player.sendMessage(replaceLabel(Main.getInstance().tr("commands.terreno.usage_delete"), usageLabel));
        player.sendMessage("§7" + usageLabel + " pos1");
        player.sendMessage("§7" + usageLabel + " pos2");
        // These three lines are not translated; only the register word switches to create under
        // /claim.
        player.sendMessage("§7" + usageLabel + " " + (usageLabel.equals("/claim") ? "create" : "criar"));
    }

    // Rewrites the command label and, for /claim, the Portuguese subcommands into English
    private String replaceLabel(String template, String usageLabel) {
        // Either label in the template is swapped for the one actually typed. For example,
        // "/terreno permitir" under /claim gives "/claim permitir", which becomes "/claim allow"
        // below.
        String replaced = template.replace("/terreno", usageLabel).replace("/claim", usageLabel);
        if (usageLabel.equals("/claim")) {
            replaced = replaced.replace("permitir", "allow")
                    .replace("remover", "remove")
                    .replace("listar", "list")
                    .replace("deletar", "delete")
                    .replace("ver", "view");
        }
        return replaced;
    }

    private String formatDuration(long millis) {
        // Rounds up to whole seconds with a floor of one: 61001 ms becomes 62 s, printed as "1min
        // 2s"; 120000 ms gives "2min"; 0 or 1 ms gives "1s".
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long minutes = seconds / 60L;
        long secs = seconds % 60L;
        if (minutes <= 0L) {
            return secs + "s";
        }
        return secs == 0L ? minutes + "min" : minutes + "min " + secs + "s";
    }

    private Location getTargetLocation(Player player) {
        Block block = player.getTargetBlockExact(80);
        // getTargetBlockExact returns null when no block lies within range.
        return block != null ? block.getLocation() : player.getLocation();
    }
}
