/*
 * Keeps a table of chest shops keyed by a random id, loaded from chestshops.yml in the constructor
 * and rewritten whole by save() after every create or remove. Each shop ties together an owner, a
 * world name, the "x,y,z" strings of its sign and its inventory block, a one-item template, a
 * bundle size and a price. onSignChange builds a shop from a sign placed next to an inventory
 * block. onInteract turns right-clicks on the sign into purchases through buy() and stops other
 * players from opening the chest, while onBreak and removeTargetedShop delete shops. Every lookup
 * goes through shopAt, and the three event handlers stay idle until start() sets the active flag.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Player-run chest shops, kept in chestshops.yml. A sign written "[Loja]" / price / amount on or
 * next to a chest sells the chest's first item; right-clicking the sign buys it. The shop chest is
 * closed to other players. Handlers do nothing until start().
 */
public class ChestShopManager implements Listener {

    /**
     * Groups thousands and keeps at most two decimals, so a price of 1234.5 shows as "1,234.5";
     * the separators follow the default locale.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#,##0.##");
    /**
     * Searched in this order, so a sign that sits above one inventory and beside another attaches
     * to the one below it; UP is never checked.
     */
    private static final BlockFace[] CHEST_FACES = {BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final Main plugin;
    private final File file;
    /**
     * Keyed by shop id. Insertion order is kept, so save() writes shops in creation order and
     * shopAt returns the earliest match.
     */
    private final Map<String, ChestShop> shops = new LinkedHashMap<>();
    /**
     * Read by the three event handlers; false from construction until start() and again after
     * shutdown().
     */
    private boolean active;

    public ChestShopManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "chestshops.yml");
        // A missing file or a missing "shops" section leaves the table empty.
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("shops");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection shopSection = section.getConfigurationSection(id);
            // Entries without a readable item are skipped, so they are absent from the file after
            // the next save().
            ItemStack item = shopSection == null ? null : shopSection.getItemStack("item");
            if (item == null) {
                continue;
            }
            // An entry without an amount sells one item per purchase; a missing price reads as 0.
            shops.put(id, new ChestShop(id, UUID.fromString(shopSection.getString("owner")), shopSection.getString("world"),
                    shopSection.getString("sign"), shopSection.getString("chest"), item, shopSection.getInt("amount", 1), shopSection.getDouble("price")));
        }
    }

    public void start() {
        active = true;
    }

    public void shutdown() {
        active = false;
    }

    /** Removes the shop whose sign or chest the player is looking at; returns the message to show. */
    public String removeTargetedShop(Player player) {
        // Only a block hit within five blocks of the player's view is considered.
        Block target = player.getTargetBlockExact(5);
        ChestShop shop = target == null ? null : shopAt(target);
        if (shop == null) {
            return plugin.tr("chestshop.remove.not_found");
        }
        // The owner, operators and holders of kingdoms.admin may remove a shop; anyone else gets
        // the not-owner message and the shop stays.
        if (!canManage(player, shop)) {
            return plugin.tr("chestshop.not_owner");
        }
        // Only the record is removed; the sign text and the chest contents stay in the world.
        shops.remove(shop.id());
        save();
        return plugin.tr("chestshop.remove.success");
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // Colour codes and surrounding spaces are stripped before the comparison, so "[SHOP]" or a
        // coloured "[loja]" also opens a shop.
        String header = ChatColor.stripColor(event.getLine(0)).trim();
        if (!active || !(header.equalsIgnoreCase("[loja]") || header.equalsIgnoreCase("[shop]"))) {
            return;
        }
        Player player = event.getPlayer();
        Block chest = null;
        // The first neighbour whose block state holds an inventory wins, so any InventoryHolder
        // block counts, not only chests.
        for (BlockFace face : CHEST_FACES) {
            Block near = event.getBlock().getRelative(face);
            if (near.getState() instanceof InventoryHolder) {
                chest = near;
                break;
            }
        }
        if (chest == null) {
            player.sendMessage(plugin.tr("chestshop.create.no_chest"));
            return;
        }
        // Each inventory block carries at most one shop, matched by its position string.
        if (shopAt(chest) != null) {
            player.sendMessage(plugin.tr("chestshop.create.already_shop"));
            return;
        }
        double price;
        int amount;
        try {
            // A comma is read as the decimal point, so "2,5" becomes 2.5. A bad number on either
            // line falls back to the -1 and 0 values below, which then fail the range check.
            price = Double.parseDouble(event.getLine(1).trim().replace(',', '.'));
            // A blank third line means a bundle of one.
            amount = event.getLine(2).isBlank() ? 1 : Integer.parseInt(event.getLine(2).trim());
        } catch (NumberFormatException ex) {
            price = -1;
            amount = 0;
        }
        // !(price > 0) also rejects NaN, which "NaN" written on the sign would parse to; the
        // bundle must be between 1 and 64.
        if (!(price > 0) || Double.isInfinite(price) || amount < 1 || amount > 64) {
            player.sendMessage(plugin.tr("chestshop.create.usage"));
            return;
        }
        ItemStack item = null;
        // The first non-empty slot becomes the one-item template, fixed at creation; later changes
        // to the chest do not change what the shop sells.
        for (ItemStack stack : ((InventoryHolder) chest.getState()).getInventory().getContents()) {
            if (stack != null && !stack.getType().isAir()) {
                item = stack.clone();
                item.setAmount(1);
                break;
            }
        }
        if (item == null) {
            player.sendMessage(plugin.tr("chestshop.create.empty_chest"));
            return;
        }
        // Sign and chest are stored as bare coordinates and the world is stored once; shopAt adds
        // the world back by comparing world names.
        ChestShop shop = new ChestShop(UUID.randomUUID().toString(), player.getUniqueId(), chest.getWorld().getName(),
                pos(event.getBlock()), pos(chest), item, amount, price);
        shops.put(shop.id(), shop);
        save();
        // The sign is rewritten only after the shop is saved. For example, price 1500 and amount
        // 16 of a plain OAK_LOG give "1,500 <currency>" and "16x oak log".
        event.setLine(0, ChatColor.DARK_GREEN + "[Loja]");
        event.setLine(1, PRICE_FORMAT.format(price) + " " + currency());
        event.setLine(2, amount + "x " + itemName(item));
        event.setLine(3, player.getName());
        player.sendMessage(plugin.tr("chestshop.create.success",
                "amount", String.valueOf(amount), "item", itemName(item), "price", PRICE_FORMAT.format(price), "currency", currency()));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only a main-hand right-click on a block is handled, so one click is not processed twice
        // for both hands.
        if (!active || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        ChestShop shop = block == null ? null : shopAt(block);
        if (shop == null) {
            return;
        }
        Player player = event.getPlayer();
        // Clicking the sign is cancelled so the sign is not otherwise used. Owners cannot buy from
        // their own shop; everyone else buys.
        if (pos(block).equals(shop.sign())) {
            event.setCancelled(true);
            if (player.getUniqueId().equals(shop.owner())) {
                player.sendMessage(plugin.tr("chestshop.own_shop"));
            } else {
                buy(player, shop);
            }
            return;
        }
        // Any other shop block is the chest. The owner and admins may open it, and others are
        // stopped.
        if (!canManage(player, shop)) {
            event.setCancelled(true);
            player.sendMessage(plugin.tr("chestshop.protected"));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaking either the sign or the chest is caught, since shopAt matches both positions.
        ChestShop shop = active ? shopAt(event.getBlock()) : null;
        if (shop == null) {
            return;
        }
        if (!canManage(event.getPlayer(), shop)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.tr("chestshop.protected"));
            return;
        }
        // A permitted break deletes the shop record, and the block itself breaks as usual.
        shops.remove(shop.id());
        save();
        event.getPlayer().sendMessage(plugin.tr("chestshop.remove.success"));
    }

    private void buy(Player player, ChestShop shop) {
        // The chest is found again from the stored world name and "x,y,z" string; a world that is
        // not loaded counts as out of stock.
        World world = Bukkit.getWorld(shop.world());
        String[] chestPos = shop.chest().split(",");
        Block chest = world == null ? null : world.getBlockAt(Integer.parseInt(chestPos[0]), Integer.parseInt(chestPos[1]), Integer.parseInt(chestPos[2]));
        ItemStack bundle = shop.item().clone();
        bundle.setAmount(shop.amount());
        // containsAtLeast compares stacks with isSimilar, so the stock must match the template's
        // meta, not just its material. The block must also still hold an inventory.
        if (chest == null || !(chest.getState() instanceof InventoryHolder holder)
                || !holder.getInventory().containsAtLeast(shop.item(), shop.amount())) {
            player.sendMessage(plugin.tr("chestshop.out_of_stock"));
            return;
        }
        // At least one free slot is needed before payment; anything beyond what fits is dropped at
        // the player's feet below.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(plugin.tr("chestshop.inventory_full"));
            return;
        }
        EconomyManager economy = plugin.getEconomyManager();
        // Payment is taken first, and goods move only when removeBalance reports success, so a
        // failed charge changes nothing.
        if (!economy.removeBalance(player.getUniqueId(), shop.price())) {
            player.sendMessage(plugin.tr("chestshop.insufficient_balance"));
            return;
        }
        Inventory stock = holder.getInventory();
        // A copy is passed because removeItem may change the amounts of the stack it is given, and
        // bundle is still needed for the player's share.
        stock.removeItem(bundle.clone());
        player.getInventory().addItem(bundle).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        // The owner is credited by UUID, so an offline owner is paid too; only the notice below
        // needs them online.
        economy.addBalance(shop.owner(), shop.price());
        String item = itemName(shop.item());
        String price = PRICE_FORMAT.format(shop.price());
        player.sendMessage(plugin.tr("chestshop.bought",
                "amount", String.valueOf(shop.amount()), "item", item, "price", price, "currency", currency()));
        Player owner = Bukkit.getPlayer(shop.owner());
        // The owner's notice can be muted with /desativar logshop.
        if (owner != null && (plugin.getPlayerPreferenceManager() == null || !plugin.getPlayerPreferenceManager().isLogshopDisabled(owner))) {
            owner.sendMessage(plugin.tr("chestshop.sold", "player", player.getName(),
                    "amount", String.valueOf(shop.amount()), "item", item, "price", price, "currency", currency()));
        }
    }

    /**
     * Linear scan over every shop: the first shop whose world matches and whose sign or chest
     * position equals the block's position wins.
     */
    private ChestShop shopAt(Block block) {
        String world = block.getWorld().getName();
        String pos = pos(block);
        for (ChestShop shop : shops.values()) {
            if (shop.world().equals(world) && (shop.sign().equals(pos) || shop.chest().equals(pos))) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Grants access to the owner, a server operator or a holder of kingdoms.admin.
     */
    private boolean canManage(Player player, ChestShop shop) {
        return player.getUniqueId().equals(shop.owner()) || player.isOp() || player.hasPermission("kingdoms.admin");
    }

    private String currency() {
        return plugin.getShopManager().getCurrencyName();
    }

    private static String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Uses the display name if one is set; otherwise the material name is lower-cased with
        // underscores turned into spaces, so DIAMOND_SWORD becomes "diamond sword".
        return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String pos(Block block) {
        // Block coordinates joined with commas, such as "10,64,-3"; buy() splits this exact form
        // back into numbers.
        return block.getX() + "," + block.getY() + "," + block.getZ();
    }

    /**
     * Rebuilds the whole file from the table each time, so removed shops disappear from disk. A
     * failed write is only logged, and the table in memory is kept.
     */
    private void save() {
        FileConfiguration data = new YamlConfiguration();
        for (ChestShop shop : shops.values()) {
            String path = "shops." + shop.id() + ".";
            data.set(path + "owner", shop.owner().toString());
            data.set(path + "world", shop.world());
            data.set(path + "sign", shop.sign());
            data.set(path + "chest", shop.chest());
            data.set(path + "item", shop.item());
            data.set(path + "amount", shop.amount());
            data.set(path + "price", shop.price());
        }
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar chestshops.yml: " + e.getMessage());
        }
    }

    /**
     * One record per shop: sign and chest are "x,y,z" strings in the named world, item holds a
     * single unit, and amount units are sold for price.
     */
    private record ChestShop(String id, UUID owner, String world, String sign, String chest, ItemStack item, int amount, double price) {
    }
}
