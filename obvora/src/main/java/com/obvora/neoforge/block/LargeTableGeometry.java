/*
 * Builds the collision shape of each cell in a three-by-three table by clipping one model, a top
 * and four legs placed around the center cell, to that cell. All nine shapes are built once at
 * class load; shape only looks one up, and facing and fitted do not change it.
 */
package com.obvora.neoforge.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision shape for one part of the owner-backed large table. */
public final class LargeTableGeometry {
    /** Table top and four legs, in pixels relative to the center part. */
    private static final double[][] CUBES = {
            { -12, 10.25, -12, 28, 16, 28 },
            { -10.5, 0, -10.5, -7.5, 10, -7.5 },
            { -10.5, 0, 23.5, -7.5, 10, 26.5 },
            { 23.5, 0, -10.5, 26.5, 10, -7.5 },
            { 23.5, 0, 23.5, 26.5, 10, 26.5 }
    };

    /**
     * Indexed [partX][partZ], with 1,1 as the center cell.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[3][3];
    static {
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
            SHAPES[x][z] = build(x, z);
        }
    }

    private LargeTableGeometry() {}

    public static VoxelShape shape(Direction facing, int partX, int partZ,
                                   boolean fitted) {
        if (partX < 0 || partX > 2 || partZ < 0 || partZ > 2) {
            throw new IllegalArgumentException("Large table part outside 3x3: "
                    + partX + "," + partZ);
        }
        return SHAPES[partX][partZ];
    }

    private static VoxelShape build(int partX, int partZ) {
        // For partX 0, dx is -16: the top's x span -12..28 clips to -12..0, which becomes local
        // 4..16.
        double dx = (partX - 1) * 16, dz = (partZ - 1) * 16;
        VoxelShape shape = Shapes.empty();
        for (double[] cube : CUBES) {
            double x1 = Math.max(cube[0], dx), z1 = Math.max(cube[2], dz);
            double x2 = Math.min(cube[3], dx + 16), z2 = Math.min(cube[5], dz + 16);
            // A cube that misses this cell, like the far legs, adds nothing.
            if (x1 < x2 && z1 < z2) {
                shape = Shapes.or(shape, Block.box(x1 - dx, cube[1], z1 - dz,
                        x2 - dx, cube[4], z2 - dz));
            }
        }
        return shape;
    }
}
