/*
 * GameTests check that a large game table keeps its packets and saved boards within the right
 * dimension. The first test gives a seated mock player a connection that records packets. It
 * checks that the public block update hides that player's hand while the private view shows only
 * their own hand, then moves the player to the Nether and checks that no table packets follow. The
 * second test removes a saved Crazy Eights board in the Overworld, fits it into a Nether table,
 * then moves it back again, checking state, seat, solo mode, ownership and one-time token use at
 * each step. Shared helpers place, capture and restore the 3×3 frame, and a listener undoes
 * blocks, chunk forcing and tokens whether the test passes or fails.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.cards.CardGameState;
import com.obvora.core.crazyeights.CrazyEightsRules;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameTableBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, the template name "empty" is used as written rather than
 * combined with the class name.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class TableDimensionTests {

    /**
     * Relative centre of the 3×3 frame; the -1..1 offsets put the frame at x and z from 0 to 2,
     * inside the test structure.
     */
    private static final BlockPos TABLE = new BlockPos(1, 1, 1);
    private static final String TEMPLATE = "empty";

    private TableDimensionTests() {
    }

    @GameTest(template = TEMPLATE)
    public static void physicalCardViewStaysInTableDimension(GameTestHelper helper) {
        // The helper's level is the table's dimension; the Nether is only used as the "other"
        // dimension the player is moved into.
        ServerLevel tableLevel = helper.getLevel();
        ServerLevel nether = tableLevel.getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "GameTest server did not create the Nether");

        GameTableBlockEntity table = placeLarge(helper);
        helper.assertTrue(table.deal("crazy_eights", 17L), "could not deal the physical Crazy Eights board");

        // Swap in a listener that records the packets sent to this player.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The original connection is kept so the finally block can put it back even when an
        // assertion throws.
        ServerGamePacketListenerImpl original = player.connection;
        // Built from the player's current connection, so it must be created before the swap below.
        RecordingListener recording = new RecordingListener(player);
        // From here on, everything the server sends through player.connection lands in
        // recording.packets instead of the network.
        player.connection = recording;
        try {
            helper.assertTrue(table.sit(player, Player.ONE), "online player could not take the first seat");

            // Parses the same tag a client receives as the block update, so the assertion checks
            // what every nearby player sees, not only the seated one.
            CardGameState publicView = (CardGameState) CrazyEightsRules.INSTANCE
                    .parse(table.getUpdateTag(tableLevel.registryAccess()).getString("State"));
            helper.assertTrue(!publicView.isFullView() && !publicView.handVisible(Player.ONE),
                    "the block update exposed the seated player's hand");

            // Clears the packets from seating so the checks below count only what sendViewTo
            // produced.
            recording.clear();
            table.sendViewTo(player);
            // Fails the test unless exactly one private table view was sent.
            TableViewPayload privateView = onlyTableView(helper, recording.packets);
            CardGameState ownView = (CardGameState) CrazyEightsRules.INSTANCE.parse(privateView.view());
            helper.assertTrue(ownView.handVisible(Player.ONE) && ownView.hand(Player.ONE).size() > 0,
                    "the seated player did not receive their own hand");
            helper.assertTrue(!ownView.handVisible(Player.TWO) && ownView.hand(Player.TWO).isEmpty(),
                    "the seated player received another hand");
            // The first recorded packet must be the block entity update, so the public
            // installation reaches the client before the private view.
            helper.assertTrue(recording.packets.getFirst() instanceof ClientboundBlockEntityDataPacket,
                    "the private view arrived without its public installation update first");

            // Solo control is switched on while the player is still in the table's dimension.
            helper.assertTrue(table.setSolo(player, true),
                    "online player could not enable solo control");
            recording.clear();
            // Changes only the player's level; the table stays in tableLevel, so the player is now
            // in a different dimension from the table.
            player.setServerLevel(nether);
            table.sendViewTo(player);
            helper.assertTrue(recording.packets.isEmpty(),
                    "a table sent packets to a player in another dimension: " + recording.packets.size());

            // A fresh deal changes the table state. Any update it triggers must not reach the
            // player, who is now in the Nether.
            helper.assertTrue(table.deal("crazy_eights", 18L), "could not update the off-dimension table");
            helper.assertTrue(recording.packets.isEmpty(), "automatic table updates crossed dimensions");
        } finally {
            // Cleanup order: level back first, then the real connection, then the mock player
            // leaves the player list.
            player.setServerLevel(tableLevel);
            player.connection = original;
            tableLevel.getServer().getPlayerList().remove(player);
        }
        // Reached only if every assertion above passed and the finally block finished.
        helper.succeed();
    }

    /**
     * Five nested 22-tick delays add up to 110 ticks, which fits within the 200-tick timeout.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 200)
    public static void savedCardBoardTravelsAcrossDimensions(GameTestHelper helper) {
        ServerLevel overworld = helper.getLevel();
        ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "GameTest server did not create the Nether");

        // Two separate owners let the test check that each frame keeps its own owner through the
        // transfer.
        net.minecraft.world.entity.player.Player sourceOwner = helper.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player destinationOwner = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.assertTrue(!sourceOwner.getUUID().equals(destinationOwner.getUUID()),
                "source and destination owners unexpectedly share a UUID");

        BlockPos originPos = helper.absolutePos(TABLE);
        // Captured before placement so the cleanup listener can put the original nine blocks back.
        BlockState[] originOriginal = captureLarge(overworld, originPos);
        GameTableBlockEntity origin = placeLarge(helper);
        helper.assertTrue(origin != null, "Overworld frame did not create its centre block entity");
        origin.setOwner(sourceOwner);
        ItemStack fresh = new ItemStack(TTBoardItems.item("crazy_eights").get());
        // Success means fitBoard returned null and took the whole stack, leaving fresh empty.
        helper.assertTrue(origin.fitBoard(sourceOwner, fresh) == null && fresh.isEmpty(),
                "could not fit the initial Crazy Eights board in the Overworld");

        // An absolute Nether position. Its frame spans x and z from -1 to 1, which falls in chunks
        // -1 and 0 on each axis, so four chunks in total.
        BlockPos netherPos = new BlockPos(0, 100, 0);
        // A one-element array lets the nested lambdas and the cleanup listener share the
        // destination once it exists.
        final GameTableBlockEntity[] destinationRef = new GameTableBlockEntity[1];

        TransferCleanup cleanup = new TransferCleanup(overworld, nether, originPos, netherPos, origin,
                destinationRef, sourceOwner, destinationOwner, originOriginal);
        // Registered before any delay, so cleanup runs whichever stage fails.
        helper.testInfo.addListener(cleanup);
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(origin.sit(sourceOwner, Player.ONE) && origin.setSolo(sourceOwner, true),
                    "could not establish the saved card game's seat and solo state");
            // Any legal move will do; it only needs to make the saved state differ from a fresh
            // deal.
            Move move = origin.state().legalMoves().getFirst();
            helper.assertTrue(origin.move(sourceOwner, move.from(), move.to(), move.promotion()),
                    "could not make the saved card move");
            // Encoded state and seat are captured here; both refits must reproduce them exactly.
            String savedState = origin.encoded();
            UUID savedSeat = origin.seat(Player.ONE);

            // Removal returns null on success and puts the board item in the owner's inventory,
            // where findBoard looks for it.
            helper.assertTrue(origin.removeBoard(sourceOwner) == null, "could not remove the Overworld board");
            ItemStack saved = findBoard(sourceOwner);
            helper.assertTrue(!saved.isEmpty(), "Overworld removal did not return the card board");
            // A copy made before the board is fitted elsewhere keeps the same save token, which is
            // used later to test reuse.
            final ItemStack copiedToken = saved.copy();
            UUID firstToken = boardToken(saved);
            // The token is recorded before the assertion so cleanup can consume it even if the
            // assertion fails.
            if (firstToken != null) cleanup.tokens.add(firstToken);
            helper.assertTrue(firstToken != null, "removed board did not contain a save token");
            // peek reads the stored snapshot without consuming it.
            CompoundTag firstSnapshot = BoardGameSaves.get(overworld).peek(firstToken);
            helper.assertTrue(firstSnapshot != null && savedState.equals(firstSnapshot.getString("State")),
                    "the Overworld vault did not retain the full card state");

            helper.runAfterDelay(22L, () -> {
                // The Nether chunks are forced, and handed to cleanup, before anything is placed
                // there.
                ForcedChunks destinationForced = forceLargeChunks(nether, netherPos);
                cleanup.setDestinationForced(destinationForced);
                // The Nether blocks are captured before placement, just as in the Overworld.
                cleanup.setDestinationOriginal(captureLarge(nether, netherPos));
                GameTableBlockEntity destination = placeLarge(nether, netherPos);
                helper.assertTrue(destination != null, "Nether frame did not create its centre block entity");
                destinationRef[0] = destination;
                destination.setOwner(destinationOwner);
                helper.assertTrue(destination.isOwner(destinationOwner.getUUID()),
                        "Nether frame owner changed before fitting");
                helper.assertTrue(destination.fitBoard(destinationOwner, saved) == null && saved.isEmpty(),
                        "the saved card board would not fit in the Nether frame");
                // After a successful fit, the first token can no longer be found through the
                // Nether's save lookup.
                helper.assertTrue(BoardGameSaves.get(nether).peek(firstToken) == null,
                        "the first cross-dimension board token was not consumed");

                helper.runAfterDelay(22L, () -> {
                    helper.assertTrue(destination.encoded().equals(savedState)
                            && savedSeat.equals(destination.seat(Player.ONE)) && destination.isSolo(),
                            "Nether refit did not restore the exact card state, seat or solo mode");
                    helper.assertTrue(destination.isOwner(destinationOwner.getUUID()),
                            "Nether frame owner changed after refit");
                    helper.assertTrue(destination.removeBoard(destinationOwner) == null,
                            "could not remove the resumed Nether board");

                    helper.runAfterDelay(22L, () -> {
                        GameTableBlockEntity liveDestination =
                                (GameTableBlockEntity) nether.getBlockEntity(netherPos);
                        // The live block entity must be the same instance and must no longer be
                        // playable once its board is removed.
                        helper.assertTrue(liveDestination == destination && !liveDestination.isPlayable(),
                                "Nether removal left a stale table entity (same="
                                        + (liveDestination == destination) + ", playable="
                                        + (liveDestination != null && liveDestination.isPlayable()) + ")");
                        ItemStack second = findBoard(destinationOwner);
                        helper.assertTrue(!second.isEmpty(), "Nether removal did not return the second board token");
                        UUID secondToken = boardToken(second);
                        // Recorded for cleanup before the assertion, for the same reason as the
                        // first token.
                        if (secondToken != null) cleanup.tokens.add(secondToken);
                        // Although removed in the Nether, the second token must be readable
                        // through the Overworld's save lookup.
                        helper.assertTrue(secondToken != null && BoardGameSaves.get(overworld).peek(secondToken) != null,
                                "the second board token was not stored in shared Overworld data");

                        // A copy of the already consumed first token must be rejected.
                        String copiedResult = destination.fitBoard(destinationOwner, copiedToken);
                        helper.assertTrue("missing".equals(copiedResult)
                                        && copiedToken.getCount() == 1 && !destination.isPlayable(),
                                "copied cross-dimension token result was " + copiedResult
                                        + " (busy=" + destination.boardBusy() + ", playable="
                                        + destination.isPlayable() + ", tokenPresent="
                                        + (BoardGameSaves.get(nether).peek(firstToken) != null)
                                        + ", netherTime=" + nether.getGameTime()
                                        + ", transitionStart="
                                        + destination.boardTransitionStart() + ")");

                        helper.assertTrue(origin.isOwner(sourceOwner.getUUID()),
                                "Overworld frame owner changed during transfer");
                        // The second board goes back into the original Overworld frame; success
                        // again means null and an emptied stack.
                        helper.assertTrue(origin.fitBoard(sourceOwner, second) == null && second.isEmpty(),
                                "the resumed board would not fit back in the Overworld frame");
                        helper.assertTrue(BoardGameSaves.get(overworld).peek(secondToken) == null,
                                "the second cross-dimension board token was not consumed");

                        helper.runAfterDelay(22L, () -> {
                            // The final round trip must restore the same encoded state, seat and
                            // solo mode that were captured before the first removal.
                            helper.assertTrue(origin.encoded().equals(savedState)
                                    && savedSeat.equals(origin.seat(Player.ONE)) && origin.isSolo(),
                                    "Overworld refit did not restore the exact card state, seat or solo mode");
                            helper.assertTrue(origin.isOwner(sourceOwner.getUUID()),
                                    "Overworld frame owner changed after refit");
                            helper.succeed();
                        });
                    });
                });
            });
        });
    }

    /**
     * Places the frame at the test's relative TABLE position in the helper's own level.
     */
    private static GameTableBlockEntity placeLarge(GameTestHelper helper) {
        return placeLarge(helper.getLevel(), helper.absolutePos(TABLE));
    }

    private static GameTableBlockEntity placeLarge(ServerLevel level, BlockPos centre) {
        // Loads the target chunk fully, creating it if needed, so placement works at positions
        // like the Nether one. Shifting by 4 turns block x and z into chunk coordinates, e.g. -1
        // becomes -1 and 1 becomes 0.
        level.getChunkSource().getChunk(centre.getX() >> 4, centre.getZ() >> 4, ChunkStatus.FULL, true);
        // Every part starts facing south and unfitted, i.e. a frame with no board in it.
        BlockState base = TTBlocks.LARGE_GAME_TABLE.get().defaultBlockState()
                .setValue(GameTableBlock.FACING, Direction.SOUTH)
                .setValue(LargeGameTableBlock.FITTED, false);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // PART_X and PART_Z run from 0 to 2, and the centre is part (1,1); only the centre
                // is read back as the block entity.
                level.setBlock(centre.offset(x, 0, z),
                        base.setValue(LargeGameTableBlock.PART_X, x + 1)
                                .setValue(LargeGameTableBlock.PART_Z, z + 1), Block.UPDATE_ALL);
            }
        }
        // The cast yields null when no block entity exists at the centre; callers assert on that.
        return (GameTableBlockEntity) level.getBlockEntity(centre);
    }

    private static BlockState[] captureLarge(ServerLevel level, BlockPos centre) {
        BlockState[] original = new BlockState[9];
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Row-major index: x=-1,z=1 gives 2, the centre gives 4, and x=1,z=-1 gives 6;
                // restoreLarge reads with the same formula.
                original[(x + 1) * 3 + (z + 1)] = level.getBlockState(centre.offset(x, 0, z));
            }
        }
        return original;
    }

    /**
     * Forces every chunk the nine frame positions touch; ForcedChunks removes duplicates.
     */
    private static ForcedChunks forceLargeChunks(ServerLevel level, BlockPos centre) {
        ForcedChunks forced = new ForcedChunks(level);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) forced.add(centre.offset(x, 0, z));
        }
        return forced;
    }

    private static void restoreLarge(ServerLevel level, BlockPos centre, BlockState[] original) {
        // Null when the test failed before that frame was captured, so there is nothing to put
        // back.
        if (original == null) return;
        // All nine blocks are rewritten inside one LargeGameTableBlock.restoring call, in the same
        // index order captureLarge used.
        LargeGameTableBlock.restoring(() -> {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    level.setBlock(centre.offset(x, 0, z), original[(x + 1) * 3 + (z + 1)], Block.UPDATE_ALL);
                }
            }
        });
    }

    /**
     * Returns the first matching stack in slot order. It is the live inventory stack, so fitBoard
     * can empty it, or EMPTY when no board is found.
     */
    private static ItemStack findBoard(net.minecraft.world.entity.player.Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(TTBoardItems.item("crazy_eights").get())) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static UUID boardToken(ItemStack board) {
        // A missing custom data component falls back to empty data, so a board without a
        // "BoardSave" UUID yields null.
        CompoundTag data = board.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return data.hasUUID("BoardSave") ? data.getUUID("BoardSave") : null;
    }

    /**
     * Puts back everything the transfer test changed. It runs once, from either the pass or the
     * fail callback.
     */
    private static final class TransferCleanup implements GameTestListener {
        private final ServerLevel overworld;
        private final ServerLevel nether;
        private final BlockPos originPos;
        private final BlockPos destinationPos;
        private final GameTableBlockEntity origin;
        /**
         * Read only when cleanup runs, so it sees the destination if the test got far enough to
         * place it.
         */
        private final GameTableBlockEntity[] destinationRef;
        private final net.minecraft.world.entity.player.Player sourceOwner;
        private final net.minecraft.world.entity.player.Player destinationOwner;
        private final BlockState[] originOriginal;
        private BlockState[] destinationOriginal;
        private ForcedChunks destinationForced;
        /**
         * Stops a second callback from repeating the cleanup.
         */
        private boolean cleaned;
        /**
         * Every save token the test observed, consumed in both levels during cleanup.
         */
        private final List<UUID> tokens = new ArrayList<>();

        private TransferCleanup(ServerLevel overworld, ServerLevel nether, BlockPos originPos,
                BlockPos destinationPos, GameTableBlockEntity origin,
                GameTableBlockEntity[] destinationRef, net.minecraft.world.entity.player.Player sourceOwner,
                net.minecraft.world.entity.player.Player destinationOwner,
                BlockState[] originOriginal) {
            this.overworld = overworld;
            this.nether = nether;
            this.originPos = originPos;
            this.destinationPos = destinationPos;
            this.origin = origin;
            this.destinationRef = destinationRef;
            this.sourceOwner = sourceOwner;
            this.destinationOwner = destinationOwner;
            this.originOriginal = originOriginal;
        }

        private void setDestinationOriginal(BlockState[] destinationOriginal) {
            this.destinationOriginal = destinationOriginal;
        }

        private void setDestinationForced(ForcedChunks destinationForced) {
            this.destinationForced = destinationForced;
        }

        @Override
        public void testStructureLoaded(GameTestInfo test) {
        }

        @Override
        public void testPassed(GameTestInfo test, GameTestRunner runner) {
            clean();
        }

        @Override
        public void testFailed(GameTestInfo test, GameTestRunner runner) {
            clean();
        }

        @Override
        public void testAddedForRerun(GameTestInfo original, GameTestInfo rerun, GameTestRunner runner) {
        }

        /**
         * Order matters: boards come off the tables first so their tokens reach the inventories,
         * then inventory and recorded tokens are consumed, then the Nether frame is restored while
         * its chunks are still forced, then the chunks are released and the Overworld frame is
         * restored.
         */
        private void clean() {
            if (cleaned) return;
            cleaned = true;
            // A table that is unplayable or busy is left alone rather than asked to remove a
            // board.
            if (origin.isPlayable() && !origin.boardBusy()) {
                origin.removeBoard(sourceOwner);
            }
            consumeBoardToken(sourceOwner);
            GameTableBlockEntity destination = destinationRef[0];
            if (destination != null && destination.isPlayable() && !destination.boardBusy()) {
                destination.removeBoard(destinationOwner);
            }
            consumeBoardToken(destinationOwner);
            for (UUID token : tokens) {
                BoardGameSaves.get(overworld).consume(token);
                BoardGameSaves.get(nether).consume(token);
            }
            restoreLarge(nether, destinationPos, destinationOriginal);
            if (destinationForced != null) destinationForced.restore();
            restoreLarge(overworld, originPos, originOriginal);
        }

        /**
         * Given an empty stack, boardToken returns null and nothing is consumed.
         */
        private void consumeBoardToken(net.minecraft.world.entity.player.Player owner) {
            ItemStack cleanup = findBoard(owner);
            UUID cleanupToken = boardToken(cleanup);
            if (cleanupToken != null) BoardGameSaves.get(overworld).consume(cleanupToken);
        }
    }

    private static TableViewPayload onlyTableView(GameTestHelper helper, List<Packet<?>> packets) {
        List<TableViewPayload> views = tableViews(packets);
        // More than one view, or none, fails the test; the count appears in the message.
        helper.assertTrue(views.size() == 1, "expected one private table view, got " + views.size());
        return views.getFirst();
    }

    /** Records outgoing packets instead of sending them. */
    private static final class RecordingListener extends ServerGamePacketListenerImpl {
        private final List<Packet<?>> packets = new ArrayList<>();

        private RecordingListener(ServerPlayer player) {
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {
            this.packets.add(packet);
        }

        /**
         * The overload that takes a send listener also just records the packet; the listener is
         * not called here.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
            this.packets.add(packet);
        }

        private void clear() {
            this.packets.clear();
        }
    }

    /**
     * Keeps only custom payload packets that carry a TableViewPayload, in the order they were
     * sent.
     */
    private static List<TableViewPayload> tableViews(List<Packet<?>> packets) {
        List<TableViewPayload> views = new ArrayList<>();
        for (Packet<?> packet : packets) {
            if (packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof TableViewPayload view) {
                views.add(view);
            }
        }
        return views;
    }

    /** Forces chunks and later unforces those that were not forced before. */
    private static final class ForcedChunks {
        private final ServerLevel level;
        private final List<ChunkPos> chunks = new ArrayList<>();
        private final List<Boolean> wasForced = new ArrayList<>();

        private ForcedChunks(ServerLevel level) {
            this.level = level;
        }

        private void add(BlockPos pos) {
            ChunkPos chunk = new ChunkPos(pos);
            // Each chunk is recorded once, so its state before forcing is not overwritten; the
            // nine frame positions at the Nether centre collapse to four chunks.
            if (chunks.stream().anyMatch(existing -> existing.equals(chunk))) return;
            chunks.add(chunk);
            // Must be read before setChunkForced, or every chunk would appear to have been forced
            // already.
            wasForced.add(level.getForcedChunks().contains(chunk.toLong()));
            level.setChunkForced(chunk.x, chunk.z, true);
        }

        private void restore() {
            for (int i = 0; i < chunks.size(); i++) {
                // Chunks that were already forced before this object stay forced.
                if (!wasForced.get(i)) {
                    ChunkPos chunk = chunks.get(i);
                    level.setChunkForced(chunk.x, chunk.z, false);
                }
            }
        }
    }
}
