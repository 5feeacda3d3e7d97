/*
 * Builds and runs a three-level chest-GUI shop: a fixed category menu, a product list per category
 * and a trade screen per item where the player picks a quantity and buys or sells. Each screen is
 * an inventory whose custom holder carries its state (slot-to-category or slot-to-item maps, the
 * category, the item and the chosen quantity). The click handler recognises the screen by holder
 * type and reads that state to decide what to open next. Nothing is edited in place: every
 * quantity change, purchase or sale reopens a fresh inventory, which also refreshes prices and
 * maximums. Trades, balances and inventory counts go through ShopManager, and all texts come from
 * Main.tr.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ShopManager;
import com.telnemex.kingdoms.shop.ShopCategory;
import com.telnemex.kingdoms.shop.ShopItem;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopMenu implements Listener {

    /**
     * Groups thousands and shows at most two decimals, dropping trailing zeros: 12.0 prints as 12
     * and 1234.567 as 1,234.57, with default-locale separators.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#,##0.##");
    /**
     * The trade screen is a 27-slot grid: the preview sits in the middle of the top row, the
     * quantity controls fill slots 10 to 16 of the middle row with the counter at 13, and buy,
     * back and sell sit at 20, 22 and 24 on the bottom row.
     */
    private static final int ITEM_SLOT = 4;

    private static final int ADJUST_DOWN_LARGE_SLOT = 10;
    private static final int ADJUST_DOWN_MEDIUM_SLOT = 11;
    private static final int ADJUST_DOWN_SMALL_SLOT = 12;
    private static final int QUANTITY_SLOT = 13;
    private static final int ADJUST_UP_SMALL_SLOT = 14;
    private static final int ADJUST_UP_MEDIUM_SLOT = 15;
    private static final int ADJUST_UP_LARGE_SLOT = 16;

    private static final int BUY_SLOT = 20;
    private static final int BACK_SLOT = 22;
    private static final int SELL_SLOT = 24;

    /**
     * Every quantity passes through clampQuantity, so the trade screen never holds less than 1 or
     * more than 9999.
     */
    private static final int MIN_QUANTITY = 1;
    private static final int MAX_QUANTITY = 9999;

    private final ShopManager shopManager;

    public ShopMenu(ShopManager shopManager) {
        this.shopManager = shopManager;
    }

    /**
     * Opens the fixed top-level menu of eight categories; the icons and the categoryBySlot entries
     * use the same slots, so a change to one must be mirrored in the other or clicks will open the
     * wrong category or none.
     */
    public void openMainMenu(Player player) {
        // The holder is created first because createInventory takes it, and the finished inventory
        // is stored back into it so getInventory can return it.
        CategoryMenuHolder holder = new CategoryMenuHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, Main.getInstance().tr("shop.gui.title"));
        holder.inventory = inv;

        inv.setItem(10, createNamedItem(Material.BRICKS, Main.getInstance().tr("shop.gui.category_blocks")));
        inv.setItem(11, createNamedItem(Material.DIAMOND, Main.getInstance().tr("shop.gui.category_ores")));
        inv.setItem(12, createNamedItem(Material.BLAZE_ROD, Main.getInstance().tr("shop.gui.category_mob_drops")));
        inv.setItem(13, createNamedItem(Material.COOKED_BEEF, Main.getInstance().tr("shop.gui.category_food")));
        inv.setItem(14, createNamedItem(Material.WHEAT, Main.getInstance().tr("shop.gui.category_farming")));
        inv.setItem(15, createNamedItem(Material.ENCHANTED_BOOK, Main.getInstance().tr("shop.gui.category_books")));
        inv.setItem(16, createNamedItem(Material.OAK_LOG, Main.getInstance().tr("shop.gui.category_wood")));
        inv.setItem(22, createNamedItem(Material.NETHER_STAR, Main.getInstance().tr("shop.gui.vip_title")));

        holder.categoryBySlot.put(10, ShopCategory.BLOCOS);
        holder.categoryBySlot.put(11, ShopCategory.MINERIOS);
        holder.categoryBySlot.put(12, ShopCategory.DROPS_MOBS);
        holder.categoryBySlot.put(13, ShopCategory.COMIDA);
        holder.categoryBySlot.put(14, ShopCategory.PLANTACAO);
        holder.categoryBySlot.put(15, ShopCategory.LIVROS_ENCANTADOS);
        holder.categoryBySlot.put(16, ShopCategory.MADEIRAS);
        holder.categoryBySlot.put(22, ShopCategory.LOJA_VIP);

        player.openInventory(inv);
    }

    /**
     * Sizes the chest to the item count plus one row for the back button, between 3 and 6 rows,
     * and places items in list order from slot 0.
     */
    private void openCategory(Player player, ShopCategory category) {
        List<ShopItem> items = shopManager.getItems(category);

        // Rounds up to whole rows: 10 items give (10 + 8) / 9 = 2 rows, then 3 with the back row,
        // so 27 slots with 18 for products; 50 items give 6 rows plus one, capped at 6, so 54
        // slots with 45 for products and the last 5 items left out. An empty category still gets 3
        // rows.
        int visibleRows = Math.max(1, (items.size() + 8) / 9);
        int finalRows = Math.min(6, Math.max(3, visibleRows + 1));
        int size = finalRows * 9;

        ProductListHolder holder = new ProductListHolder(category);
        Inventory inv = Bukkit.createInventory(holder, size, Main.getInstance().tr("shop.gui.category_title", "category", category.getDisplayName()));
        holder.inventory = inv;

        String currencyName = shopManager.getCurrencyName();

        // The last row is kept free of products; items beyond this area get no slot and cannot be
        // clicked.
        int productAreaSize = Math.max(0, size - 9);
        for (int i = 0; i < items.size() && i < productAreaSize; i++) {
            ShopItem item = items.get(i);
            holder.itemBySlot.put(i, item);
            inv.setItem(i, item.createMenuIcon(currencyName));
        }

        // size - 5 is the middle of the last row, slot 22 in a 27-slot chest, the same place as
        // BACK_SLOT on the trade screen.
        holder.backSlot = size - 5;
        inv.setItem(holder.backSlot, createNamedItem(Material.ARROW, Main.getInstance().tr("shop.gui.back")));

        player.openInventory(inv);
    }

    private void openItem(Player player, ShopCategory category, ShopItem item) {
        openItemWithQuantity(player, category, item, MIN_QUANTITY);
    }

    /**
     * Builds a fresh trade screen for one quantity; the quantity is frozen in the new holder, so
     * each change is shown by calling this again rather than editing the open inventory.
     */
    private void openItemWithQuantity(Player player, ShopCategory category, ShopItem item, int quantity) {
        quantity = clampQuantity(quantity);

        ItemMenuHolder holder = new ItemMenuHolder(category, item, quantity);
        Inventory inv = Bukkit.createInventory(holder, 27, Main.getInstance().tr("shop.gui.item_title", "item", item.getDisplayName()));
        holder.inventory = inv;

        // Filler goes in first so the buttons placed below overwrite it, leaving every other slot
        // a dead pane.
        fillBackground(inv);

        ItemStack preview = item.createItemStack();
        // A stack with amount 0 or less would not show as an item, so the preview is forced to
        // one.
        if (preview.getAmount() <= 0) {
            preview.setAmount(1);
        }

        ItemMeta previewMeta = preview.getItemMeta();
        if (previewMeta != null) {
            // Only items without their own display name get the yellow fallback; an existing
            // custom name is kept.
            String currentName = previewMeta.getDisplayName();
            if (currentName == null || currentName.isEmpty()) {
                previewMeta.setDisplayName(ChatColor.YELLOW + item.getDisplayName());
                preview.setItemMeta(previewMeta);
            }
        }

        inv.setItem(ITEM_SLOT, preview);
        inv.setItem(ADJUST_DOWN_LARGE_SLOT, createAdjustButton(Material.RED_STAINED_GLASS_PANE, -64));
        inv.setItem(ADJUST_DOWN_MEDIUM_SLOT, createAdjustButton(Material.ORANGE_STAINED_GLASS_PANE, -16));
        inv.setItem(ADJUST_DOWN_SMALL_SLOT, createAdjustButton(Material.PINK_STAINED_GLASS_PANE, -1));
        inv.setItem(QUANTITY_SLOT, createQuantityItem(item, quantity));
        inv.setItem(ADJUST_UP_SMALL_SLOT, createAdjustButton(Material.LIGHT_BLUE_STAINED_GLASS_PANE, 1));
        inv.setItem(ADJUST_UP_MEDIUM_SLOT, createAdjustButton(Material.CYAN_STAINED_GLASS_PANE, 16));
        inv.setItem(ADJUST_UP_LARGE_SLOT, createAdjustButton(Material.LIME_STAINED_GLASS_PANE, 64));
        // Buy and sell buttons read the player's current funds and inventory, so they are only
        // accurate at the moment the screen is built.
        inv.setItem(BUY_SLOT, createBuyButton(player, item, quantity));
        inv.setItem(SELL_SLOT, createSellButton(player, item, quantity));
        inv.setItem(BACK_SLOT, createNamedItem(Material.ARROW, Main.getInstance().tr("shop.gui.back")));

        player.openInventory(inv);
    }

    /**
     * Handles clicks for all three screens, telling them apart by the holder of the top inventory;
     * clicks in any other view pass through untouched.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        if (topInventory == null) {
            return;
        }

        Object holderObject = topInventory.getHolder();
        if (!(holderObject instanceof CategoryMenuHolder)
                && !(holderObject instanceof ProductListHolder)
                && !(holderObject instanceof ItemMenuHolder)) {
            return;
        }

        // Cancelled before checking which inventory was clicked, so clicks in the player's own
        // inventory, such as shift-clicks that would push items into the menu, are blocked too.
        event.setCancelled(true);

        if (event.getClickedInventory() == null || event.getClickedInventory() != topInventory) {
            return;
        }

        // Raw slots 0 to size-1 belong to the top inventory, so after the check above the raw slot
        // equals the menu slot used in the maps and constants.
        int slot = event.getRawSlot();

        if (holderObject instanceof CategoryMenuHolder categoryHolder) {
            ShopCategory category = categoryHolder.categoryBySlot.get(slot);
            if (category != null) {
                openCategory(player, category);
            }
            return;
        }

        if (holderObject instanceof ProductListHolder productHolder) {
            if (slot == productHolder.backSlot) {
                openMainMenu(player);
                return;
            }

            ShopItem item = productHolder.itemBySlot.get(slot);
            if (item != null) {
                // Products in the VIP category are not traded in-game; clicking one only sends the
                // info messages.
                if (productHolder.category == ShopCategory.LOJA_VIP) {
                    sendVipInfo(player, item);
                    return;
                }

                openItem(player, productHolder.category, item);
            }
            return;
        }

        ItemMenuHolder itemHolder = (ItemMenuHolder) holderObject;
        ShopItem item = itemHolder.item;

        if (slot == BACK_SLOT) {
            openCategory(player, itemHolder.category);
            return;
        }

        // A non-adjust slot returns the same quantity; so does an adjust slot at a limit, such as
        // +1 at 9999, which then falls through, matches neither buy nor sell, and does nothing.
        int newQuantity = adjustQuantity(itemHolder.quantity, slot);
        if (newQuantity != itemHolder.quantity) {
            openItemWithQuantity(player, itemHolder.category, item, newQuantity);
            return;
        }

        if (slot == BUY_SLOT) {
            int quantity = itemHolder.quantity;
            // buy returns null on success and a ready-to-send error message otherwise.
            String error = shopManager.buy(player, item, quantity);

            if (error != null) {
                player.sendMessage(error);
            } else {
                // The reported total is recomputed here from the unit price: buy price 2.5 times
                // quantity 16 gives 40.0, printed as 40.
                double total = item.getBuyPrice() * quantity;
                player.sendMessage(Main.getInstance().tr("shop.buy_success",
                        "quantity", String.valueOf(quantity),
                        "item", item.getDisplayName(),
                        "total", PRICE_FORMAT.format(total),
                        "currency", shopManager.getCurrencyName()));
            }

            // Reopened with the same quantity even on failure, so the price and max-affordable
            // lines reflect the new balance.
            openItemWithQuantity(player, itemHolder.category, item, itemHolder.quantity);
            return;
        }

        if (slot == SELL_SLOT) {
            int quantity = itemHolder.quantity;
            // Same contract as buy: null means the sale went through.
            String error = shopManager.sell(player, item, quantity);

            if (error != null) {
                player.sendMessage(error);
            } else {
                double total = item.getSellPrice() * quantity;
                player.sendMessage(Main.getInstance().tr("shop.sell_success",
                        "quantity", String.valueOf(quantity),
                        "item", item.getDisplayName(),
                        "total", PRICE_FORMAT.format(total),
                        "currency", shopManager.getCurrencyName()));
            }

            // Reopened to refresh the owned count shown on the sell button.
            openItemWithQuantity(player, itemHolder.category, item, itemHolder.quantity);
        }
    }

    /**
     * Sends the product name, then either the configured VIP link trimmed of spaces or, when it is
     * null or blank, a notice plus a configuration hint.
     */
    private void sendVipInfo(Player player, ShopItem item) {
        player.sendMessage(Main.getInstance().tr("shop.vip_product", "item", item.getDisplayName()));

        String link = shopManager.getVipDiscordLink();
        if (link == null || link.trim().isEmpty()) {
            player.sendMessage(Main.getInstance().tr("shop.vip_link_missing"));
            player.sendMessage(Main.getInstance().tr("shop.vip_link_config_hint"));
            return;
        }

        player.sendMessage(Main.getInstance().tr("shop.vip_buy_discord", "link", link.trim()));
    }

    /**
     * Drags are cancelled whenever the top inventory is one of these menus, even if the drag
     * touches only the player's inventory, since a drag can spread over both.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (topInventory == null) {
            return;
        }

        Object holderObject = topInventory.getHolder();
        if (holderObject instanceof CategoryMenuHolder
                || holderObject instanceof ProductListHolder
                || holderObject instanceof ItemMenuHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Lore is set only when at least one line is given; if the material yields no meta the bare
     * stack is returned unnamed.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);

            if (lore != null && lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }

            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createNamedItem(Material material, String name) {
        return createItem(material, name, new String[0]);
    }

    /**
     * Each slot gets its own clone so the slots do not share one stack object; the name is a
     * single space so hovering shows an almost empty tooltip.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + " ");

        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler.clone());
        }
    }

    private ItemStack createAdjustButton(Material material, int amount) {
        // Positive amounts get a green plus sign; negative ones get red and carry their own minus
        // sign, so 16 reads +16 and -64 reads -64. Zero would take the decrease branch.
        String prefix = amount > 0 ? ChatColor.GREEN + "+" : ChatColor.RED.toString();
        String title = prefix + amount;

        String loreText = amount > 0
                ? Main.getInstance().tr("shop.gui.adjust_more")
                : Main.getInstance().tr("shop.gui.adjust_less");

        return createItem(material, title, loreText);
    }

    private ItemStack createQuantityItem(ShopItem item, int quantity) {
        ItemStack view = createItem(Material.PAPER, Main.getInstance().tr("shop.gui.quantity", "quantity", String.valueOf(quantity)));

        ItemMeta meta = view.getItemMeta();
        if (meta != null) {
            meta.setLore(Arrays.asList(
                    Main.getInstance().tr("shop.gui.buy_price", "price", PRICE_FORMAT.format(item.getBuyPrice() * quantity), "currency", shopManager.getCurrencyName()),
                    Main.getInstance().tr("shop.gui.sell_price", "price", PRICE_FORMAT.format(item.getSellPrice() * quantity), "currency", shopManager.getCurrencyName()),
                    ChatColor.DARK_GRAY + "----------------",
                    Main.getInstance().tr("shop.gui.adjust_hint"),
                    Main.getInstance().tr("shop.gui.buy_click", "quantity", String.valueOf(quantity)),
                    Main.getInstance().tr("shop.gui.sell_click", "quantity", String.valueOf(quantity))
            ));
            view.setItemMeta(meta);
        }

        return view;
    }

    private ItemStack createBuyButton(Player player, ShopItem item, int quantity) {
        // Clamped so a negative result from the manager shows as 0; it is computed even when the
        // unavailable button is returned.
        int maxNow = Math.max(0, shopManager.maxAffordable(player, item));

        // A buy price of zero or below marks the item as not for sale and shows a barrier instead
        // of the buy button.
        if (item.getBuyPrice() <= 0) {
            return createItem(Material.BARRIER, Main.getInstance().tr("shop.gui.buy_unavailable"), Main.getInstance().tr("shop.gui.buy_unavailable_lore"));
        }

        return createItem(Material.EMERALD,
                Main.getInstance().tr("shop.gui.buy_button", "quantity", String.valueOf(quantity)),
                Main.getInstance().tr("shop.gui.price", "price", PRICE_FORMAT.format(item.getBuyPrice() * quantity), "currency", shopManager.getCurrencyName()),
                Main.getInstance().tr("shop.gui.max_now", "amount", String.valueOf(maxNow)));
    }

    private ItemStack createSellButton(Player player, ShopItem item, int quantity) {
        // Shows how many matching items the player holds, the most they could sell now.
        int maxNow = Math.max(0, shopManager.countInInventory(player, item));

        // Same rule as buying: a sell price of zero or below shows a barrier.
        if (item.getSellPrice() <= 0) {
            return createItem(Material.BARRIER, Main.getInstance().tr("shop.gui.sell_unavailable"), Main.getInstance().tr("shop.gui.sell_unavailable_lore"));
        }

        return createItem(Material.REDSTONE,
                Main.getInstance().tr("shop.gui.sell_button", "quantity", String.valueOf(quantity)),
                Main.getInstance().tr("shop.gui.price", "price", PRICE_FORMAT.format(item.getSellPrice() * quantity), "currency", shopManager.getCurrencyName()),
                Main.getInstance().tr("shop.gui.max_now", "amount", String.valueOf(maxNow)));
    }

    /**
     * Maps an adjust button to its step and clamps: 10 - 64 = -54 becomes 1, and 9990 + 64 = 10054
     * becomes 9999. Any other slot returns current unchanged, which onClick reads as no
     * adjustment.
     */
    private int adjustQuantity(int current, int slot) {
        switch (slot) {
            case ADJUST_DOWN_LARGE_SLOT:
                return clampQuantity(current - 64);
            case ADJUST_DOWN_MEDIUM_SLOT:
                return clampQuantity(current - 16);
            case ADJUST_DOWN_SMALL_SLOT:
                return clampQuantity(current - 1);
            case ADJUST_UP_SMALL_SLOT:
                return clampQuantity(current + 1);
            case ADJUST_UP_MEDIUM_SLOT:
                return clampQuantity(current + 16);
            case ADJUST_UP_LARGE_SLOT:
                return clampQuantity(current + 64);
            default:
                return current;
        }
    }

    private int clampQuantity(int value) {
        return Math.max(MIN_QUANTITY, Math.min(MAX_QUANTITY, value));
    }

    /**
     * Holders double as markers: onClick and onDrag recognise this class's menus solely by these
     * private types.
     */
    private static class CategoryMenuHolder implements InventoryHolder {
        private Inventory inventory;
        /**
         * Filled by openMainMenu; slots without an entry do nothing when clicked.
         */
        private final Map<Integer, ShopCategory> categoryBySlot = new HashMap<>();

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static class ProductListHolder implements InventoryHolder {
        private Inventory inventory;
        private final ShopCategory category;
        private final Map<Integer, ShopItem> itemBySlot = new HashMap<>();
        /**
         * Stays -1 until openCategory sets it, so no clicked slot can match it before then.
         */
        private int backSlot = -1;

        private ProductListHolder(ShopCategory category) {
            this.category = category;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Immutable snapshot of one trade screen; changing the quantity builds a new holder.
     */
    private static class ItemMenuHolder implements InventoryHolder {
        private Inventory inventory;
        private final ShopCategory category;
        private final ShopItem item;
        private final int quantity;

        private ItemMenuHolder(ShopCategory category, ShopItem item, int quantity) {
            this.category = category;
            this.item = item;
            this.quantity = quantity;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
