// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.TooltipDisplay;
import net.kyori.adventure.text.Component;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Component> ITEM_NAME = valued("item_name");
    public static final DataComponentType.Valued<Boolean> ENCHANTMENT_GLINT_OVERRIDE = valued("enchantment_glint_override");
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = valued("tooltip_display");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String key) {
        return new DataComponentType.Valued<>() {
            @Override public String key() { return "minecraft:" + key; }
            @Override public String toString() { return key(); }
        };
    }
}
