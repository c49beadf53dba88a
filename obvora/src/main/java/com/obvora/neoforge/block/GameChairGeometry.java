/*
 * Precomputes a chair's voxel shape for each horizontal facing from one south-facing part list,
 * plus a copy shifted a quarter block toward the facing, and serves them by lookup. The static
 * block rotates the parts once per quarter turn through build, so shape calls only index the
 * cached table.
 */
package com.obvora.neoforge.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Game chair shapes. */
public final class GameChairGeometry {

    /** Cuboid parts [x0, y0, z0, x1, y1, z1] in pixels for a south-facing chair */
    private static final double[][] CUBES = {
            // Seat cushion
            {1, 7.75, 1, 15, 10, 15},
            // Backrest
            {1, 10, 1, 15, 21.75, 3},
            // Headrest
            {5, 21.75, 1.25, 11, 23, 2.75},
            // Front-left leg/corner
            {2, 0, 2, 4, 7.5, 4},
            // Back-left leg/corner
            {2, 0, 12, 4, 7.5, 14},
            // Front-right leg/corner
            {12, 0, 2, 14, 7.5, 4},
            // Back-right leg/corner
            {12, 0, 12, 14, 7.5, 14}
    };

    /**
     * The first index is the quarter-turn count in the order of the facings array below (south 0,
     * west 1, north 2, east 3). The second index is 0 for the plain shape and 1 for the inset one.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[4][2];

    static {
        Direction[] facings = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        for (int rotation = 0; rotation < facings.length; rotation++) {
            Direction facing = facings[rotation];
            SHAPES[rotation][0] = build(rotation);
            // The inset variant moves 0.25 block (4 pixels) toward the facing; for SOUTH, getStepZ
            // is 1, so it shifts by +0.25 on z.
            SHAPES[rotation][1] = SHAPES[rotation][0].move(facing.getStepX() * 0.25, 0, facing.getStepZ() * 0.25);
        }
    }

    private GameChairGeometry() {
    }

    public static VoxelShape shape(Direction facing) {
        return shape(facing, false);
    }

    public static VoxelShape shape(Direction facing, boolean inset) {
        // This must match the order of the static block's facings array. Any non-horizontal
        // facing, such as UP, falls to 0 and gets the south shape.
        int quarterTurns = switch (facing) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        return SHAPES[quarterTurns][inset ? 1 : 0];
    }

    /** Rotate the part list for the chair facing, then join the pieces into one shape */
    private static VoxelShape build(int quarterTurns) {
        VoxelShape[] parts = new VoxelShape[CUBES.length];
        for (int i = 0; i < CUBES.length; i++) {
            double[] c = CUBES[i];
            // Only x and z rotate about the block's vertical centre line; the y bounds c[1] and
            // c[4] pass through unchanged.
            double x0 = c[0], z0 = c[2], x1 = c[3], z1 = c[5];
            double rx0, rz0, rx1, rz1;
            switch (quarterTurns) {
                case 1 -> {
                    // Where a coordinate is mirrored as 16 minus it, min and max swap so each box
                    // keeps min below max. For example, the backrest at x 1..15, z 1..3 becomes x
                    // 13..15, z 1..15 here.
                    rx0 = 16 - z1;
                    rz0 = x0;
                    rx1 = 16 - z0;
                    rz1 = x1;
                }
                case 2 -> {
                    rx0 = 16 - x1;
                    rz0 = 16 - z1;
                    rx1 = 16 - x0;
                    rz1 = 16 - z0;
                }
                case 3 -> {
                    rx0 = z0;
                    rz0 = 16 - x1;
                    rx1 = z1;
                    rz1 = 16 - x0;
                }
                default -> {
                    rx0 = x0;
                    rz0 = z0;
                    rx1 = x1;
                    rz1 = z1;
                }
            }
            parts[i] = Block.box(rx0, c[1], rz0, rx1, c[4], rz1);
        }
        // Shapes.or with the empty shape as its base unions all seven parts into one VoxelShape.
        return Shapes.or(Shapes.empty(), parts);
    }
}
