/*
 * Game tests that push a game table through chair destruction, chunk unload and reload, player
 * logout and NBT round trips, then check what the table kept: seats, stakes, watchers, manager
 * authority, the game position and offline timers. The table tests build a table with
 * TableFixtures next to mock players made by online, which gives each player a capturing Listener
 * connection so the test can read the view payload the table sends. The tests with delayed checks
 * register their teardown through onEnd, so it runs once whether the test passes, fails or throws
 * during setup. SeatOfflineTimes is also tested on its own for save/load, pruning and being shared
 * between dimensions.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.SeatOfflineTimes;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Lifecycle regressions that cross block, entity, item, chunk,
 * and player ownership.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class TableLifecycleTests {
    /**
     * Holder of static game tests only; never instantiated.
     */
    private TableLifecycleTests() {
    }

    /**
     * Chair destroyed before any move is made: the stake placed in the pregame must come back to
     * the rider.
     */
    @GameTest(template = "empty", timeoutTicks = 40)
    public static void destroyedChairReturnsPregameStake(GameTestHelper helper) {
        destroyedChair(helper, false);
    }

    /**
     * Chair destroyed after one legal move: the stake still comes back and the position must
     * survive untouched.
     */
    @GameTest(template = "empty", timeoutTicks = 40)
    public static void destroyedChairPreservesRunningGame(GameTestHelper helper) {
        destroyedChair(helper, true);
    }

    /**
     * Shared body of both chair tests; running decides whether an opening move is played before
     * the chair is broken. Setup runs now; the checks run two ticks after the chair block is
     * replaced with air.
     */
    private static void destroyedChair(GameTestHelper helper, boolean running) {
        ServerLevel level = helper.getLevel();
        // Converts the structure-relative offset into world coordinates, which the table and chair
        // calls expect.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        // Both players are created before the table so their cleared inventories hold no emeralds;
        // later counts then measure only refunds.
        ServerPlayer sitter = online(helper, pos);
        ServerPlayer owner = online(helper, pos);
        var table = TableFixtures.fitted(level, pos, "crazy_eights");
        table.setOwner(owner);

        // The chair goes on seat ONE's position, turned to face back toward the table side that
        // seat uses.
        BlockPos chairPos = table.chairPos(Player.ONE);
        level.setBlock(chairPos, TTBlocks.GAME_CHAIR.get().defaultBlockState()
                .setValue(GameChairBlock.FACING, table.sideFor(Player.ONE).getOpposite()), Block.UPDATE_ALL);
        // Registered before any assertion so a failure at any point still unseats, disconnects and
        // removes both blocks.
        Runnable cleanup = onEnd(helper, () -> {
            sitter.stopRiding();
            level.getServer().getPlayerList().remove(sitter);
            level.getServer().getPlayerList().remove(owner);
            TableFixtures.clear(level, pos);
            level.setBlock(chairPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
        try {
            // Mounting through ChairSeatEntity makes the sitter a real passenger, so breaking the
            // chair has a rider to eject.
            helper.assertTrue(ChairSeatEntity.seat(level, chairPos, sitter), "real chair mount refused");
            helper.assertTrue(table.sit(sitter, Player.ONE) && table.sit(owner, Player.TWO),
                    "seat setup refused");
            helper.assertTrue(table.deal("crazy_eights", 42L), "private game fixture refused");
            // Stakes of 3 and 5 emeralds are new stacks, not taken from inventories, so after
            // teardown the sitter should hold exactly 3 and the owner 0.
            helper.assertTrue(table.stake(sitter, new ItemStack(Items.EMERALD, 3))
                            && table.stake(owner, new ItemStack(Items.EMERALD, 5)),
                    "stake setup refused");
            // The sitter also watches, so a stale private view would still be sent to them after
            // teardown.
            helper.assertTrue(table.setWatching(sitter, true), "watcher setup refused");
            if (running) {
                // The first legal move is enough to move the game off its initial position, which
                // the later check must see preserved.
                var move = table.state().legalMoves().getFirst();
                helper.assertTrue(table.move(sitter, move.from(), move.to(), move.promotion()),
                        "opening move refused");
                helper.assertTrue(table.inPlay(), "fixture unexpectedly ended");
            }
            // Captured before the chair is broken so the delayed check can compare against the
            // same position and move count.
            String position = table.encoded();
            int moves = table.moveCount();

            // Replacing the chair with air is the destruction under test; no table method is
            // called directly.
            level.setBlock(chairPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Two ticks let the block removal and the seat entity's reaction take effect before
            // anything is checked.
            helper.runAfterDelay(2L, () -> {
                try {
                    helper.assertTrue(!sitter.isPassenger(), "destroyed chair retained rider");
                    helper.assertTrue(table.seat(Player.ONE) == null, "destroyed chair retained logical seat");
                    // Seat ONE's stake must be empty and the sitter must hold all 3 emeralds, so
                    // the refund is neither lost nor also left on the table.
                    helper.assertTrue(table.stake(Player.ONE).isEmpty()
                            && sitter.getInventory().countItem(Items.EMERALD) == 3,
                            "chair teardown lost or retained refund");
                    // The opponent's stake of 5 stays on the table and is not paid out to the
                    // owner.
                    helper.assertTrue(table.stake(Player.TWO).getCount() == 5
                            && owner.getInventory().countItem(Items.EMERALD) == 0,
                            "chair teardown changed opponent stake");
                    helper.assertTrue(table.encoded().equals(position) && table.moveCount() == moves,
                            "chair teardown reset the saved game position");
                    // Ownership and management stay with the owner; losing a seat must not hand or
                    // drop manager rights.
                    helper.assertTrue(table.isOwner(owner.getUUID()) && table.canManage(owner)
                            && !table.canManage(sitter), "chair teardown changed manager authority");
                    // Once unseated, the former sitter controls no seats and can neither move nor
                    // forfeit.
                    helper.assertTrue(table.controlledSeats(sitter.getUUID()).isEmpty()
                            && !table.canMove(sitter.getUUID()) && !table.canForfeit(sitter.getUUID()),
                            "destroyed chair retained participant authority");

                    ((Listener) sitter.connection).packets.clear();
                    // The capture buffer was just cleared, so view() returns the payload produced
                    // by this send.
                    table.sendViewTo(sitter);
                    String view = ((Listener) sitter.connection).view();
                    // viewFor with an empty seat set is the view of a table with no controlled
                    // seats, which is what a plain watcher should now receive.
                    helper.assertTrue(view.equals(table.state().viewFor(Set.of()).encode()),
                            "destroyed chair still receives its former private hand");
                    helper.succeed();
                } finally {
                    // Cleanup runs in finally so a failed assertion inside the delayed task still
                    // tears the fixture down; onEnd keeps it from running twice.
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error failure) {
            // Setup failures run cleanup right away and rethrow so the framework still records the
            // failure.
            cleanup.run();
            throw failure;
        }
    }

    /**
     * A logout that happens while the table's chunk is unloaded must start a fresh grace from the
     * logout, not from an old stored heartbeat.
     */
    @GameTest(template = "empty", timeoutTicks = 180)
    public static void logoutWhileChunkUnloadedStartsFreshGrace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(new BlockPos(1, 1, 1));
        // Shifting right by 4 gives the chunk coordinate; adding 52 chunks puts the table far from
        // the test area. Example: origin x 37 gives chunk 2, then 54, so the table sits at x
        // 54*16+1 = 865.
        int chunkX = (origin.getX() >> 4) + 52;
        int chunkZ = (origin.getZ() >> 4) + 52;
        BlockPos pos = new BlockPos((chunkX << 4) + 1, origin.getY(), (chunkZ << 4) + 1);
        ServerPlayer player = online(helper, origin);
        // Forces the distant chunk to full status so the table can be placed there now.
        level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
        // Kept so cleanup can put back whatever block was there before.
        BlockState old = level.getBlockState(pos);
        Runnable cleanup = onEnd(helper, () -> {
            // The delayed task may already have disconnected the player, so removal is guarded.
            if (level.getServer().getPlayerList().getPlayer(player.getUUID()) != null) {
                level.getServer().getPlayerList().remove(player);
            }
            TableFixtures.clear(level, pos);
            level.setBlock(pos, old, Block.UPDATE_ALL);
        });
        try {
            var table = TableFixtures.fitted(level, pos, "chess");
            helper.assertTrue(table.sit(player, Player.ONE), "seat setup refused");
            helper.assertTrue(table.stake(player, new ItemStack(Items.EMERALD, 3)), "stake setup refused");

            // Create stale storage without travel delay or a forced reload. The
            // real save/load below determines whether mere logout ever refreshes
            // it while the chunk is online.
            var snapshot = table.saveWithoutMetadata(level.registryAccess());
            // A heartbeat 1000 ticks older than the full seat timeout; if it were used, the seat
            // would already have expired.
            long stale = level.getGameTime() - GameTableBlockEntity.SEAT_TIMEOUT_TICKS - 1_000L;
            snapshot.putLong("LastSeen1", stale);
            // Loading the edited tag back into the live entity plants the stale value, and
            // setChanged makes the following save write it.
            table.loadWithComponents(snapshot, level.registryAccess());
            table.setChanged();
            // Flushes chunks to storage so the later reload reads the stale heartbeat from disk.
            level.getChunkSource().save(true);

            // Eighty ticks give the chunk time to unload; the first check proves it did.
            helper.runAfterDelay(80, () -> {
                try {
                    helper.assertTrue(level.getChunkSource().getChunkNow(chunkX, chunkZ) == null,
                            "fixture chunk did not actually unload");
                    helper.assertTrue(level.getServer().getPlayerList().getPlayer(player.getUUID()) == player,
                            "holder was not online while table was unloaded");
                    // Time of the disconnect that happens while the table cannot see it.
                    long logout = level.getServer().overworld().getGameTime();
                    level.getServer().getPlayerList().remove(player);
                    // Loading the chunk again reads the table back from storage rather than
                    // reusing the live entity.
                    ChunkAccess chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
                    GameTableBlockEntity restored = (GameTableBlockEntity) chunk.getBlockEntity(pos);
                    helper.assertTrue(restored != null, "table missing after actual reload");
                    // The chunk was already unloaded and its block entity was not
                    // inside ticking range when this missed disconnect occurred.
                    // A chunk event therefore cannot have rewritten the fixture
                    // heartbeat; the persistent SavedData owns the known logout.
                    helper.assertTrue(restored.saveWithoutMetadata(level.registryAccess()).getLong("LastSeen1") == stale,
                            "fixture heartbeat refreshed while it should have been outside ticking range");
                    // At 100 ticks after logout, nothing may expire and the player must still hold
                    // the seat.
                    helper.assertTrue(!restored.expireSeats(logout + 100L)
                                    && restored.isSeated(player.getUUID()),
                            "recent logout lost grace to unloaded online time");
                    // After expireSeats, the stored heartbeat must equal the logout time, so the
                    // known logout replaced the stale value.
                    helper.assertTrue(restored.saveWithoutMetadata(level.registryAccess())
                                    .getLong("LastSeen1") == logout,
                            "known logout was not persisted over the stale table heartbeat");
                    helper.assertTrue(restored.stake(Player.ONE).getCount() == 3,
                            "recent logout refunded too soon");

                    // A second save and load into a fresh entity checks that the remaining grace
                    // survives another restore.
                    var retained = restored.saveWithoutMetadata(level.registryAccess());
                    GameTableBlockEntity fresh = new GameTableBlockEntity(pos, restored.getBlockState());
                    fresh.setLevel(level);
                    fresh.loadWithComponents(retained, level.registryAccess());
                    level.setBlockEntity(fresh);
                    // One tick before logout plus the timeout nothing expires; one tick after, the
                    // seat is freed and the stake refunded.
                    helper.assertTrue(!fresh.expireSeats(logout + GameTableBlockEntity.SEAT_TIMEOUT_TICKS - 1L),
                            "save/restore consumed remaining offline grace");
                    helper.assertTrue(fresh.expireSeats(logout + GameTableBlockEntity.SEAT_TIMEOUT_TICKS + 1L)
                                    && !fresh.isSeated(player.getUUID()) && !fresh.hasStakes(),
                            "offline grace never expired");
                    helper.succeed();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Watcher membership is not restored from saved data; a restored table starts with no
     * watchers.
     */
    @GameTest(template = "empty")
    public static void restoredIdleTableHasNoPhantomWatchers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer watcher = online(helper, pos);
        TableFixtures.fitted(level, pos, "chess");
        try {
            GameTableBlockEntity table = (GameTableBlockEntity) level.getBlockEntity(pos);
            helper.assertTrue(table.setWatching(watcher, true) && table.watching() == 1,
                    "watcher setup refused");
            var disk = table.saveWithoutMetadata(level.registryAccess());
            GameTableBlockEntity restored = new GameTableBlockEntity(pos, table.getBlockState());
            restored.setLevel(level);
            // Round trip through the saved tag into a new entity, like a server restart.
            restored.loadWithComponents(disk, level.registryAccess());
            helper.assertTrue(restored.watching() == 0, "server restore retained a phantom spectator");
            // Closing a view the table no longer knows must return false and leave the count at
            // zero.
            helper.assertTrue(!restored.setWatching(watcher, false) && restored.watching() == 0,
                    "closing an unrestored watcher invented membership");
            helper.assertTrue(restored.setWatching(watcher, true) && restored.watching() == 1,
                    "first watcher after restore has wrong count");
            helper.assertTrue(restored.setWatching(watcher, false) && restored.watching() == 0,
                    "first watcher after restore cannot close");
            helper.succeed();
        } finally {
            level.getServer().getPlayerList().remove(watcher);
            TableFixtures.clear(level, pos);
        }
    }

    /**
     * Checks SeatOfflineTimes on its own: replacing a logout, save/load, pruning by age, and one
     * shared instance per server.
     */
    @GameTest(template = "empty")
    public static void logoutClocksRoundTripReplaceAndExpire(GameTestHelper helper) {
        SeatOfflineTimes times = new SeatOfflineTimes();
        UUID current = UUID.randomUUID();
        UUID older = UUID.randomUUID();
        times.recordLogout(current, 100L);
        times.recordLogout(older, 10L);
        // A later disconnect must replace the earlier timestamp in place.
        times.recordLogout(current, 140L);

        // Round trip through a CompoundTag; the last logout for current must be 140, not 100.
        SeatOfflineTimes restored = SeatOfflineTimes.load(times.save(new CompoundTag(),
                helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        helper.assertTrue(restored.lastLogout(current) == 140L, "restart metadata lost the most recent logout");
        // At 12139, current's logout is 11999 ticks old and stays while older's is 12129 ticks old
        // and is dropped; 0 means no record.
        restored.prune(12_139L);
        helper.assertTrue(restored.lastLogout(current) == 140L && restored.lastLogout(older) == 0L,
                "metadata pruning changed a live grace or retained an expired one");
        // At 12240 current's logout is 12100 ticks old and must be gone too.
        restored.prune(12_240L);
        helper.assertTrue(restored.lastLogout(current) == 0L, "expired metadata was not bounded");

        // Overworld and nether must return the same instance, so a logout seen in one dimension
        // counts in all.
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null && SeatOfflineTimes.get(nether)
                        == SeatOfflineTimes.get(helper.getLevel()),
                "dimensions use different offline clocks");
        helper.succeed();
    }

    /**
     * A seat saved without its LastSeen1 heartbeat must fall back on the recorded logout for its
     * grace period.
     */
    @GameTest(template = "empty")
    public static void missingLegacyHeartbeatUsesRecordedLogout(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer player = online(helper, pos);
        TableFixtures.fitted(level, pos, "chess");
        try {
            GameTableBlockEntity table = (GameTableBlockEntity) level.getBlockEntity(pos);
            helper.assertTrue(table.sit(player, Player.ONE), "seat setup refused");
            // Kept at least 1 because these tests treat a logout of 0 as no record.
            long logout = Math.max(1L, level.getServer().overworld().getGameTime());
            level.getServer().getPlayerList().remove(player);
            // Simulate a table saved without a heartbeat, so only the
            // recorded logout metadata is left to drive the grace period.
            var snapshot = table.saveWithoutMetadata(level.registryAccess());
            // Removing the key and reloading gives a table with no heartbeat for seat ONE.
            snapshot.remove("LastSeen1");
            table.loadWithComponents(snapshot, level.registryAccess());

            // One tick before logout plus the timeout the seat must still be held.
            helper.assertTrue(!table.expireSeats(logout + GameTableBlockEntity.SEAT_TIMEOUT_TICKS - 1L),
                    "legacy seat expired before the recorded grace");
            SeatOfflineTimes times = SeatOfflineTimes.get(level);
            // Pruning at exactly logout plus the timeout drops the record, as the next assertion
            // checks.
            times.prune(logout + GameTableBlockEntity.SEAT_TIMEOUT_TICKS);
            helper.assertTrue(times.lastLogout(player.getUUID()) == 0L,
                    "fixture logout metadata did not prune");
            // Expiry must still happen after the record is pruned, so the grace cannot restart
            // once the table has used the logout.
            helper.assertTrue(table.expireSeats(logout + GameTableBlockEntity.SEAT_TIMEOUT_TICKS + 1L),
                    "pruned logout metadata restarted an already recorded legacy grace");
            helper.succeed();
        } finally {
            // Guarded because the player was already removed during the test body.
            if (level.getServer().getPlayerList().getPlayer(player.getUUID()) != null) {
                level.getServer().getPlayerList().remove(player);
            }
            TableFixtures.clear(level, pos);
        }
    }

    /**
     * Creates a mock player, swaps in a capturing connection, empties its inventory and stands it
     * one block above pos.
     */
    private static ServerPlayer online(GameTestHelper helper, BlockPos pos) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Set before any table call so every packet sent to this player is captured.
        player.connection = new Listener(player);
        player.getInventory().clearContent();
        player.setPos(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D);
        return player;
    }

    /**
     * Wraps action so it runs at most once, whether called directly or by the test-end listener;
     * the one-element array is the mutable flag the lambda can change.
     */
    private static Runnable onEnd(GameTestHelper helper, Runnable action) {
        boolean[] done = {false};
        Runnable once = () -> {
            if (!done[0]) {
                done[0] = true;
                action.run();
            }
        };
        // Pass and fail both run the wrapped cleanup; the other callbacks are not needed.
        helper.testInfo.addListener(new GameTestListener() {
            @Override public void testStructureLoaded(GameTestInfo test) {
            }
            @Override public void testPassed(GameTestInfo test, GameTestRunner runner) {
                once.run();
            }
            @Override public void testFailed(GameTestInfo test, GameTestRunner runner) {
                once.run();
            }
            @Override public void testAddedForRerun(GameTestInfo old, GameTestInfo copy,
                                                    GameTestRunner runner) {
            }
        });
        return once;
    }

    /**
     * Packet listener that records outgoing packets instead of sending them, so tests can inspect
     * what a player was sent.
     */
    private static final class Listener
            extends ServerGamePacketListenerImpl {
        private final List<Packet<?>> packets = new ArrayList<>();

        Listener(ServerPlayer player) {
            // Runs before online replaces player.connection, so it reuses the mock player's
            // original connection.
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie
                            .createInitial(player.getGameProfile(), false));
        }

        /**
         * Both send overloads only record the packet, so capture does not depend on which one the
         * caller uses.
         */
        @Override
        public void send(Packet<?> packet) {
            packets.add(packet);
        }

        @Override
        public void send(Packet<?> packet,
                         PacketSendListener listener) {
            packets.add(packet);
        }

        /**
         * Returns the view of the first table view payload captured and throws
         * NoSuchElementException if none was sent.
         */
        String view() {
            return packets.stream()
                    .filter(ClientboundCustomPayloadPacket.class::isInstance)
                    .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                    .filter(TableViewPayload.class::isInstance)
                    .map(payload -> ((TableViewPayload) payload).view())
                    .findFirst()
                    .orElseThrow();
        }
    }
}
