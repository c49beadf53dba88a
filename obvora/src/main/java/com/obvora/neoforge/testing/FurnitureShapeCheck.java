/*
 * Checks the voxel shapes of the chair and both game tables, and returns a message about the first
 * problem found, or null when all checks pass. failure() first goes through every state's outline
 * and collision shapes. It logs the largest box and edge counts and the total time spent walking
 * edges, and it flags a shape with no boxes or with more than MAX_BOXES. Only when that step
 * passes does misplaced() probe points given in pixels, through contains(), to check seat height,
 * back side, inset offset, table tops and leg placement.
 */
package com.obvora.neoforge.testing;

import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.registry.TTBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FurnitureShapeCheck {
    /**
     * The most boxes any furniture shape is allowed to consist of.
     */
    public static final int MAX_BOXES = 8;

    private FurnitureShapeCheck() {}

    public static String failure() {
        int mostBoxes = 0;
        int mostEdges = 0;
        // Only the first violation is kept, but the remaining shapes are still measured so the log
        // covers all of them.
        String violation = null;
        long edgeWalkNanos = 0;
        // Checks the box count of every outline and collision shape and logs how long walking the outlines took.
        for (Block block : List.of(TTBlocks.GAME_CHAIR.get(), TTBlocks.SMALL_GAME_TABLE.get(), TTBlocks.LARGE_GAME_TABLE.get())) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                for (VoxelShape shape : List.of(
                        state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO),
                        state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) {
                    int boxes = shape.toAabbs().size();
                    // A one-element array lets the lambda increment the count, since captured
                    // locals must be effectively final.
                    int[] edges = {0};
                    long start = System.nanoTime();
                    shape.forAllEdges((x1, y1, z1, x2, y2, z2) -> edges[0]++);
                    // Only the edge walk is timed, and the times are summed over all shapes.
                    edgeWalkNanos += System.nanoTime() - start;
                    mostBoxes = Math.max(mostBoxes, boxes);
                    mostEdges = Math.max(mostEdges, edges[0]);
                    // Zero boxes means an empty shape, which is flagged along with any shape over
                    // the limit.
                    if (violation == null && (boxes > MAX_BOXES || boxes == 0)) {
                        violation = state + " has " + boxes + " boxes (" + edges[0] + " outline edges)";
                    }
                }
            }
        }
        ObvoRa.LOGGER.info(
            "furniture shapes: at most {} boxes and {} outline edges per state; walking every outline once took {} us",
            mostBoxes, mostEdges, edgeWalkNanos / 1_000);
        return violation != null ? violation : misplaced();
    }

    private static String misplaced() {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockState chair = TTBlocks.GAME_CHAIR.get().defaultBlockState().setValue(GameChairBlock.FACING, facing);
            VoxelShape normal = shape(chair.setValue(GameChairBlock.INSET, false));
            VoxelShape inset = shape(chair.setValue(GameChairBlock.INSET, true));
            // fx and fz are the facing's unit step, so 8 + 4 * fx lies 4 px from the centre
            // towards the front. Facing south (0, +1), the probe is at x 8, z 12.
            int fx = facing.getStepX();
            int fz = facing.getStepZ();
            // The seat top must fall between 9.9 and 10.1 px, solid just below and empty just
            // above.
            if (!contains(normal, 8 + 4 * fx, 9.9, 8 + 4 * fz) || contains(normal, 8 + 4 * fx, 10.1, 8 + 4 * fz)) {
                return "chair facing " + facing + " has no seat top at 10 px";
            }
            // At 16 px the back must sit 6 px behind the centre and nothing 6 px in front. Facing
            // north (fz = -1), z 14 must be solid and z 2 empty.
            if (!contains(normal, 8 - 6 * fx, 16.0, 8 - 6 * fz) || contains(normal, 8 + 6 * fx, 16.0, 8 + 6 * fz)) {
                return "chair facing " + facing + " has its back on the wrong side";
            }
            // The inset bounds must equal the normal bounds moved 0.25 block (4 px) along the
            // facing, and the back must also appear 4 px further that way.
            if (!sameBounds(inset, normal.bounds().move(fx * 0.25, 0.0, fz * 0.25))
                    || !contains(inset, 8 - 6 * fx + 4 * fx, 16.0, 8 - 6 * fz + 4 * fz)) {
                return "inset chair facing " + facing + " is not shifted 4 px towards " + facing + ": " + inset.bounds();
            }
            // An inset south-facing chair must reach exactly 19 px along Z.
            if (facing == Direction.SOUTH && Math.abs(inset.bounds().maxZ - 19 / 16.0) > 1e-6) {
                // Bounds are in blocks, so multiplying by 16 reports pixels.
                return "south inset chair reaches max Z " + inset.bounds().maxZ * 16 + " px, not 19";
            }
        }
        for (BlockState state : TTBlocks.SMALL_GAME_TABLE.get().getStateDefinition().getPossibleStates()) {
            VoxelShape table = shape(state);
            // The top must reach exactly one block and be solid just beneath it at the centre.
            if (Math.abs(table.bounds().maxY - 1.0) > 1e-6 || !contains(table, 8, 15.9, 8)) {
                return state + " has no top at 16 px";
            }
        }
        for (BlockState state : TTBlocks.LARGE_GAME_TABLE.get().getStateDefinition().getPossibleStates()) {
            int partX = state.getValue(LargeGameTableBlock.PART_X);
            int partZ = state.getValue(LargeGameTableBlock.PART_Z);
            VoxelShape part = shape(state);
            if (Math.abs(part.bounds().maxY - 1.0) > 1e-6 || !contains(part, 8, 15.9, 8)) {
                return state + " has no top at 16 px";
            }
            // A part counts as a corner when neither index is 1. Part (0, 2) probes its leg at x
            // 7, z 9 and needs x 9, z 9 and x 7, z 7 to be empty.
            if (partX != 1 && partZ != 1) {
                double legX = partX == 0 ? 7 : 9;
                double legZ = partZ == 0 ? 7 : 9;
                // A corner part has its leg only on the side facing the table's centre.
                if (!contains(part, legX, 5, legZ)
                        || contains(part, 16 - legX, 5, legZ)
                        || contains(part, legX, 5, 16 - legZ)) {
                    return state + " has its leg in the wrong corner";
                }
            } else if (contains(part, 8, 5, 8) || contains(part, 7, 5, 7) || contains(part, 9, 5, 9)) {
                return state + " has a leg but is not a corner";
            }
        }
        return null;
    }

    private static VoxelShape shape(BlockState state) {
        return state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    private static boolean contains(VoxelShape shape, double x, double y, double z) {
        // eps is in pixels, so each probe is a 0.02 px cube, scaled by 1/16 into block units.
        double eps = 0.01;
        return Shapes.joinIsNotEmpty(shape,
                Shapes.box((x - eps) / 16, (y - eps) / 16, (z - eps) / 16,
                        (x + eps) / 16, (y + eps) / 16, (z + eps) / 16),
                BooleanOp.AND);
    }

    private static boolean sameBounds(VoxelShape shape, AABB expected) {
        AABB b = shape.bounds();
        // The 1e-6 tolerance absorbs rounding from moving bounds by fractions of a block.
        return Math.abs(b.minX - expected.minX) < 1e-6 && Math.abs(b.minY - expected.minY) < 1e-6
                && Math.abs(b.minZ - expected.minZ) < 1e-6 && Math.abs(b.maxX - expected.maxX) < 1e-6
                && Math.abs(b.maxY - expected.maxY) < 1e-6 && Math.abs(b.maxZ - expected.maxZ) < 1e-6;
    }
}
