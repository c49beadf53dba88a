/*
 * Defines a one-block game table whose state holds a facing direction and a fitted flag, borrowing
 * the flag property from the large table block. Its outline comes from SmallTableGeometry, chosen
 * by those two values.
 */
package com.obvora.neoforge.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The single-block game table. */
public class SmallGameTableBlock extends GameTableBlock {

    /**
     * Rebuilds the block from its properties alone, through the single constructor.
     */
    public static final MapCodec<SmallGameTableBlock> CODEC = simpleCodec(SmallGameTableBlock::new);

    public SmallGameTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New tables face south and start unfitted; both properties must be added in
        // createBlockStateDefinition or these setValue calls fail.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH)
                .setValue(LargeGameTableBlock.FITTED, false));
    }

    @Override
    protected MapCodec<SmallGameTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LargeGameTableBlock.FITTED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for any state.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // Each facing and fitted pair can yield its own outline.
        return SmallTableGeometry.shape(state.getValue(FACING), state.getValue(LargeGameTableBlock.FITTED));
    }
}
