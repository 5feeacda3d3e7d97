// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.TooltipDisplay;
import net.kyori.adventure.text.Component;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Component> ITEM_NAME = new DataComponentType.Valued<>() { };
    public static final DataComponentType.Valued<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType.Valued<>() { };
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = new DataComponentType.Valued<>() { };

    private DataComponentTypes() {
    }
}
