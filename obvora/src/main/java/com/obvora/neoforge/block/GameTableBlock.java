/*
 * Shared block behaviour for game tables, with game state kept in GameTableBlockEntity. Placement
 * stores a horizontal facing and, on the server, records the placing player as owner. Board
 * inserts go to BoardInteraction.fit, and tagged items are staked into the block entity. An empty
 * hand first tries board removal. If no game is playable, it hands back pending items. Otherwise
 * it marks the player as watching, broadcasts, sends the view and tells the client to open the
 * table screen. beforeTableRemoval drops the stakes and the board from the block entity.
 */
package com.obvora.neoforge.block;

import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Base block for game tables: a tabletop on four legs, facing away from the placing player.
 * Right-click fits boards, stakes tagged items, and opens the table view; sneaking empty-handed
 * takes the board off.
 */
public abstract class GameTableBlock extends BaseEntityBlock {
    /**
     * Horizontal facing only, so the table never faces up or down.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Units are sixteenths of a block: a 4-unit-thick top from y 12 to 16, and four 2x2 legs 12
     * units tall, each inset one unit from a corner. It is symmetric, so the one shape fits every
     * facing.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 12, 0, 16, 16, 16), // tabletop
            new VoxelShape[]{
                    Block.box(1, 0, 1, 3, 12, 3),
                    Block.box(13, 0, 1, 15, 12, 3),
                    Block.box(1, 0, 13, 3, 12, 15),
                    Block.box(13, 0, 13, 15, 12, 15)
            }
    );

    public GameTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SOUTH is only the fallback for states not made through getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be added here so the constructor's registerDefaultState can set it.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Face the placing player.
        Direction seated = ctx.getHorizontalDirection().getOpposite();
        // Example: a player looking NORTH gives getHorizontalDirection NORTH, so the table faces
        // SOUTH.
        return this.defaultBlockState().setValue(FACING, seated);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Only the facing changes under rotation, since the shape does not depend on it;
        // CLOCKWISE_90 turns NORTH into EAST.
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it implies for the current facing, so a facing on the
        // mirrored axis flips and one across it stays.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GameTableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        if (level.isClientSide()) return null; // ticks on the server only
        // createTickerHelper yields null unless the requested type is the game table type, so the
        // lambda only receives a GameTableBlockEntity.
        return createTickerHelper(
                type,
                TTBlockEntities.GAME_TABLE.get(),
                (lvl, pos, st, be) -> be.serverTick()
        );
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                              @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is set only on the server, only when a Player placed it, and only if the table
        // block entity exists at pos.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GameTableBlockEntity table) {
            table.setOwner(player);
        }
    }

    /** With the obvora.artPreview system property set, the block model is hidden. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The system property is read on every call. Boolean.getBoolean is true only for the value
        // "true", ignoring case.
        return Boolean.getBoolean("obvora.artPreview")
                ? RenderShape.INVISIBLE
                : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext ctx) {
        // The same fixed shape is returned whatever the facing or collision context.
        return SHAPE;
    }

    // The comparator signal comes from the block entity's game state.
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        // Yields 0 when no table block entity is at pos.
        return level.getBlockEntity(pos) instanceof GameTableBlockEntity table
                ? table.analogSignal()
                : 0;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                        BlockPos pos, Player player, InteractionHand hand,
                                        BlockHitResult hit) {
        // Board inserts are checked before the stake tag, so an item that is both is fitted, not
        // staked.
        if (stack.getItem() instanceof BoardInsertItem) {
            return BoardInteraction.fit(level, pos, player, stack);
        }
        // Only tagged items can be staked.
        if (!stack.is(TTTags.STAKES)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client reports success without checking the stake, and the server makes the
        // decision.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A refused stake returns TRY_WITH_EMPTY_HAND, which hands the click on to useWithoutItem.
        return level.getBlockEntity(pos) instanceof GameTableBlockEntity table && table.stake(player, stack)
                ? InteractionResult.SUCCESS
                : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                        Player player, BlockHitResult hit) {
        // Board removal is tried first on both sides; when it succeeds, the table view is not
        // opened.
        if (BoardInteraction.remove(level, pos, player)) return InteractionResult.SUCCESS;
        // A table without a playable game only hands back pending items.
        if (level.getBlockEntity(pos) instanceof GameTableBlockEntity bare && !bare.isPlayable()) {
            // This branch runs on both sides, but only a server player actually receives the
            // pending items.
            if (player instanceof ServerPlayer serverPlayer) bare.deliverPending(serverPlayer);
            return InteractionResult.SUCCESS;
        }
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof GameTableBlockEntity table) {
            // The watcher is registered before broadcast and sendViewTo, and the open-screen
            // packet goes last, after the view data.
            table.setWatching(sp, true);
            table.broadcast();
            table.sendViewTo(sp);
            Platform.sendToPlayer(sp, new OpenTablePayload(pos));
        }
        // CONSUME is also returned when the player is not a ServerPlayer or no table block entity
        // exists.
        return InteractionResult.CONSUME;
    }

    protected void beforeTableRemoval(BlockState state, Level level, BlockPos pos) {
        // Nothing happens if the block entity is already gone; stakes are dropped before the
        // board.
        if (level.getBlockEntity(pos) instanceof GameTableBlockEntity table) {
            table.dropStakes();
            table.dropBoard();
        }
    }
}
