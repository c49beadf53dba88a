/*
 * Models one game table spread over nine blocks on a 3×3 grid. Each block records its offset, and
 * only the middle block carries the shared table state. Any part reaches that state through center
 * and resolve, which reject a part whose middle is unloaded, gone, or turned differently.
 * Interactions, comparator reads and stakes all go through that result. A player's break and the
 * removal hooks both run dismantle. It drops the stakes, the board and optionally the table item,
 * then clears the other parts inside restoring. The per-thread CHANGING flag stops each cleared
 * part from starting a dismantle of its own.
 */
package com.obvora.neoforge.block;

import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTTags;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A large game table spanning a 3×3 footprint; the centre part owns the block entity.
 */
public class LargeGameTableBlock extends GameTableBlock {

    /** Offset of this part within the 3×3 footprint; (1, 1) is the centre that owns the block entity. */
    public static final IntegerProperty PART_X = IntegerProperty.create("part_x", 0, 2);
    public static final IntegerProperty PART_Z = IntegerProperty.create("part_z", 0, 2);
    /** Selects the fitted shape of each part. */
    public static final BooleanProperty FITTED = BooleanProperty.create("fitted");

    public static final MapCodec<LargeGameTableBlock> CODEC = simpleCodec(LargeGameTableBlock::new);

    /** Set while this class removes a table's parts itself, so their removal hooks skip dismantling. */
    private static final ThreadLocal<Boolean> CHANGING = ThreadLocal.withInitial(() -> false);

    public LargeGameTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly constructed default state is the centre part, facing south and not fitted.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART_X, 1)
                .setValue(PART_Z, 1)
                .setValue(FITTED, false));
    }

    @Override
    protected MapCodec<LargeGameTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART_X, PART_Z, FITTED);
    }

    /**
     * The block check comes first because other blocks lack the part properties, so their states
     * are simply false.
     */
    public static boolean isCenter(BlockState state) {
        return state.getBlock() instanceof LargeGameTableBlock
                && state.getValue(PART_X) == 1 && state.getValue(PART_Z) == 1;
    }

    /** The centre position derived from any part's position and state. */
    public static BlockPos center(BlockPos pos, BlockState state) {
        // Adds the distance to the (1, 1) offset. For example, a part with PART_X 0 and PART_Z 2
        // at (10, 64, 20) gives (11, 64, 19), and the centre maps to itself.
        return pos.offset(1 - state.getValue(PART_X), 0, 1 - state.getValue(PART_Z));
    }

    /**
     * The table owning a position, if that part is still in place: a part whose centre has gone
     * — broken, or with a different facing than this part records — has no owner.
     */
    public static Optional<GameTableBlockEntity> resolve(Level level, BlockPos pos) {
        // Unloaded parts or centres yield empty instead of being loaded, so callers treat such
        // tables as absent.
        if (!level.hasChunkAt(pos)) return Optional.empty();
        BlockState part = level.getBlockState(pos);
        if (!(part.getBlock() instanceof LargeGameTableBlock)) return Optional.empty();

        BlockPos owner = center(pos, part);
        if (!level.hasChunkAt(owner)) return Optional.empty();

        BlockState root = level.getBlockState(owner);
        return isCenter(root) && root.getValue(FACING) == part.getValue(FACING)
                && level.getBlockEntity(owner) instanceof GameTableBlockEntity table ? Optional.of(table) : Optional.empty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the centre part has a block entity.
        return isCenter(state) ? new GameTableBlockEntity(pos, state) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for any part, while getShape still gives each part its own
        // outline and collision.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LargeTableGeometry.shape(state.getValue(FACING), state.getValue(PART_X), state.getValue(PART_Z), state.getValue(FITTED));
    }

    // Rotating turns each part's offset about the centre.
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Offsets are recentred to -1..1 so a clockwise quarter turn maps (x, z) to (-z, x). For
        // example, part (2, 1) has x 1 and z 0, and becomes (1, 2).
        int x = state.getValue(PART_X) - 1;
        int z = state.getValue(PART_Z) - 1;
        return switch (rotation) {
            case NONE -> state;
            case CLOCKWISE_90 -> state.setValue(PART_X, 1 - z).setValue(PART_Z, 1 + x)
                    .setValue(FACING, rotation.rotate(state.getValue(FACING)));
            case CLOCKWISE_180 -> state.setValue(PART_X, 1 - x).setValue(PART_Z, 1 - z)
                    .setValue(FACING, rotation.rotate(state.getValue(FACING)));
            case COUNTERCLOCKWISE_90 -> state.setValue(PART_X, 1 + z).setValue(PART_Z, 1 - x)
                    .setValue(FACING, rotation.rotate(state.getValue(FACING)));
        };
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return switch (mirror) {
            case NONE -> state;
            // Only the offset across the mirror axis flips: 0 and 2 swap and 1 stays. FRONT_BACK
            // does the same for X.
            case LEFT_RIGHT -> state.setValue(PART_Z, 2 - state.getValue(PART_Z))
                    .setValue(FACING, mirror.mirror(state.getValue(FACING)));
            case FRONT_BACK -> state.setValue(PART_X, 2 - state.getValue(PART_X))
                    .setValue(FACING, mirror.mirror(state.getValue(FACING)));
        };
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        // Any part without a resolvable, playable table reads 0. Otherwise every part reports the
        // centre table's signal.
        return resolve(level, pos).filter(GameTableBlockEntity::isPlayable).map(GameTableBlockEntity::analogSignal).orElse(0);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Board inserts go to BoardInteraction on both sides. Stake items are handled only on the
        // server, and only when the owning table accepts the stake.
        if (stack.getItem() instanceof BoardInsertItem) return BoardInteraction.fit(level, pos, player, stack);
        if (stack.is(TTTags.STAKES) && !level.isClientSide()) {
            if (resolve(level, pos).filter(table -> table.stake(player, stack)).isPresent()) return InteractionResult.SUCCESS;
        }
        // Other items, or a refused stake, fall through to useWithoutItem as if the hand were
        // empty.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Taking out a board comes before opening the table.
        if (BoardInteraction.remove(level, pos, player)) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer serverPlayer) {
            // Pending deliveries are handed over even when the table has no playable game.
            resolve(level, pos).ifPresent(table -> table.deliverPending(serverPlayer));
            resolve(level, pos).filter(GameTableBlockEntity::isPlayable).ifPresent(table -> {
                table.setWatching(serverPlayer, true);
                table.broadcast();
                table.sendViewTo(serverPlayer);
                Platform.sendToPlayer(serverPlayer, new OpenTablePayload(table.getBlockPos()));
            });
        }
        // Success is returned whether or not a table resolved.
        return InteractionResult.SUCCESS;
    }

    /** Runs an action with the parts' dismantling on removal suppressed. */
    public static void restoring(Runnable action) {
        // The previous value is restored rather than cleared, so nested calls keep suppression
        // until the outermost returns. The finally block resets it even if the action throws.
        boolean prior = CHANGING.get();
        CHANGING.set(true);
        try {
            action.run();
        } finally {
            CHANGING.set(prior);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative players break the table without getting the item, and clients never dismantle.
        if (!level.isClientSide()) dismantle(level, pos, state, !player.isCreative());
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void beforeTableRemoval(BlockState state, Level level, BlockPos pos) {
        // Snapshot restores and this class's own part removals skip dismantling, but the block
        // entity at this position is removed in every case.
        if (!level.isClientSide() && !Platform.restoringSnapshots(level) && !CHANGING.get()) {
            dismantle(level, pos, state, true);
        }
        level.removeBlockEntity(pos);
    }

    // Removing a non-centre part takes the whole table down as well.
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Only non-centre parts route into beforeTableRemoval from this hook; the centre part does
        // nothing here.
        if (!isCenter(state)) beforeTableRemoval(state, level, pos);
    }

    private void dismantle(Level level, BlockPos broken, BlockState state, boolean dropBlock) {
        // The same guards as beforeTableRemoval, repeated because playerWillDestroy calls in
        // directly.
        if (CHANGING.get() || Platform.restoringSnapshots(level)) return;

        BlockPos owner = center(broken, state);
        // Loads the centre's chunk so a part across a chunk border still reaches its owner.
        level.getChunkAt(owner);
        if (!(level.getBlockEntity(owner) instanceof GameTableBlockEntity table)) return;

        BlockState root = table.getBlockState();
        // A centre with another facing belongs to a different placement and is left alone.
        if (!isCenter(root) || root.getValue(FACING) != state.getValue(FACING)) return;

        // Running inside restoring keeps each setBlock to air below from re-entering dismantle for
        // the same table.
        restoring(() -> {
            table.dropStakes();
            table.dropBoard();
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dz = -1; dz <= 1; ++dz) {
                    BlockPos part = owner.offset(dx, 0, dz);
                    // The broken part is skipped because the caller is already removing it.
                    if (part.equals(broken)) continue;
                    BlockState partState = level.getBlockState(part);
                    // Only parts of this block that point back at the same centre with the same
                    // facing are cleared, so an adjacent table's parts survive.
                    if (partState.getBlock() == this && center(part, partState).equals(owner)
                            && partState.getValue(FACING) == root.getValue(FACING)) {
                        level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            // A single table item drops at the centre, whichever part was broken.
            if (dropBlock) popResource(level, owner, new ItemStack(this));
            // This also covers the case where the centre itself was the broken part and the loop
            // skipped it.
            level.removeBlockEntity(owner);
        });
    }
}
