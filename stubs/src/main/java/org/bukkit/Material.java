// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

import java.util.Locale;

/** Kinds: A air, B solid block, N non-solid block, C crop or plant block, I item, E item of 16, T item of 1, S spawn egg. */
public enum Material implements Keyed {
    AIR('A'),
    NETHER_PORTAL('N'),
    END_PORTAL_FRAME('B'),
    STONE('B'),
    GRASS_BLOCK('B'),
    DIRT('B'),
    BEDROCK('B'),
    BARRIER('B'),
    BRICKS('B'),
    CRAFTING_TABLE('B'),
    NOTE_BLOCK('B'),
    ENDER_CHEST('B'),
    CHEST('B'),
    OAK_SIGN('N'),
    OAK_LOG('B'),
    OAK_PLANKS('B'),
    PUMPKIN('B'),
    MELON('B'),
    CACTUS('B'),
    CAMPFIRE('B'),
    SOUL_CAMPFIRE('B'),
    NETHERRACK('B'),
    ANCIENT_DEBRIS('B'),
    COMMAND_BLOCK('B'),
    CHAIN_COMMAND_BLOCK('B'),
    REPEATING_COMMAND_BLOCK('B'),
    STRUCTURE_BLOCK('B'),
    COAL_ORE('B'),
    COPPER_ORE('B'),
    IRON_ORE('B'),
    GOLD_ORE('B'),
    REDSTONE_ORE('B'),
    LAPIS_ORE('B'),
    DIAMOND_ORE('B'),
    EMERALD_ORE('B'),
    NETHER_GOLD_ORE('B'),
    NETHER_QUARTZ_ORE('B'),
    DEEPSLATE_COAL_ORE('B'),
    DEEPSLATE_COPPER_ORE('B'),
    DEEPSLATE_IRON_ORE('B'),
    DEEPSLATE_GOLD_ORE('B'),
    DEEPSLATE_REDSTONE_ORE('B'),
    DEEPSLATE_LAPIS_ORE('B'),
    DEEPSLATE_DIAMOND_ORE('B'),
    DEEPSLATE_EMERALD_ORE('B'),
    GRAY_STAINED_GLASS_PANE('B'),
    CYAN_STAINED_GLASS_PANE('B'),
    LIGHT_BLUE_STAINED_GLASS_PANE('B'),
    LIME_STAINED_GLASS_PANE('B'),
    ORANGE_STAINED_GLASS_PANE('B'),
    PINK_STAINED_GLASS_PANE('B'),
    RED_STAINED_GLASS_PANE('B'),
    PLAYER_HEAD('B'),
    ZOMBIE_HEAD('B'),
    CREEPER_HEAD('B'),
    PIGLIN_HEAD('B'),
    SKELETON_SKULL('B'),
    WITHER_SKELETON_SKULL('B'),
    WATER('N'),
    LAVA('N'),
    FIRE('N'),
    LIGHT('N'),
    STRUCTURE_VOID('N'),
    POWDER_SNOW('N'),
    LEAF_LITTER('N'),
    WHEAT_SEEDS('I'),
    NETHER_WART('C'),
    SUGAR_CANE('C'),
    WHEAT('C'),
    BEETROOTS('C'),
    CARROTS('C'),
    POTATOES('C'),
    ARROW('I'),
    TRIPWIRE_HOOK('I'),
    ENDER_EYE('I'),
    BEETROOT('I'),
    BLAZE_ROD('I'),
    BOOK('I'),
    CARROT('I'),
    COAL('I'),
    COOKED_BEEF('I'),
    COPPER_INGOT('I'),
    DIAMOND('I'),
    EMERALD('I'),
    GOLD_INGOT('I'),
    IRON_INGOT('I'),
    LAPIS_LAZULI('I'),
    MELON_SLICE('I'),
    NETHERITE_SCRAP('I'),
    NETHER_STAR('I'),
    PAPER('I'),
    POTATO('I'),
    QUARTZ('I'),
    REDSTONE('I'),
    STICK('I'),
    BONE('I'),
    BREAD('I'),
    COD('I'),
    SALMON('I'),
    TROPICAL_FISH('I'),
    PUFFERFISH('I'),
    CHICKEN('I'),
    RABBIT('I'),
    FEATHER('I'),
    GUNPOWDER('I'),
    ROTTEN_FLESH('I'),
    SPIDER_EYE('I'),
    STRING('I'),
    EGG('E'),
    DIAMOND_PICKAXE('T'),
    GOLDEN_SHOVEL('T'),
    DIAMOND_SWORD('T'),
    GOLDEN_AXE('T'),
    WOODEN_AXE('T'),
    WOODEN_PICKAXE('T'),
    ENCHANTED_BOOK('T'),
    LEATHER_HELMET('T'),
    LEATHER_CHESTPLATE('T'),
    LEATHER_LEGGINGS('T'),
    LEATHER_BOOTS('T'),
    COW_SPAWN_EGG('S'),
    SHEEP_SPAWN_EGG('S'),
    HORSE_SPAWN_EGG('S'),
    DONKEY_SPAWN_EGG('S'),
    MULE_SPAWN_EGG('S'),
    PIG_SPAWN_EGG('S'),
    CHICKEN_SPAWN_EGG('S'),
    RABBIT_SPAWN_EGG('S'),
    GOAT_SPAWN_EGG('S'),
    BEE_SPAWN_EGG('S'),
    COD_SPAWN_EGG('S'),
    SALMON_SPAWN_EGG('S'),
    TROPICAL_FISH_SPAWN_EGG('S'),
    PUFFERFISH_SPAWN_EGG('S'),
    SQUID_SPAWN_EGG('S'),
    GLOW_SQUID_SPAWN_EGG('S');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() { return kind == 'A'; }
    public boolean isSolid() { return kind == 'B'; }
    public boolean isBlock() { return kind == 'A' || kind == 'B' || kind == 'N' || kind == 'C'; }
    public int getMaxStackSize() { return kind == 'T' ? 1 : kind == 'E' ? 16 : 64; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        // A null name gives null here, while Bukkit's matchMaterial throws
        // IllegalArgumentException for it.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        // The name is already upper-cased, so the prefix is cut here in any letter case; Bukkit
        // cuts only a lower-case "minecraft:" and does so before upper-casing.
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        // Only whitespace is replaced here; Bukkit's matchMaterial then also deletes every
        // non-word character, so "diamond." finds DIAMOND there but null here.
        n = n.replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
