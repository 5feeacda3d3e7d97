// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_ITEM_PICKUP,
    ITEM_CHORUS_FRUIT_TELEPORT
}
