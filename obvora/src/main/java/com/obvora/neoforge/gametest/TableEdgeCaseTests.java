/*
 * Game tests for edge cases of the game table block entity: refunds when a player's inventory is
 * full or the seat holder is offline, actions and kicks across the Overworld and Nether at
 * identical coordinates, and survival of table state across a real chunk unload and reload. Each
 * test places a table through placeSmall or placeChess, drives the block entity's public methods,
 * asserts on the results and tears down through a cleanup guarded so it runs once, whether the
 * test passes, fails or its scheduled body finishes. Shared helpers count dropped item entities
 * and consume the saved-board records carried by board items. The chunk test pairs
 * ChunkLifecycleCleanup with ChunkForce to pin a distant chunk, release it for unloading and later
 * restore its previous forced flag.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.chess.ChessState;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these tests under the "obvora" namespace. Disabling the template prefix means the
 * template name is used as written ("empty") instead of being prefixed with the class name.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class TableEdgeCaseTests {
    /**
     * Position relative to the test structure; each test converts it with absolutePos before
     * touching the world.
     */
    private static final BlockPos TABLE = new BlockPos(1, 1, 1);
    private static final String TEMPLATE = "empty";

    private TableEdgeCaseTests() {
    }

    /**
     * The seated part runs 22 ticks after the board is fitted, which leaves room inside the
     * 80-tick timeout. The test expects both the 4-emerald stake and the returned board to fall on
     * the ground because no inventory slot is free.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 80)
    public static void fullOnlineInventoryRefundDropsStakeAndSavedBoard(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        BlockPos pos = helper.absolutePos(TABLE);
        // Registered before any assertion so a failure in the setup still removes the mock player,
        // the board save and the block. The same runnable is also called in the finally block, and
        // its guard makes the second call do nothing.
        Runnable cleanup = onTestEnd(helper, () -> {
            cleanupPhysicalTable(level, pos, owner);
            level.getServer().getPlayerList().remove(owner);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
        // Puts the owner centred one block above the table, inside the 4-block box that
        // countDropped searches.
        owner.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        GameTableBlockEntity table = placeSmall(level, pos, owner);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        // fitBoard returns null on success and empties the stack it was given, so both conditions
        // are checked.
        helper.assertTrue(table.fitBoard(owner, board) == null && board.isEmpty(), "could not fit the physical chess board");
        helper.runAfterDelay(22L, () -> {
            try {
                helper.assertTrue(table.sit(owner, Player.ONE), "online owner could not take the seat");
                // Filling every slot with full dirt stacks leaves no room, so any refund has to be
                // dropped instead.
                fillInventory(owner, Items.DIRT);
                ItemStack stake = new ItemStack(Items.EMERALD, 4);
                helper.assertTrue(table.stake(owner, stake) && stake.isEmpty(), "stake was not accepted");
                // This stake overload reads the stake stored for a seat, unlike the two-argument
                // form above, which adds a stake.
                helper.assertTrue(table.stake(Player.ONE).getCount() == 4, "stored stake count was wrong");
                helper.assertTrue(table.removeBoard(owner) == null, "full-inventory board removal failed");
                helper.assertTrue(!table.hasStakes() && table.stake(Player.ONE).isEmpty(), "removal retained the refunded stake");
                helper.assertTrue(owner.getInventory().countItem(Items.EMERALD) == 0, "a full online inventory retained a hidden emerald refund");
                helper.assertTrue(owner.getInventory().countItem(TTBoardItems.item("chess").get()) == 0, "a full online inventory retained the returned board");
                // Drops are summed by count, so one entity holding 4 emeralds and four entities
                // holding 1 emerald each both pass.
                helper.assertTrue(countDropped(level, pos, Items.EMERALD) == 4, "full-inventory stake refund dropped the wrong emerald count");
                helper.assertTrue(countDropped(level, pos, TTBoardItems.item("chess").get()) == 1, "full-inventory removal dropped the wrong board count");
                helper.succeed();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * The seat holder here is a plain mock player, and the test expects the table to hold that
     * player's 3-emerald refund under their UUID instead of giving it or dropping it. Breaking the
     * table must then drop the held refund exactly once.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 80)
    public static void offlineSeatHolderRefundIsHeldOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer manager = helper.makeMockServerPlayerInLevel();
        // Not a ServerPlayer and never added to the server player list, so the cleanup only has to
        // remove the manager.
        net.minecraft.world.entity.player.Player offlineHolder = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(TABLE);
        Runnable cleanup = onTestEnd(helper, () -> {
            cleanupPhysicalTable(level, pos, manager);
            level.getServer().getPlayerList().remove(manager);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
        manager.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        GameTableBlockEntity table = placeSmall(level, pos, manager);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        helper.assertTrue(table.fitBoard(manager, board) == null && board.isEmpty(), "could not fit the physical chess board");
        helper.runAfterDelay(22L, () -> {
            try {
                helper.assertTrue(table.sit(offlineHolder, Player.ONE), "offline holder could not take the seat");
                ItemStack stake = new ItemStack(Items.EMERALD, 3);
                helper.assertTrue(table.stake(offlineHolder, stake) && stake.isEmpty(), "offline holder stake was not accepted");
                helper.assertTrue(table.removeBoard(manager) == null, "manager could not remove the board");
                helper.assertTrue(!table.hasStakes() && table.seat(Player.ONE) == null, "offline refund retained stake or seat");
                helper.assertTrue(offlineHolder.getInventory().countItem(Items.EMERALD) == 0, "offline holder received a phantom inventory refund");
                // The manager's inventory is empty, so the returned board is expected in it rather
                // than on the ground.
                helper.assertTrue(manager.getInventory().countItem(TTBoardItems.item("chess").get()) == 1, "manager did not retain exactly one returned board");
                // Nothing may have dropped yet; the pending list for the holder's UUID must add up
                // to the full 3-emerald stake.
                helper.assertTrue(countDropped(level, pos, Items.EMERALD) == 0
                        && table.pendingFor(offlineHolder.getUUID()).stream().mapToInt(ItemStack::getCount).sum() == 3,
                        "offline refund was not held for its owner");
                // destroyBlock is called with no drops, so any emeralds found afterwards must come
                // from the table releasing its held refund. The pending list must also be empty,
                // which rules out a second delivery later.
                level.destroyBlock(pos, false);
                helper.assertTrue(countDropped(level, pos, Items.EMERALD) == 3 && table.pendingFor(offlineHolder.getUUID()).isEmpty(),
                        "breaking the table did not drop the held refund exactly once");
                helper.succeed();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Places chess tables at the same x, y and z in both dimensions and checks that a move payload
     * only acts on the table of the dimension it names.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 40)
    public static void staleCrossDimensionMoveCannotTouchSameCoordinateTable(GameTestHelper helper) {
        ServerLevel overworld = helper.getLevel();
        ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "GameTest server did not create the Nether");
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BlockPos templatePos = helper.absolutePos(TABLE);
        // Uses a fixed height shared by both dimensions instead of the template's y, so the same
        // BlockPos is valid in each level.
        BlockPos pos = new BlockPos(templatePos.getX(), 100, templatePos.getZ());
        // The blocks already at this position are saved so the finally block can put them back in
        // both dimensions.
        BlockState previousOverworld = overworld.getBlockState(pos);
        BlockState previousNether = nether.getBlockState(pos);
        // The Nether is not part of the test structure, so the chunk is loaded to FULL status
        // before a table is placed there.
        nether.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        GameTableBlockEntity overworldTable = placeChess(overworld, pos, player);
        GameTableBlockEntity netherTable = placeChess(nether, pos, player);
        try {
            // Seats the player and turns on solo mode on both tables, so a move from this player
            // can be accepted on either one.
            helper.assertTrue(overworldTable.sit(player, Player.ONE) && overworldTable.setSolo(player, true),
                    "could not prepare the Overworld table");
            helper.assertTrue(netherTable.sit(player, Player.ONE) && netherTable.setSolo(player, true),
                    "could not prepare the Nether table");
            // The player now belongs to the Nether, which makes any payload that still names the
            // Overworld stale.
            player.setServerLevel(nether);
            player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
            helper.assertTrue(!overworldTable.inReach(player), "a player in the Nether was considered in reach of the Overworld table");
            // The encoded strings are snapshots of each table's full state; equality afterwards
            // means the action changed nothing.
            String overworldBefore = overworldTable.encoded();
            String netherBefore = netherTable.encoded();
            // Addressed with the Overworld dimension key at the shared position: neither table may
            // change.
            TableActionPayload stale = TableActionPayload.move(overworld.dimension().location(), pos,
                    ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null);
            // Runs the server-side action handler directly with the payload and player, so no
            // client or network packet is involved.
            TTNetwork.handleActionForPlayer(stale, player);
            helper.assertTrue(overworldTable.encoded().equals(overworldBefore) && netherTable.encoded().equals(netherBefore),
                    "a stale Overworld move touched a same-coordinate Nether table");
            // The same move addressed to the Nether must change only the Nether table, leaving a
            // piece on e4.
            TableActionPayload correct = TableActionPayload.move(nether.dimension().location(), pos,
                    ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null);
            TTNetwork.handleActionForPlayer(correct, player);
            helper.assertTrue(overworldTable.encoded().equals(overworldBefore), "a correctly addressed Nether move changed the Overworld table");
            helper.assertTrue(!netherTable.encoded().equals(netherBefore)
                    && netherTable.state().pieceAt(ChessState.parseSquare("e4")) != null,
                    "a correctly addressed Nether move was rejected");
            helper.succeed();
        } finally {
            // The player is returned to the Overworld before being removed from the player list;
            // the tables are then cleared and the saved blocks restored.
            player.setServerLevel(overworld);
            overworld.getServer().getPlayerList().remove(player);
            TableFixtures.clear(overworld, pos);
            TableFixtures.clear(nether, pos);
            overworld.setBlock(pos, previousOverworld, Block.UPDATE_ALL);
            nether.setBlock(pos, previousNether, Block.UPDATE_ALL);
        }
    }

    /**
     * The sitter keeps the Overworld seat and stake while riding a chair entity in the Nether. A
     * kick from the Overworld table must clear the seat and stake, refund the 3 emeralds to the
     * sitter's inventory, and leave the Nether ride in place.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 60)
    public static void overworldKickDoesNotDismountNetherRiderOrLoseRefund(GameTestHelper helper) {
        ServerLevel overworld = helper.getLevel();
        ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "GameTest server did not create the Nether");
        ServerPlayer manager = helper.makeMockServerPlayerInLevel();
        ServerPlayer sitter = helper.makeMockServerPlayerInLevel();
        BlockPos tablePos = helper.absolutePos(TABLE);
        // The chair goes one block south of the table position, facing north toward it.
        BlockPos netherChair = tablePos.south();
        BlockState previousNetherTable = nether.getBlockState(tablePos);
        BlockState previousNetherChair = nether.getBlockState(netherChair);
        // The table and chair chunks are both loaded, because the chair block may lie in a
        // different chunk from the table.
        nether.getChunkSource().getChunk(tablePos.getX() >> 4, tablePos.getZ() >> 4, ChunkStatus.FULL, true);
        nether.getChunkSource().getChunk(netherChair.getX() >> 4, netherChair.getZ() >> 4, ChunkStatus.FULL, true);
        GameTableBlockEntity overworldTable = placeChess(overworld, tablePos, manager);
        try {
            manager.setPos(tablePos.getX() + 0.5, tablePos.getY() + 1, tablePos.getZ() + 0.5);
            sitter.setPos(tablePos.getX() + 0.5, tablePos.getY() + 1, tablePos.getZ() + 0.5);
            helper.assertTrue(overworldTable.sit(sitter, Player.ONE), "sitter could not retain the Overworld seat");
            ItemStack stake = new ItemStack(Items.EMERALD, 3);
            helper.assertTrue(overworldTable.stake(sitter, stake) && stake.isEmpty(), "Overworld stake was not accepted");
            // Builds a chess table at the same coordinates in the Nether for the chair to sit
            // beside.
            TableFixtures.frame(nether, tablePos, "chess", null);
            nether.setBlock(netherChair, TTBlocks.GAME_CHAIR.get().defaultBlockState()
                    .setValue(GameChairBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            sitter.setServerLevel(nether);
            sitter.setPos(netherChair.getX() + 0.5, netherChair.getY() + 1, netherChair.getZ() + 0.5);
            // seat returns false if the chair entity could not be created or mounted.
            helper.assertTrue(ChairSeatEntity.seat(nether, netherChair, sitter), "sitter could not mount the real Nether chair entity");
            helper.assertTrue(sitter.getVehicle() instanceof ChairSeatEntity && sitter.getVehicle().level() == nether,
                    "sitter was not riding a Nether chair");
            // The kick has to work for a seat holder who is in another dimension.
            helper.assertTrue(overworldTable.kick(manager, Player.ONE), "Overworld owner could not kick the retained seat");
            helper.assertTrue(overworldTable.seat(Player.ONE) == null && !overworldTable.hasStakes(),
                    "Overworld kick retained the seat or stake");
            helper.assertTrue(sitter.getVehicle() instanceof ChairSeatEntity && sitter.getVehicle().level() == nether,
                    "Overworld kick dismounted a rider in the Nether");
            helper.assertTrue(sitter.getInventory().countItem(Items.EMERALD) == 3,
                    "Overworld kick did not refund the stake to the Nether rider");
            helper.succeed();
        } finally {
            // Dismounts before the level is switched back, so the sitter does not keep riding an
            // entity in the Nether.
            if (sitter.getVehicle() != null) sitter.stopRiding();
            sitter.setServerLevel(overworld);
            overworld.getServer().getPlayerList().remove(sitter);
            overworld.getServer().getPlayerList().remove(manager);
            TableFixtures.clear(overworld, tablePos);
            TableFixtures.clear(nether, tablePos);
            nether.setBlock(tablePos, previousNetherTable, Block.UPDATE_ALL);
            nether.setBlock(netherChair, previousNetherChair, Block.UPDATE_ALL);
        }
    }

    /**
     * The table goes 16 chunks away from the test area on both axes, so that after the force is
     * released nothing keeps its chunk loaded. With base x = 5, chunk 0 becomes chunk 16, and the
     * table x is 16 * 16 + 1 = 257.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 180)
    public static void distantPhysicalTableSurvivesActualChunkUnloadReload(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        net.minecraft.world.entity.player.Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos base = helper.absolutePos(TABLE);
        int chunkX = (base.getX() >> 4) + 16;
        int chunkZ = (base.getZ() >> 4) + 16;
        BlockPos pos = new BlockPos((chunkX << 4) + 1, base.getY(), (chunkZ << 4) + 1);
        BlockState previous = level.getBlockState(pos);
        // Pins the distant chunk and loads it to FULL status so the table can be placed and its
        // block entity created.
        ChunkForce force = ChunkForce.acquire(level, chunkX, chunkZ);
        GameTableBlockEntity table = placeSmall(level, pos, owner);
        ChunkLifecycleCleanup cleanup = new ChunkLifecycleCleanup(level, pos, previous, owner, force);
        // Cleanup runs on pass or fail through the listener, and is also called directly on the
        // paths below; its cleaned flag makes repeated calls do nothing.
        helper.testInfo.addListener(cleanup);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        // No delayed task exists yet at this point, so a failure here cleans up immediately and
        // then rethrows the error.
        try {
            helper.assertTrue(table.fitBoard(owner, board) == null && board.isEmpty(), "could not fit the distant physical board");
        } catch (RuntimeException | Error failure) {
            cleanup.clean();
            throw failure;
        }
        helper.runAfterDelay(22L, () -> {
            try {
                helper.assertTrue(table.sit(owner, Player.ONE) && table.setSolo(owner, true),
                        "could not establish the distant saved table");
                helper.assertTrue(table.move(owner, ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null),
                        "could not make the distant saved move");
                // The encoded state and sync key are captured after one move so the reloaded block
                // entity can be compared against them.
                String savedState = table.encoded();
                String savedKey = table.syncKey();
                // Saves the chunks to storage before the force is released, so the reload reads
                // the state that includes the e4 move.
                level.getChunkSource().save(true);
                // Lifts the force so the server can unload the chunk during the following 80
                // ticks.
                force.release();
                helper.runAfterDelay(80L, () -> {
                    try {
                        LevelChunk unloaded = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                        // If the chunk is still loaded, the test fails instead of passing without
                        // a real unload and reload.
                        helper.assertTrue(unloaded == null,
                                "distant chunk remained loaded; this GameTest cannot prove unload/reload persistence");
                        // Loading to FULL status with load set to true reads the chunk back from
                        // storage and rebuilds its block entities.
                        LevelChunk reloaded = (LevelChunk) level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
                        GameTableBlockEntity restored = (GameTableBlockEntity) reloaded.getBlockEntity(pos);
                        helper.assertTrue(restored != null, "reloaded chunk did not recreate the table block entity");
                        helper.assertTrue(restored.encoded().equals(savedState) && restored.syncKey().equals(savedKey)
                                        && restored.isSeated(owner.getUUID(), Player.ONE) && restored.isSolo(),
                                "actual chunk reload lost the physical table state");
                        helper.succeed();
                    } finally {
                        cleanup.clean();
                    }
                });
            } catch (RuntimeException | Error failure) {
                cleanup.clean();
                throw failure;
            }
        });
    }

    /**
     * Places an unfitted small table facing south, with the FITTED property declared on
     * LargeGameTableBlock set to false. It throws if no block entity appears, and assigns the
     * owner before returning.
     */
    private static GameTableBlockEntity placeSmall(ServerLevel level, BlockPos pos,
            net.minecraft.world.entity.player.Player owner) {
        BlockState state = TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()
                .setValue(GameTableBlock.FACING, Direction.SOUTH)
                .setValue(LargeGameTableBlock.FITTED, false);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        GameTableBlockEntity table = (GameTableBlockEntity) level.getBlockEntity(pos);
        if (table == null) throw new IllegalStateException("small table did not create its block entity");
        table.setOwner(owner);
        return table;
    }

    /**
     * Uses the shared fixture to build a table already fitted with a chess board, then assigns the
     * owner.
     */
    private static GameTableBlockEntity placeChess(ServerLevel level, BlockPos pos,
            net.minecraft.world.entity.player.Player owner) {
        GameTableBlockEntity table = TableFixtures.fitted(level, pos, "chess");
        table.setOwner(owner);
        return table;
    }

    /**
     * Covers every slot the inventory reports, not just the main grid, with a full stack; for dirt
     * that is 64 per slot.
     */
    private static void fillInventory(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            player.getInventory().setItem(slot, new ItemStack(item, item.getDefaultInstance().getMaxStackSize()));
        }
    }

    /**
     * The search box is the block's cube grown by 4 in each direction, a 9 by 9 by 9 region
     * centred on the table. The total is the sum of stack counts from matching item entities, not
     * the number of entities.
     */
    private static int countDropped(ServerLevel level, BlockPos pos, Item item) {
        AABB area = new AABB(pos).inflate(4.0);
        return level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }

    /**
     * The single-element array is a mutable flag the lambda can change, so whichever caller runs
     * first (the pass or fail listener, or an explicit call) runs the action and later calls do
     * nothing. Reruns are ignored. The guarded runnable is returned so tests can also call it from
     * a finally block.
     */
    private static Runnable onTestEnd(GameTestHelper helper, Runnable action) {
        boolean[] done = {false};
        Runnable cleanup = () -> {
            if (!done[0]) {
                done[0] = true;
                action.run();
            }
        };
        helper.testInfo.addListener(new GameTestListener() {
            @Override public void testStructureLoaded(GameTestInfo info) {}
            @Override public void testPassed(GameTestInfo info, GameTestRunner runner) { cleanup.run(); }
            @Override public void testFailed(GameTestInfo info, GameTestRunner runner) { cleanup.run(); }
            @Override public void testAddedForRerun(GameTestInfo original, GameTestInfo rerun,
                                                    GameTestRunner runner) {}
        });
        return cleanup;
    }

    private static void cleanupPhysicalTable(ServerLevel level, BlockPos pos,
                                             net.minecraft.world.entity.player.Player owner) {
        // The board is removed only when the table is playable and not busy. This runs before the
        // token scans, so a returned board is in the inventory or on the ground by the time they
        // run.
        if (level.getBlockEntity(pos) instanceof GameTableBlockEntity table
                && table.isPlayable() && !table.boardBusy()) {
            table.removeBoard(owner);
        }
        consumeBoardTokens(level, owner);
        consumeDroppedBoardTokens(level, pos);
        // Removes the block entity directly; each caller then replaces the block itself.
        level.removeBlockEntity(pos);
    }

    private static void consumeBoardTokens(ServerLevel level, net.minecraft.world.entity.player.Player owner) {
        for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
            consumeBoardToken(level, owner.getInventory().getItem(slot));
        }
    }

    /**
     * Uses the same 4-block box as countDropped. Each dropped board item has its save consumed and
     * is discarded so it cannot be counted again.
     */
    private static void consumeDroppedBoardTokens(ServerLevel level, BlockPos pos) {
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4.0))) {
            if (entity.getItem().getItem() instanceof BoardInsertItem) {
                consumeBoardToken(level, entity.getItem());
                entity.discard();
            }
        }
    }

    /**
     * Reads a copy of the item's custom data, using an empty tag when there is none, so stacks
     * without a BoardSave UUID leave the saves untouched.
     */
    private static void consumeBoardToken(ServerLevel level, ItemStack board) {
        CompoundTag data = board.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (data.hasUUID("BoardSave")) {
            BoardGameSaves.get(level).consume(data.getUUID("BoardSave"));
        }
    }

    /**
     * Cleanup for the chunk test that restores the previous block and the chunk's forced flag. The
     * cleaned flag lets the listener and the explicit calls share it without running twice.
     */
    private static final class ChunkLifecycleCleanup implements GameTestListener {
        private final ServerLevel level;
        private final BlockPos pos;
        private final BlockState previous;
        private final net.minecraft.world.entity.player.Player owner;
        private final ChunkForce force;
        private boolean cleaned;

        private ChunkLifecycleCleanup(ServerLevel level, BlockPos pos, BlockState previous,
                                      net.minecraft.world.entity.player.Player owner, ChunkForce force) {
            this.level = level;
            this.pos = pos;
            this.previous = previous;
            this.owner = owner;
            this.force = force;
        }

        @Override public void testStructureLoaded(GameTestInfo test) {}
        @Override public void testPassed(GameTestInfo test, GameTestRunner runner) {
            clean();
        }
        @Override public void testFailed(GameTestInfo test, GameTestRunner runner) {
            clean();
        }
        @Override public void testAddedForRerun(GameTestInfo original, GameTestInfo rerun,
                                                GameTestRunner runner) {}

        private void clean() {
            if (cleaned) return;
            cleaned = true;
            // The table is cleared first so its board save is consumed before the block is
            // overwritten.
            cleanupPhysicalTable(level, pos, owner);
            level.setBlock(pos, previous, Block.UPDATE_ALL);
            force.restore();
        }
    }

    /**
     * Records whether a chunk was already forced before the test forced it, so restore can put
     * that flag back.
     */
    private static final class ChunkForce {
        private final ServerLevel level;
        private final int x;
        private final int z;
        private final boolean wasForced;

        private ChunkForce(ServerLevel level, int x, int z, boolean wasForced) {
            this.level = level;
            this.x = x;
            this.z = z;
            this.wasForced = wasForced;
        }

        private static ChunkForce acquire(ServerLevel level, int x, int z) {
            long key = ChunkPos.asLong(x, z);
            // Checked before setChunkForced, because afterwards the chunk is always in the forced
            // set.
            boolean wasForced = level.getForcedChunks().contains(key);
            level.setChunkForced(x, z, true);
            // Loads the chunk synchronously to FULL status so it is ready as soon as acquire
            // returns.
            level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, true);
            return new ChunkForce(level, x, z, wasForced);
        }

        /**
         * Unforces the chunk regardless of its earlier state so it can unload during the test;
         * restore applies the recorded flag afterwards.
         */
        private void release() {
            level.setChunkForced(x, z, false);
        }

        private void restore() {
            if (wasForced) level.setChunkForced(x, z, true);
            else level.setChunkForced(x, z, false);
        }
    }
}
