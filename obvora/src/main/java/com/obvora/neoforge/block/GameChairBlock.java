package com.obvora.neoforge.block;

import com.obvora.core.game.Player;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.platform.Platform;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A table's chair. Right-clicking it seats the player at the table it faces and opens the board.
 */
public class GameChairBlock extends HorizontalDirectionalBlock {

    /** Set while the chair backs a large table whose centre is two blocks away. */
    public static final BooleanProperty INSET = BooleanProperty.create("inset");

    public GameChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH).setValue(INSET, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, INSET);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Try the look direction first, then both sides, then behind.
        Direction look = context.getHorizontalDirection();
        // Directions are tried in this order. An earlier direction that links to any table wins
        // over a later one next to a large table.
        for (Direction facing : new Direction[] { look, look.getClockWise(), look.getCounterClockWise(), look.getOpposite() }) {
            BlockState candidate = defaultBlockState().setValue(FACING, facing);
            if (largeInset(context.getLevel(), context.getClickedPos(), candidate)) {
                return candidate.setValue(INSET, true);
            }
            // Otherwise any linked table decides the inset.
            Optional<Link> link = linkedTable(context.getLevel(), context.getClickedPos(), candidate);
            if (link.isPresent()) {
                // A small linked table leaves INSET false.
                return candidate.setValue(INSET, link.get().table().isLarge());
            }
        }
        // With no table on any side, the chair faces the look direction and is not inset.
        return defaultBlockState().setValue(FACING, look);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring reuses rotate, so FACING is the only value that changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return GameChairGeometry.shape(state.getValue(FACING), state.getValue(INSET));
    }

    /** The seat on a table facing {@code tableFacing} for a chair on {@code tableToChair}. */
    public static Player seatFor(Direction tableFacing, Direction tableToChair) {
        // Seats follow the side of the table the chair is on. For a table facing north, a chair on
        // its north side gets ONE, south TWO, east (clockwise) THREE and west FOUR.
        if (tableToChair == tableFacing) return Player.ONE;
        if (tableToChair == tableFacing.getOpposite()) return Player.TWO;
        return tableToChair == tableFacing.getClockWise() ? Player.THREE : Player.FOUR;
    }

    /** A table and the seat a chair gives at it. */
    public record Link(GameTableBlockEntity table, Player seat) {}

    /** The table this chair faces: a small one in the next cell, or a large one centred two cells out. */
    public static Optional<Link> linkedTable(LevelAccessor level, BlockPos pos, BlockState chair) {
        Direction facing = chair.getValue(FACING);
        // The neighbouring cell in the facing direction is the only cell this method reads
        // directly.
        BlockPos cell = pos.relative(facing);

        // An unloaded neighbour gives no link, and its chunk is never loaded for this check.
        if (!level.hasChunkAt(cell)) {
            return Optional.empty();
        }
        // A large table's entity in the next cell is skipped here; large tables link only through
        // the check below.
        if (level.getBlockEntity(cell) instanceof GameTableBlockEntity table && !table.isLarge()) {
            // The seat uses the direction from the table to the chair, which is the opposite of
            // the chair's facing.
            return Optional.of(new Link(table, seatFor(table.facing(), facing.getOpposite())));
        }
        // A large table counts only when its centre is two blocks out.
        if (level instanceof Level world) {
            // The neighbour may be any part of a large table. For a chair at (0, 64, 0) facing
            // east, the part at (1, 64, 0) must resolve to a centre at (2, 64, 0), so the chair
            // touches the middle of an edge.
            Optional<GameTableBlockEntity> table = LargeGameTableBlock.resolve(world, cell)
                    .filter(owner -> owner.getBlockPos().equals(pos.relative(facing, 2)));
            if (table.isPresent()) {
                return Optional.of(new Link(table.get(), seatFor(table.get().facing(), facing.getOpposite())));
            }
        }
        return Optional.empty();
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // The inset follows the neighbouring table whenever a neighbour changes.
        return state.setValue(INSET, largeInset(level, pos, state));
    }

    private static boolean largeInset(LevelReader level, BlockPos pos, BlockState chair) {
        Direction facing = chair.getValue(FACING);
        BlockPos cell = pos.relative(facing);

        // If the neighbour's chunk is unloaded, the current INSET is kept rather than cleared.
        if (!level.hasChunkAt(cell)) {
            return chair.getValue(INSET);
        }
        BlockState state = level.getBlockState(cell);
        // Only the block state is checked here. Unlike linkedTable, this check ignores the block
        // entity and whether the table's facing matches.
        return state.getBlock() instanceof LargeGameTableBlock
                && LargeGameTableBlock.center(cell, state).equals(pos.relative(facing, 2));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, BlockHitResult hit) {
        // Only the server seats the player and opens boards.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        // Whether sitting here would also take a seat at a playable table.
        boolean rules = linkedTable(level, pos, state)
                .filter(link -> link.table().isPlayable()
                        && link.table().canSit(serverPlayer.getUUID(), link.seat()))
                .isPresent();

        // A seat held by a bot only opens the board for watching.
        Optional<Link> seated = linkedTable(level, pos, state)
                .filter(link -> link.table().bot(link.seat()) != null);
        // A bot-held seat never seats the player and never spawns a seat entity. Pending items are
        // delivered before the view is sent.
        if (seated.isPresent()) {
            GameTableBlockEntity table = seated.get().table();
            table.deliverPending(serverPlayer);
            table.setWatching(serverPlayer, true);
            table.sendViewTo(serverPlayer);
            Platform.sendToPlayer(serverPlayer, new OpenTablePayload(table.getBlockPos()));
            return InteractionResult.CONSUME;
        }
        // If the player cannot be seated, the click is still consumed and no table seat is taken.
        if (!ChairSeatEntity.seat(serverLevel, pos, serverPlayer, rules)) {
            return InteractionResult.CONSUME;
        }

        linkedTable(level, pos, state).ifPresent(link -> {
            GameTableBlockEntity table = link.table();
            // A table without a playable game takes no seat.
            if (!table.isPlayable()) return;
            // The seat is taken before broadcast, so other viewers see the new occupant. The
            // sitter then gets its own view and the open request.
            table.sit(serverPlayer, link.seat());
            table.setWatching(serverPlayer, true);
            table.broadcast();
            table.sendViewTo(serverPlayer);
            Platform.sendToPlayer(serverPlayer, new OpenTablePayload(table.getBlockPos()));
        });
        return InteractionResult.CONSUME;
    }
}
