package com.obvora.neoforge.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Single-block table shape: a top slab and four legs, in 16-unit block
 * space. A fitted board does not change the shape.
 */
public final class SmallTableGeometry {
    /**
     * Top slab from 10.25 to 16. The legs are 2x2, inset 1.25 from each edge, and stand 10 high.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 10.25, 0, 16, 16, 16),
            Block.box(1.25, 0, 1.25, 3.25, 10, 3.25),
            Block.box(12.75, 0, 1.25, 14.75, 10, 3.25),
            Block.box(1.25, 0, 12.75, 3.25, 10, 14.75),
            Block.box(12.75, 0, 12.75, 14.75, 10, 14.75));

    private SmallTableGeometry() {}

    /**
     * Every call returns the same shared shape.
     */
    public static VoxelShape shape(Direction facing, boolean fitted) {
        // The shape is symmetric, so facing does not matter.
        return SHAPE;
    }
}
