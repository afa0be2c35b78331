// Stand-in for the Paper API: item and block materials.
package org.bukkit;

/**
 * Holds only a small subset of the Bukkit constants, so valueOf on any other material name throws
 * here though the real enum accepts it.
 */
public enum Material {
    AIR,
    APPLE,
    ARMOR_STAND,
    ARROW,
    BARRIER,
    BLAZE_POWDER,
    BLAZE_ROD,
    BLUE_STAINED_GLASS_PANE,
    BOOK,
    BREAD,
    CHEST,
    CLOCK,
    COAL_ORE,
    COBBLESTONE,
    COMMAND_BLOCK,
    COMPARATOR,
    COMPASS,
    COOKED_BEEF,
    CYAN_STAINED_GLASS_PANE,
    DEEPSLATE,
    DIAMOND,
    DIAMOND_BLOCK,
    DIAMOND_ORE,
    DIAMOND_SWORD(1561),
    DIRT,
    DISPENSER,
    ELYTRA(432),
    EMERALD,
    EMERALD_BLOCK,
    ENCHANTED_GOLDEN_APPLE,
    ENDER_CHEST,
    ENDER_EYE,
    ENDER_PEARL,
    END_ROD,
    EXPERIENCE_BOTTLE,
    FEATHER,
    FILLED_MAP,
    GOLD_BLOCK,
    GOLD_INGOT,
    GOLD_NUGGET,
    GRAY_DYE,
    GRAY_STAINED_GLASS_PANE,
    GREEN_WOOL,
    IRON_AXE(250),
    IRON_BARS,
    IRON_BLOCK,
    IRON_DOOR,
    IRON_ORE,
    KNOWLEDGE_BOOK,
    LEAD,
    LEATHER_HELMET(55),
    LIME_DYE,
    LIME_STAINED_GLASS_PANE,
    MINECART,
    NAME_TAG,
    NETHERITE_AXE(2031),
    NETHER_STAR,
    OAK_SIGN,
    ORANGE_STAINED_GLASS_PANE,
    PACKED_ICE,
    PAPER,
    PLAYER_HEAD,
    POTION,
    PURPLE_STAINED_GLASS_PANE,
    REDSTONE,
    REDSTONE_BLOCK,
    RED_DYE,
    RED_STAINED_GLASS_PANE,
    RED_WOOL,
    SHIELD(336),
    STONE,
    TNT,
    TOTEM_OF_UNDYING,
    WRITABLE_BOOK,
    YELLOW_STAINED_GLASS_PANE,
    YELLOW_WOOL;

    private final short maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
