// Stand-in for the game's net.minecraft.util.LightCoordsUtil (not served by any registry).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Packs block and sky light (0..15 each) into the int renderers take. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoordsUtil() {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    /** The stand-in levels keep no light data, so every position is fully lit. */
    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
