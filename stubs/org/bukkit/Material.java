// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls,
// and a few of the server's materials: the containers, signs, a plain block and an item.
package org.bukkit;

import java.util.Locale;

/**
 * Only these materials exist here, so matchMaterial gives null for any other server material name.
 */
public enum Material {
    AIR, STONE, DIAMOND(false), ENDER_CHEST, OAK_SIGN, OAK_WALL_SIGN, OAK_HANGING_SIGN,
    CHEST, TRAPPED_CHEST, BARREL,
    SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX,
    LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX,
    GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX,
    BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX,
    BLACK_SHULKER_BOX, CRAFTER,
    COPPER_CHEST, EXPOSED_COPPER_CHEST, WEATHERED_COPPER_CHEST, OXIDIZED_COPPER_CHEST,
    WAXED_COPPER_CHEST, WAXED_EXPOSED_COPPER_CHEST, WAXED_WEATHERED_COPPER_CHEST,
    WAXED_OXIDIZED_COPPER_CHEST;

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    /** Finds a material by name, with or without the {@code minecraft:} namespace, in any case. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
