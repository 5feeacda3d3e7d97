/*
 * Models one shop product and turns it into item stacks. The constructor resolves enchantment
 * names to Bukkit enchantments and drops unknown ones. getItemStack builds one bare item carrying
 * those enchantments, createItemStack scales it to the product amount, and matches checks a stack
 * for the same material and enchantments, reading the same kind of enchantment that getItemStack
 * writes. createMenuIcon builds a separate display stack from the icon material with coloured
 * name, lore and price lines. Prices are the only mutable state and change through the setters.
 */
package com.telnemex.kingdoms.shop;

import com.telnemex.kingdoms.Main;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One shop product read from shop.yml. Bought items carry only the material and enchantments, so
 * they stack with ordinary items and are accepted again when sold.
 */
public class ShopItem {

    /**
     * Shows up to two decimals and groups thousands using the default locale's symbols; under an
     * English locale 1234.5 becomes "1,234.5" and 10.0 becomes "10".
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#,##0.##");

    private final String id;
    private final ShopCategory category;
    private final String displayName;
    private final Material material;
    private final Material icon;
    private final int amount;
    private double buyPrice;
    private double sellPrice;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final List<String> lore;

    public ShopItem(String id, ShopCategory category, String displayName, Material material, Material icon, int amount,
                    double buyPrice, double sellPrice, Map<String, Integer> enchants, List<String> lore) {
        this.id = id;
        this.category = category;
        this.displayName = displayName;
        this.material = material;
        this.icon = icon;
        this.amount = amount;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        // List.copyOf throws on a null lore list or a null line, so callers must pass an empty
        // list when there is no lore; the enchants map must be non-null as well.
        this.lore = List.copyOf(lore);
        // Unknown enchantment keys are skipped.
        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            Enchantment enchantment = findEnchantment(entry.getKey());
            if (enchantment != null) {
                // Two config keys that resolve to the same enchantment, such as "sharpness" and
                // "minecraft:sharpness", share one entry and the later value wins.
                this.enchants.put(enchantment, entry.getValue());
            }
        }
    }

    public String getId() {
        return id;
    }

    public ShopCategory getCategory() {
        return category;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getMaterial() {
        return material;
    }

    public Material getIcon() {
        return icon;
    }

    public int getAmount() {
        return amount;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setSellPrice(double sellPrice) {
        this.sellPrice = sellPrice;
    }

    public List<String> getLore() {
        return lore;
    }

    /** One item of the product, enchanted (stored enchantments for books), without name or lore. */
    public ItemStack getItemStack() {
        ItemStack stack = new ItemStack(material, 1);
        if (enchants.isEmpty()) {
            return stack;
        }
        // Enchanted books keep their enchantments as stored ones, which is what the book grants,
        // and the true flag lets stored levels exceed the normal maximum.
        if (stack.getItemMeta() instanceof EnchantmentStorageMeta storage) {
            enchants.forEach((enchantment, level) -> storage.addStoredEnchant(enchantment, level, true));
            stack.setItemMeta(storage);
        } else {
            // The unsafe variant skips level and item-type checks, so configured levels above
            // vanilla limits still apply.
            stack.addUnsafeEnchantments(enchants);
        }
        return stack;
    }

    public ItemStack createItemStack() {
        ItemStack stack = getItemStack();
        // The configured amount is set as is, with no clamp to the material's maximum stack size
        // here.
        stack.setAmount(amount);
        return stack;
    }

    public ItemStack createMenuIcon(String currencyName) {
        ItemStack stack = new ItemStack(icon);
        ItemMeta meta = stack.getItemMeta();
        // Materials such as AIR have no meta, so the icon comes back without name, lore or prices.
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(color(displayName));
        List<String> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(color(line));
        }
        // VIP products are display-only, so they show no prices.
        if (category != ShopCategory.LOJA_VIP) {
            Main plugin = Main.getInstance();
            // A price of zero or less hides that line, so a product with sellPrice 0 shows only
            // its buy price.
            if (buyPrice > 0) {
                lines.add(plugin.tr("shop.gui.buy_price", "price", PRICE_FORMAT.format(buyPrice), "currency", currencyName));
            }
            if (sellPrice > 0) {
                lines.add(plugin.tr("shop.gui.sell_price", "price", PRICE_FORMAT.format(sellPrice), "currency", currencyName));
            }
        }
        meta.setLore(lines);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Same material and, for enchanted products, exactly the same enchantments. */
    public boolean matches(ItemStack stack) {
        if (stack == null || stack.getType() != material) {
            return false;
        }
        // A product without enchantments accepts any stack of its material, enchanted or not.
        if (enchants.isEmpty()) {
            return true;
        }
        Map<Enchantment, Integer> present = stack.getItemMeta() instanceof EnchantmentStorageMeta storage
                ? storage.getStoredEnchants()
                : stack.getEnchantments();
        // Map equality needs the same enchantments at the same levels, so a product with sharpness
        // 5 rejects a stack with sharpness 5 plus unbreaking 3.
        return enchants.equals(present);
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private static Enchantment findEnchantment(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String id = raw.trim().toLowerCase(Locale.ROOT);
        // A key without a colon gets the minecraft namespace, so " Sharpness" becomes
        // minecraft:sharpness; NamespacedKey.fromString gives null for a malformed key, and that
        // ends as null here.
        NamespacedKey key = id.contains(":") ? NamespacedKey.fromString(id) : NamespacedKey.minecraft(id);
        return key == null ? null : Enchantment.getByKey(key);
    }
}
