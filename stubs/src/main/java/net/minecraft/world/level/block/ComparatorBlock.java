// Stand-in for the game's net.minecraft.world.level.block.ComparatorBlock (not served by any registry).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.level.BlockGetter;

/**
 * A comparator that reads the analog signal of the block it faces (pos.relative(FACING)) and keeps
 * it as its output; it reads again whenever a neighbour changes.
 */
public final class ComparatorBlock extends HorizontalDirectionalBlock implements EntityBlock {
    private static final MapCodec<ComparatorBlock> CODEC = simpleCodec(ComparatorBlock::new);
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<ComparatorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ComparatorBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        refresh(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
        refresh(level, pos, state);
    }

    /**
     * The game's comparator also reads through a solid block, compares or subtracts its side
     * inputs according to its mode, and updates on a scheduled tick. This stub only copies the
     * faced block's signal, or 0, straight away.
     */
    private static void refresh(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof ComparatorBlockEntity output)) return;
        BlockPos input = pos.relative(state.getValue(FACING));
        BlockState source = level.getBlockState(input);
        int signal = source.hasAnalogOutputSignal()
                ? source.getAnalogOutputSignal(level, input, state.getValue(FACING).getOpposite()) : 0;
        output.setOutputSignal(signal);
    }
}
