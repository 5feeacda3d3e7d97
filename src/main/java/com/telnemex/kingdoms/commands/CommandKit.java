/*
 * Handles the kit command. A player who gives no admin argument receives the starter kit, and an
 * admin subcommand lets administrators save or clear the starter and VIP kits from their own
 * inventory. Delivery passes three gates in a fixed order: the enabled flag, the one-time claim,
 * then the cooldown. After that, each configured item is built into an ItemStack with translated
 * colour codes and dropped into the world near the player. KitManager supplies the items, the
 * claim and cooldown state, and the plugin used for config and translations, and the claim is
 * recorded through it once the items are out. Admin edits go to KitManager for the starter kit and
 * to the plugin's VipManager for VIP kits.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.managers.KitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class CommandKit implements CommandExecutor {

    private final KitManager kitManager;

    public CommandKit(KitManager kitManager) {
        this.kitManager = kitManager;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's registered usage text; each
     * failure is reported through its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(kitManager.getPlugin().tr("general.players_only"));
            return true;
        }

        // Admin subcommands are routed before the enabled, one-time and cooldown gates, so
        // administrators can edit kits while the starter kit is disabled or after they have
        // claimed it. A first argument that is not an admin word is ignored, and the kit is
        // delivered as usual.
        if (args.length > 0 && isAdminSubcommand(args[0])) {
            return handleAdminCommand(player, args);
        }

        // A missing config key counts as enabled because of the true default.
        if (!kitManager.getPlugin().getConfig().getBoolean("kit.novato.enabled", true)) {
            player.sendMessage(kitManager.getPlugin().tr("commands.kit.disabled"));
            return true;
        }

        // Claim history blocks delivery only when the kit is configured as one-time; otherwise
        // only the cooldown below limits repeats.
        if (kitManager.isOneTimeKit() && kitManager.hasClaimed(player.getUniqueId())) {
            player.sendMessage(kitManager.getPlugin().tr("commands.kit.already_used"));
            return true;
        }

        long cooldown = kitManager.getRemainingCooldownSeconds(player.getUniqueId());
        // Any positive remainder blocks delivery, and formatCooldown turns it into the time
        // placeholder of the message.
        if (cooldown > 0L) {
            player.sendMessage(kitManager.getPlugin().tr("commands.kit.cooldown", "time", formatCooldown(cooldown)));
            return true;
        }

        // Kit items are dropped at the player's feet instead of being put into the inventory
        Location dropLocation = player.getLocation().add(0.0D, 1.0D, 0.0D);
        // Every item is dropped at the same spot, one block above the player's position. Null
        // entries, entries without a material, and air materials are skipped.
        for (KitManager.KitItem kitItem : kitManager.getStarterItems()) {
            if (kitItem == null || kitItem.material() == null || kitItem.material().isAir()) {
                continue;
            }

            // The amount is clamped to between 1 and the material's max stack size, so each entry
            // yields at most one stack: 100 diamonds become 64, and an amount of 0 or less becomes
            // 1.
            ItemStack stack = new ItemStack(kitItem.material(), Math.max(1, Math.min(kitItem.material().getMaxStackSize(), kitItem.amount())));
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                // Display name and lore use & colour codes; a blank name leaves the item's default
                // name.
                if (kitItem.displayName() != null && !kitItem.displayName().isBlank()) {
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', kitItem.displayName()));
                }
                if (kitItem.lore() != null && !kitItem.lore().isEmpty()) {
                    List<String> lore = new ArrayList<>();
                    for (String line : kitItem.lore()) {
                        // Null and blank lore lines are dropped; if every line is blank, the item
                        // still gets an empty lore list.
                        if (line != null && !line.isBlank()) {
                            lore.add(ChatColor.translateAlternateColorCodes('&', line));
                        }
                    }
                    meta.setLore(lore);
                }
                // The meta obtained from the stack is a copy, so it must be written back for the
                // name and lore to take effect.
                stack.setItemMeta(meta);
            }

            dropKitItem(player, dropLocation, stack);
        }

        player.sendMessage(kitManager.getPlugin().tr("commands.kit.delivered"));
        // The claim is recorded after all items are dropped, on every successful delivery, whether
        // or not the kit is one-time; the check near the top reads this record.
        kitManager.markClaimed(player.getUniqueId());
        return true;
    }

    /**
     * Expects args[0] to be an admin word and args[1] the action; the VIP actions also need
     * args[2], the VIP name. Each branch reports its own outcome and returns true, including the
     * permission failure and unknown actions, which show the help.
     */
    private boolean handleAdminCommand(Player player, String[] args) {
        if (!isAdmin(player)) {
            player.sendMessage(ChatColor.RED + "Apenas administradores podem editar kits.");
            return true;
        }

        if (args.length < 2) {
            sendKitEditHelp(player);
            return true;
        }

        // Normalized, so "Save-Starter" matches the case save_starter and "SALVARVIP" matches
        // salvarvip.
        String action = normalizeSubcommand(args[1]);
        switch (action) {
            case "salvarnovato", "salvariniciante", "save_starter", "savestarter" -> {
                // Overwrites the starter kit with the admin's current inventory; the returned
                // count is shown as the number of items saved.
                int saved = kitManager.saveStarterKitFromInventory(player.getInventory());
                player.sendMessage(ChatColor.GREEN + "Kit iniciante salvo com " + saved + " item(ns) do seu inventario.");
                return true;
            }
            case "limparnovato", "limpariniciante", "clear_starter", "clearstarter" -> {
                // Storing an empty list clears the starter kit.
                kitManager.setStarterKitItems(List.of());
                player.sendMessage(ChatColor.GREEN + "Kit iniciante limpo.");
                return true;
            }
            case "salvarvip", "savevip" -> {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.YELLOW + "Use: /kit admin salvarvip <vip>");
                    return true;
                }
                // VipManager is checked for null before each VIP action, since the plugin may run
                // without the VIP system.
                if (kitManager.getPlugin().getVipManager() == null) {
                    player.sendMessage(ChatColor.RED + "Sistema VIP nao esta disponivel.");
                    return true;
                }
                // An unknown VIP name resolves to a blank key, which is reported as not found
                // before anything is written.
                String vipKey = kitManager.getPlugin().getVipManager().resolveVipKey(args[2]);
                if (vipKey.isBlank()) {
                    player.sendMessage(ChatColor.RED + "VIP nao encontrado.");
                    return true;
                }
                int saved = kitManager.getPlugin().getVipManager().setVipKitFromInventory(vipKey, player.getInventory());
                // A negative count marks a failed save; zero still counts as success and is
                // reported as saved.
                if (saved < 0) {
                    player.sendMessage(ChatColor.RED + "Nao foi possivel salvar esse kit VIP.");
                    return true;
                }
                player.sendMessage(ChatColor.GREEN + "Kit VIP " + kitManager.getPlugin().getVipManager().getDisplayName(vipKey) + " salvo com " + saved + " item(ns).");
                return true;
            }
            case "limparvip", "clearvip" -> {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.YELLOW + "Use: /kit admin limparvip <vip>");
                    return true;
                }
                if (kitManager.getPlugin().getVipManager() == null) {
                    player.sendMessage(ChatColor.RED + "Sistema VIP nao esta disponivel.");
                    return true;
                }
                String vipKey = kitManager.getPlugin().getVipManager().resolveVipKey(args[2]);
                if (vipKey.isBlank()) {
                    player.sendMessage(ChatColor.RED + "VIP nao encontrado.");
                    return true;
                }
                // Clearing a VIP kit stores an empty list, and the boolean result picks the
                // success or failure message.
                boolean ok = kitManager.getPlugin().getVipManager().setVipKit(vipKey, List.of());
                player.sendMessage(ok ? ChatColor.GREEN + "Kit VIP limpo." : ChatColor.RED + "Nao foi possivel limpar esse kit VIP.");
                return true;
            }
            default -> {
                sendKitEditHelp(player);
                return true;
            }
        }
    }

    /**
     * Grants admin rights to operators, holders of kingdoms.admin, or players carrying the
     * scoreboard tag OP; any one of these is enough.
     */
    private boolean isAdmin(Player player) {
        return player.isOp() || player.hasPermission("kingdoms.admin") || player.getScoreboardTags().contains("OP");
    }

    /**
     * After normalization, four words open the admin branch: admin, adm, editar and edit.
     */
    private boolean isAdminSubcommand(String raw) {
        String normalized = normalizeSubcommand(raw);
        return normalized.equals("admin")
                || normalized.equals("adm")
                || normalized.equals("editar")
                || normalized.equals("edit");
    }

    /**
     * Trims the input, lower-cases it with the root locale so the result does not depend on the
     * server language, and turns hyphens into underscores. Null becomes an empty string, which
     * matches no action and so leads to the help text.
     */
    private String normalizeSubcommand(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace("-", "_");
    }

    private void sendKitEditHelp(Player player) {
        player.sendMessage(ChatColor.YELLOW + "Edicao de kits:");
        player.sendMessage(ChatColor.GRAY + "/kit admin salvarnovato " + ChatColor.DARK_GRAY + "- salva seu inventario no kit iniciante");
        player.sendMessage(ChatColor.GRAY + "/kit admin salvarvip <vip> " + ChatColor.DARK_GRAY + "- salva seu inventario no kit VIP");
        player.sendMessage(ChatColor.GRAY + "/kit admin limparnovato");
        player.sendMessage(ChatColor.GRAY + "/kit admin limparvip <vip>");
    }

    /**
     * Shows at most two units and drops the seconds when hours are present: 3725 gives "1h 2m",
     * 125 gives "2m 5s" and 45 gives "45s". Negative input is clamped to 0 and prints "0s".
     */
    private String formatCooldown(long seconds) {
        long safe = Math.max(0L, seconds);
        long hours = safe / 3600L;
        long minutes = (safe % 3600L) / 60L;
        long remaining = safe % 60L;

        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + remaining + "s";
        }
        return remaining + "s";
    }

    /**
     * Setting a zero velocity clears any motion the dropped entity starts with, so it stays at the
     * drop point; the 20-tick pickup delay holds it for about a second before it can be collected.
     */
    private void dropKitItem(Player player, Location location, ItemStack stack) {
        Item dropped = player.getWorld().dropItem(location, stack);
        if (dropped != null) {
            dropped.setVelocity(new Vector(0, 0, 0));
            dropped.setPickupDelay(20);
        }
    }

    // Moves whatever occupies the armor slot to the inventory, else the ender chest, else the ground
    private void equipArmorSlot(Player player, ItemStack stack, EquipSlot slot) {
        PlayerInventory inventory = player.getInventory();
        ItemStack current = null;
        switch (slot) {
            case HELMET -> current = inventory.getHelmet();
            case CHESTPLATE -> current = inventory.getChestplate();
            case LEGGINGS -> current = inventory.getLeggings();
            case BOOTS -> current = inventory.getBoots();
        }

        if (current != null && current.getType() != Material.AIR) {
            int freeSlot = inventory.firstEmpty();
            if (freeSlot >= 0) {
                inventory.setItem(freeSlot, current);
            } else {
                Inventory enderChest = player.getEnderChest();
                int echestFree = -1;
                for (int i = 0; i < enderChest.getSize(); i++) {
                    ItemStack item = enderChest.getItem(i);
                    if (item == null || item.getType() == Material.AIR) {
                        echestFree = i;
                        break;
                    }
                }
                if (echestFree >= 0) {
                    enderChest.setItem(echestFree, current);
                } else {
                    player.getWorld().dropItem(player.getLocation(), current);
                    player.sendMessage(kitManager.getPlugin().tr("commands.kit.inventory_full_drop"));
                }
            }
            switch (slot) {
                case HELMET -> inventory.setHelmet(stack);
                case CHESTPLATE -> inventory.setChestplate(stack);
                case LEGGINGS -> inventory.setLeggings(stack);
                case BOOTS -> inventory.setBoots(stack);
            }
            return;
        }

        switch (slot) {
            case HELMET -> inventory.setHelmet(stack);
            case CHESTPLATE -> inventory.setChestplate(stack);
            case LEGGINGS -> inventory.setLeggings(stack);
            case BOOTS -> inventory.setBoots(stack);
        }
    }

    private void setInventorySlot(Player player, ItemStack stack, int slot) {
        PlayerInventory inventory = player.getInventory();
        ItemStack current = inventory.getItem(slot);
        if (current != null && current.getType() != Material.AIR) {
            int freeSlot = inventory.firstEmpty();
            if (freeSlot >= 0) {
                inventory.setItem(freeSlot, current);
            } else {
                Inventory enderChest = player.getEnderChest();
                int echestFree = -1;
                for (int i = 0; i < enderChest.getSize(); i++) {
                    ItemStack item = enderChest.getItem(i);
                    if (item == null || item.getType() == Material.AIR) {
                        echestFree = i;
                        break;
                    }
                }
                if (echestFree >= 0) {
                    enderChest.setItem(echestFree, current);
                } else {
                    player.getWorld().dropItem(player.getLocation(), current);
                    player.sendMessage(kitManager.getPlugin().tr("commands.kit.inventory_full_drop"));
                }
            }
            inventory.setItem(slot, stack);
            return;
        }

        inventory.setItem(slot, stack);
    }

    private enum EquipSlot {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS
    }
}
