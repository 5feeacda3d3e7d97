// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ARROW, TEXT_DISPLAY, MANNEQUIN,
    COW, SHEEP, HORSE, DONKEY, MULE, PIG, CHICKEN, RABBIT, GOAT, BEE, COD, SALMON, TROPICAL_FISH, PUFFERFISH, SQUID, GLOW_SQUID,
    ZOMBIE, SKELETON, CREEPER, SPIDER, WITHER_SKELETON, PIGLIN
}
