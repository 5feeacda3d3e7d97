package com.telnemex.kingdoms.shop;

import com.telnemex.kingdoms.Main;

/**
 * Shop categories in panel order; the display name comes from the shop menu's translation keys.
 */
public enum ShopCategory {
    BLOCOS("shop.gui.category_blocks", "Blocos"),
    MADEIRAS("shop.gui.category_wood", "Madeiras"),
    MINERIOS("shop.gui.category_ores", "Minerios"),
    DROPS_MOBS("shop.gui.category_mob_drops", "Drops de mobs"),
    COMIDA("shop.gui.category_food", "Comida"),
    PLANTACAO("shop.gui.category_farming", "Plantacao"),
    LIVROS_ENCANTADOS("shop.gui.category_books", "Livros encantados"),
    LOJA_VIP("shop.gui.vip_title", "Loja VIP");

    private final String translationKey;
    private final String fallbackName;

    ShopCategory(String translationKey, String fallbackName) {
        this.translationKey = translationKey;
        this.fallbackName = fallbackName;
    }

    public String getDisplayName() {
        Main plugin = Main.getInstance();
        String translated = plugin == null ? null : plugin.tr(translationKey);
        return translated == null || translated.isBlank() || translated.equals(translationKey) ? fallbackName : translated;
    }
}
