// Stand-in for the game's net.minecraft.world.level.border.WorldBorder (not served by any registry).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square edge of the world, centred on the origin. */
public final class WorldBorder {
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
