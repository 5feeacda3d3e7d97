package com.telnemex.kingdoms.shop;

import com.telnemex.kingdoms.Main;

/**
 * Shop categories in panel order; the display name comes from the shop menu's translation keys.
 */
public enum ShopCategory {
    BLOCOS("shop.gui.category_blocks"),
    MADEIRAS("shop.gui.category_wood"),
    MINERIOS("shop.gui.category_ores"),
    DROPS_MOBS("shop.gui.category_mob_drops"),
    COMIDA("shop.gui.category_food"),
    PLANTACAO("shop.gui.category_farming"),
    LIVROS_ENCANTADOS("shop.gui.category_books"),
    /**
     * ShopItem shows no prices in this category.
     */
    LOJA_VIP("shop.gui.vip_title");

    private final String translationKey;

    ShopCategory(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getDisplayName() {
        // Looked up on every call, so the name follows the current translations.
        // Main.getInstance() must already be set.
        return Main.getInstance().tr(translationKey);
    }
}
