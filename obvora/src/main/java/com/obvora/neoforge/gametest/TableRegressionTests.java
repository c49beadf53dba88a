/*
 * Runs NeoForge game tests for two areas: who may act on a game table (forfeit, restart or stake),
 * and how long the saved-board records in BoardGameSaves live once they are tied to dropped board
 * items. Each test builds its own fixtures: either a fitted chess table from TableFixtures, or a
 * stored record plus a dropped board whose custom data carries that record's UUID. It then acts
 * through the table, the network handler, entity events or server commands and asserts the
 * outcome. Cleanup sits in finally blocks, delayed callbacks or test listeners, which remove mock
 * players, clear tables, discard items and consume tokens. Mock players get a Listener connection
 * that counts outbound packets instead of sending them.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Focused end-to-end checks for the table authority and world-lifecycle bugs. */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class TableRegressionTests {
    /**
     * Four mock players take the four chairs of a chess table, but only the first two stake and
     * play, so chairs three and four stay seated yet take no part in the match.
     */
    @GameTest(template = "empty")
    public static void inactiveSeatsCannotTakeAForfeitPot(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        List<ServerPlayer> players = new ArrayList<>();
        try {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), pos, "chess");
            // Each player gets a counting connection, stands just above the table and starts with
            // an empty inventory, so the later emerald counts come only from the pot.
            for (int i = 0; i < 4; i++) {
                ServerPlayer p = h.makeMockServerPlayerInLevel();
                players.add(p);
                p.connection = new Listener(p);
                p.setPos(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
                p.getInventory().clearContent();
                h.assertTrue(table.sit(p, Player.of(i)), "physical chair occupant refused");
            }

            // Seats ONE and TWO each stake 10 emeralds, which builds the 20-emerald pot that the
            // later checks expect.
            for (int i = 0; i < 2; i++)
                h.assertTrue(table.stake(players.get(i), new ItemStack(Items.EMERALD, 10)),
                        "participant stake refused");

            // Playing the first legal move puts the match in progress, so a forfeit or reset from
            // this point would be a real change of state.
            Move opening = table.state().legalMoves().getFirst();
            h.assertTrue(table.move(players.getFirst(), opening.from(), opening.to(), opening.promotion()),
                    "opening move refused");
            // The encoded state taken after the opening move is the baseline, and any packet from
            // an inactive chair must leave it exactly equal.
            String frozen = table.encoded();

            // Valid chairs 3 and 4 must be indistinguishable from spectators for every authority packet.
            for (int i = 2; i < 4; i++) {
                ServerPlayer p = players.get(i);
                // The forfeit goes through TTNetwork.handleActionForPlayer, the same path a client
                // packet takes, so the handler's own seat check is what decides the result.
                TTNetwork.handleActionForPlayer(TableActionPayload.forfeit(h.getLevel().dimension().location(), pos), p);
                h.assertTrue(!table.status().isOver() && table.encoded().equals(frozen),
                        "inactive chair forfeited the match");
                h.assertTrue(table.stake(Player.ONE).getCount() == 10 && table.stake(Player.TWO).getCount() == 10,
                        "inactive chair changed pot");
                h.assertTrue(table.controlledSeats(p.getUUID()).isEmpty(), "inactive chair received a participant view");
                // A newGame request from an inactive chair must also do nothing: the match stays
                // in play and its encoding stays at the frozen value.
                TTNetwork.handleActionForPlayer(TableActionPayload.newGame(h.getLevel().dimension().location(), pos, "chess"), p);
                h.assertTrue(table.inPlay() && table.encoded().equals(frozen), "inactive chair reset the match");
            }

            // players.get(1) holds seat TWO, so its resignation must end the match with
            // GameStatus.ONE_WINS.
            TTNetwork.handleActionForPlayer(TableActionPayload.forfeit(h.getLevel().dimension().location(), pos), players.get(1));
            h.assertTrue(table.status().equals(GameStatus.ONE_WINS), "valid participant could not resign");
            // Seat ONE's player should now hold the whole 20-emerald pot (10 staked by each side),
            // and chairs three and four should hold none.
            h.assertTrue(count(players.getFirst()) == 20 && count(players.get(2)) == 0 && count(players.get(3)) == 0,
                    "pot delivered to wrong holder");

            // An accepted rematch must also preserve the stake reservation boundary for spectators.
            h.assertTrue(table.newGame(players.getFirst(), "chess"), "rematch refused");
            // After the rematch each outsider tries to stake 3 emeralds; the stake must be refused
            // and the stack must still hold all 3, so nothing was taken from it.
            for (int i = 2; i < 4; i++) {
                ItemStack outsider = new ItemStack(Items.EMERALD, 3);
                h.assertTrue(!table.stake(players.get(i), outsider) && outsider.getCount() == 3,
                        "inactive chair staked into match");
            }
            h.succeed();
        } finally {
            // Runs whether or not an assertion failed, so mock players never stay in the server's
            // player list and the table block never outlives the test.
            for (ServerPlayer p : players) h.getLevel().getServer().getPlayerList().remove(p);
            TableFixtures.clear(h.getLevel(), pos);
        }
    }

    /**
     * Checks that a seat heartbeat marks the chunk for saving and writes the last-seen tick, but
     * changes neither the sync key nor the packet count.
     */
    @GameTest(template = "empty")
    public static void seatHeartbeatMarksOnlyPersistenceDirty(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.connection = new Listener(player);
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), pos, "chess");
            table.sit(player, Player.ONE);
            LevelChunk chunk = h.getLevel().getChunkAt(pos);
            // The chunk is marked saved after seating, so an unsaved flag seen later can only come
            // from the heartbeat.
            chunk.setUnsaved(false);
            String before = table.syncKey();
            // Packet count from the counting Listener taken before the heartbeat, used to show
            // later that nothing new was sent.
            int packets = ((Listener) player.connection).sent;
            long heartbeat = h.getLevel().getGameTime() + 1000L;

            // With the seated player still online, expireSeats at a later tick should only record
            // the player as seen and return false, meaning no change that players would see.
            h.assertTrue(!table.expireSeats(heartbeat), "heartbeat reported a public change");
            h.assertTrue(chunk.isUnsaved(), "online heartbeat was not marked for saving");
            // The serialized tag must hold the heartbeat tick under LastSeen1 for seat ONE, so the
            // value would survive a reload.
            h.assertTrue(table.saveWithoutMetadata(h.getLevel().registryAccess()).getLong("LastSeen1") == heartbeat,
                    "heartbeat not serialized");
            h.assertTrue(before.equals(table.syncKey()) && packets == ((Listener) player.connection).sent,
                    "heartbeat broadcast a public update");
            h.succeed();
        } finally {
            h.getLevel().getServer().getPlayerList().remove(player);
            TableFixtures.clear(h.getLevel(), pos);
        }
    }

    /**
     * A board hit with 100 damage must release its stored game, because the item that referenced
     * it is gone.
     */
    @GameTest(template = "empty")
    public static void destroyedSavedBoardReleasesItsRecord(GameTestHelper h) {
        var saves = BoardGameSaves.get(h.getLevel());
        var token = save(saves);
        ItemEntity item = drop(h, token);
        try {
            item.hurt(h.getLevel().damageSources().generic(), 100F);
            h.assertTrue(item.isRemoved(), "fixture board was not destroyed");
            h.assertTrue(saves.peek(token) == null, "destroyed board retained its saved game");
            h.succeed();
        } finally {
            // Discarding and consuming again in finally keeps the record store clean even when an
            // assertion fails before the board is destroyed.
            item.discard();
            saves.consume(token);
        }
    }

    /**
     * A board that despawns through its normal lifespan must release its record just as a
     * destroyed one does.
     */
    @GameTest(template = "empty", timeoutTicks = 30)
    public static void expiredSavedBoardReleasesItsRecord(GameTestHelper h) {
        var saves = BoardGameSaves.get(h.getLevel());
        var token = save(saves);
        ItemEntity item = drop(h, token);
        // A lifespan of 1 makes the item expire almost at once, and the 100-tick pickup delay
        // stops any nearby player from taking it first.
        item.lifespan = 1;
        item.setPickUpDelay(100);
        // Five ticks is well past the one-tick lifespan and inside the 30-tick timeout, so the
        // item should be gone when the callback checks it.
        h.runAfterDelay(5L, () -> {
            try {
                h.assertTrue(item.isRemoved(), "fixture board did not expire");
                h.assertTrue(saves.peek(token) == null, "expired board retained its saved game");
                h.succeed();
            } finally {
                item.discard();
                saves.consume(token);
            }
        });
    }

    /**
     * Runs two boards at once: one whose expiry an event listener postpones, and one a player
     * picks up. Both records must survive.
     */
    @GameTest(template = "empty", timeoutTicks = 30)
    public static void extendedLifetimeAndPickupKeepSavedBoards(GameTestHelper h) {
        var saves = BoardGameSaves.get(h.getLevel());
        var extended = save(saves);
        var picked = save(saves);
        ItemEntity waiting = drop(h, extended);
        ItemEntity pickup = drop(h, picked);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.connection = new Listener(player);

        // Only the waiting board gets 100 extra ticks of life, so the other board and unrelated
        // items expire as they normally would.
        Consumer<ItemExpireEvent> extension = event -> {
            if (event.getEntity() == waiting) event.addExtraLife(100);
        };
        NeoForge.EVENT_BUS.addListener(extension);
        waiting.lifespan = 1;
        waiting.setPickUpDelay(100);
        // Calling playerTouch directly moves the board into the player's inventory without waiting
        // for collision.
        pickup.playerTouch(player);

        h.runAfterDelay(5L, () -> {
            try {
                h.assertTrue(!waiting.isRemoved() && saves.peek(extended) != null, "extended expiry deleted a live saved game");
                h.assertTrue(pickup.isRemoved() && saves.peek(picked) != null, "pickup deleted the saved game");
                h.assertTrue(player.getInventory().contains(stack -> stack.is(TTBoardItems.byGame("chess"))),
                        "board did not reach inventory");
                h.succeed();
            } finally {
                // The listener is unregistered in finally, because it stays on the global event
                // bus after the test otherwise.
                NeoForge.EVENT_BUS.unregister(extension);
                waiting.discard();
                pickup.discard();
                saves.consume(extended);
                saves.consume(picked);
                h.getLevel().getServer().getPlayerList().remove(player);
            }
        });
    }

    /**
     * Checks that unloading a board with its chunk keeps the record, and that operator commands
     * can inspect it and remove it only on explicit confirmation.
     */
    @GameTest(template = "empty")
    public static void unloadedBoardAndOperatorMaintenanceAreExplicit(GameTestHelper h) {
        var saves = BoardGameSaves.get(h.getLevel());
        var token = save(saves);
        ItemEntity item = drop(h, token);
        try {
            // UNLOADED_TO_CHUNK means the entity will come back with the chunk, so its record must
            // still be there.
            item.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            h.assertTrue(saves.peek(token) != null, "unloading reclaimed a stored board");

            CommandSourceStack source = h.getLevel().getServer().createCommandSourceStack();
            CommandDispatcher<CommandSourceStack> dispatcher = h.getLevel().getServer().getCommands().getDispatcher();
            // The server's own command source has operator rights, and the inspect command reports
            // success by returning 1.
            h.assertTrue(dispatcher.execute("obvora board_saves inspect " + token, source) == 1, "operator inspection failed");

            // Without the trailing confirm literal the remove command has no executable node.
            ParseResults<CommandSourceStack> parsed = dispatcher.parse("obvora board_saves remove " + token, source);
            // A null command on the parsed context means the parse stopped at a node that cannot
            // run, so a remove without confirm never executes.
            h.assertTrue(parsed.getContext().getCommand() == null, "remove did not require explicit confirm");
            boolean denied = false;
            try {
                // An unprivileged source must be rejected without touching the record.
                dispatcher.execute("obvora board_saves remove " + token + " confirm", source.withPermission(0));
            } catch (CommandSyntaxException expected) {
                denied = true;
            }
            // The permission-0 source must raise CommandSyntaxException, because the remove node's
            // permission requirement hides it from that source.
            h.assertTrue(denied, "unprivileged removal succeeded");
            h.assertTrue(saves.peek(token) != null, "unprivileged command lost record");
            h.assertTrue(dispatcher.execute("obvora board_saves remove " + token + " confirm", source) == 1
                    && saves.peek(token) == null, "explicit removal failed");
            h.succeed();
        } catch (CommandSyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            item.discard();
            saves.consume(token);
        }
    }

    /**
     * Checks that a heartbeat written before a real chunk unload still protects the seat after
     * reload, and that the seat expires once its full timeout has passed.
     */
    @GameTest(template = "empty", timeoutTicks = 180)
    public static void heartbeatSurvivesActualCleanChunkUnload(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.connection = new Listener(player);
        BlockPos origin = h.absolutePos(new BlockPos(1, 1, 1));
        // Shifting by 4 turns a block coordinate into a chunk coordinate, and adding 48 chunks
        // moves the fixture far from the test structure. For example, origin x 10 gives chunk 0,
        // so cx is 48 and pos x is (48<<4)+1 = 769.
        int cx = (origin.getX() >> 4) + 48;
        int cz = (origin.getZ() >> 4) + 48;
        BlockPos pos = new BlockPos((cx << 4) + 1, origin.getY(), (cz << 4) + 1);
        // Remembers whether the chunk was already forced, so cleanup can restore that state
        // instead of always clearing it.
        boolean forced = level.getForcedChunks().contains(ChunkPos.asLong(cx, cz));
        level.setChunkForced(cx, cz, true);
        BlockState originalState = level.getBlockState(pos);
        // A one-element array gives the lambda a mutable flag, and the flag lets cleanup run only
        // once even though the listener, the callback and the catch block can each call it.
        boolean[] cleaned = {false};
        Runnable cleanup = () -> {
            if (cleaned[0]) return;
            cleaned[0] = true;
            level.getServer().getPlayerList().remove(player);
            TableFixtures.clear(level, pos);
            level.setBlock(pos, originalState, Block.UPDATE_ALL);
            level.setChunkForced(cx, cz, forced);
        };
        // Runs cleanup when the test passes or fails, which includes timeouts where the delayed
        // callback never runs.
        h.testInfo.addListener(new GameTestListener() {
            @Override public void testStructureLoaded(GameTestInfo info) {}

            @Override public void testPassed(GameTestInfo info, GameTestRunner runner) { cleanup.run(); }

            @Override public void testFailed(GameTestInfo info, GameTestRunner runner) { cleanup.run(); }

            @Override public void testAddedForRerun(GameTestInfo original, GameTestInfo rerun, GameTestRunner runner) {}
        });
        try {
            GameTableBlockEntity table = TableFixtures.fitted(level, pos, "chess");
            table.sit(player, Player.ONE);
            // Persist the ordinary occupied state first. The subsequent chunk save is therefore caused by the
            // authority-owned heartbeat, not basic seat creation.
            level.getChunkSource().save(true);
            level.getChunkAt(pos).setUnsaved(false);

            // The heartbeat tick is more than SEAT_TIMEOUT_TICKS ahead of the current time, so
            // only a persisted last-seen value can keep the seat alive at the later checks.
            long heartbeat = level.getGameTime() + GameTableBlockEntity.SEAT_TIMEOUT_TICKS + 1000L;
            // The player is still online here, so this call records the heartbeat rather than
            // expiring anything.
            table.expireSeats(heartbeat);
            level.getChunkSource().save(true);
            // Removing the player and unforcing the chunk leaves nothing holding it loaded, which
            // lets the server unload it.
            level.getServer().getPlayerList().remove(player);
            level.setChunkForced(cx, cz, false);
            // Gives the server 80 ticks to unload the chunk, inside the 180-tick timeout.
            h.runAfterDelay(80L, () -> {
                try {
                    // getChunkNow only returns chunks already loaded, so null proves the table
                    // really left memory.
                    h.assertTrue(level.getChunkSource().getChunkNow(cx, cz) == null, "fixture chunk did not actually unload");
                    // Asking for ChunkStatus.FULL with load set to true reads the chunk back from
                    // storage, so the block entity is rebuilt from its saved tag.
                    ChunkAccess reloaded = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, true);
                    GameTableBlockEntity restored = (GameTableBlockEntity) reloaded.getBlockEntity(pos);
                    h.assertTrue(restored != null, "table missing after reload");
                    // 100 ticks after the heartbeat is inside the grace period, so the seat must
                    // still belong to the disconnected player.
                    h.assertTrue(!restored.expireSeats(heartbeat + 100L) && restored.isSeated(player.getUUID()),
                            "recently disconnected seat expired after reload");
                    // One tick past heartbeat plus SEAT_TIMEOUT_TICKS, the seat must finally
                    // expire and expireSeats must report the change.
                    h.assertTrue(restored.expireSeats(heartbeat + GameTableBlockEntity.SEAT_TIMEOUT_TICKS + 1L), "seat never expired after its real grace");
                    h.succeed();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error e) {
            cleanup.run();
            throw e;
        }
    }

    /**
     * The pickup listener runs at HIGHEST priority, before other expiry listeners.
     */
    @GameTest(template = "empty", timeoutTicks = 30)
    public static void earlyExpiryPickupKeepsTheSave(GameTestHelper h) {
        pickupAtExpiry(h, EventPriority.HIGHEST);
    }

    /**
     * The pickup listener runs at LOWEST priority, after other expiry listeners.
     */
    @GameTest(template = "empty", timeoutTicks = 30)
    public static void lateExpiryPickupKeepsTheSave(GameTestHelper h) {
        pickupAtExpiry(h, EventPriority.LOWEST);
    }

    /**
     * Picks the board up from inside its own ItemExpireEvent, so the item is removed at expiry
     * while the board actually moved into an inventory; the save must survive that.
     */
    private static void pickupAtExpiry(GameTestHelper h, EventPriority priority) {
        var saves = BoardGameSaves.get(h.getLevel());
        var token = save(saves);
        ItemEntity item = drop(h, token);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.connection = new Listener(player);
        player.getInventory().clearContent();

        // Only the fixture board is picked up, so expiry events for other items pass through
        // unchanged.
        Consumer<ItemExpireEvent> pickup = event -> {
            if (event.getEntity() == item) item.playerTouch(player);
        };
        NeoForge.EVENT_BUS.addListener(priority, pickup);
        item.lifespan = 1;
        h.runAfterDelay(5L, () -> {
            try {
                h.assertTrue(item.isRemoved() && player.getInventory().contains(stack -> stack.is(TTBoardItems.byGame("chess"))),
                        "expiry pickup fixture failed");
                h.assertTrue(saves.peek(token) != null, "expiry pickup deleted the inventory board's save");
                h.succeed();
            } finally {
                NeoForge.EVENT_BUS.unregister(pickup);
                item.discard();
                saves.consume(token);
                h.getLevel().getServer().getPlayerList().remove(player);
            }
        });
    }

    /**
     * Checks that a board lost in the void releases its record.
     */
    @GameTest(template = "empty")
    public static void voidLossReleasesSavedBoard(GameTestHelper h) {
        var saves = BoardGameSaves.get(h.getLevel());
        var token = save(saves);
        ItemEntity item = drop(h, token);
        try {
            // Placing the item 100 blocks below the minimum build height means the next tick
            // removes it as out of the world.
            item.setPos(item.getX(), h.getLevel().getMinBuildHeight() - 100, item.getZ());
            item.tick();
            h.assertTrue(item.isRemoved(), "fixture board survived the void");
            h.assertTrue(saves.peek(token) == null, "void destruction retained saved game");
            h.succeed();
        } finally {
            item.discard();
            saves.consume(token);
        }
    }

    /**
     * Checks that copies of a board share one record, so destroying any holder releases it for
     * all, while other records are kept and the store still matches after a save and reload.
     */
    @GameTest(template = "empty")
    public static void copiedReferencesShareOneLifetimeButOtherSavesSurvive(GameTestHelper h) {
        var saves = BoardGameSaves.get(h.getLevel());
        var token = save(saves);
        var other = save(saves);
        ItemEntity item = drop(h, token);
        // The copy is taken before destruction, so it carries the same BoardSave UUID as the
        // destroyed item.
        ItemStack copy = item.getItem().copy();
        try {
            item.hurt(h.getLevel().damageSources().generic(), 100F);
            UUID copied = copy.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("BoardSave");
            h.assertTrue(copied.equals(token) && saves.peek(copied) == null, "copied reference retained a consumed logical board");
            h.assertTrue(saves.peek(other) != null, "destruction deleted a different stored board");

            // Round-trips the store through a CompoundTag, so the released and kept records must
            // look the same after loading.
            CompoundTag state = saves.save(new CompoundTag(), h.getLevel().registryAccess());
            BoardGameSaves restored = BoardGameSaves.load(state, h.getLevel().registryAccess());
            h.assertTrue(restored.peek(other) != null && restored.peek(token) == null, "cleanup/storage did not survive save reload");
            h.succeed();
        } finally {
            item.discard();
            saves.consume(token);
            saves.consume(other);
        }
    }

    /**
     * Stores a version-1 chess record holding the game's encoded initial state, and returns the
     * UUID the store assigns to it.
     */
    private static UUID save(BoardGameSaves saves) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 1);
        tag.putString("Game", "chess");
        tag.putString("State", Games.require("chess").initial().encode());
        return saves.put(tag);
    }

    /**
     * Spawns a chess board item whose custom data names the given record, at relative position (2,
     * 2, 2).
     */
    private static ItemEntity drop(GameTestHelper h, UUID token) {
        ItemStack stack = new ItemStack(TTBoardItems.byGame("chess"));
        CompoundTag tag = new CompoundTag();
        tag.putUUID("BoardSave", token);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        ItemEntity item = new ItemEntity(h.getLevel(), pos.getX() + .5, pos.getY(), pos.getZ() + .5, stack);
        // Turning off gravity keeps the item at the spot where it was spawned, so only the effects
        // each test applies act on it.
        item.setNoGravity(true);
        h.getLevel().addFreshEntity(item);
        return item;
    }

    /**
     * Adds up emeralds across every inventory slot, so split stacks are counted too.
     */
    private static int count(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.EMERALD)) total += stack.getCount();
        }
        return total;
    }

    /**
     * A packet listener that counts outbound packets instead of sending them, so tests can tell
     * whether a table action sent any update.
     */
    private static final class Listener extends ServerGamePacketListenerImpl {
        int sent;
        Listener(ServerPlayer player) {
            // Reuses the connection the mock player already has and builds a fresh cookie from the
            // player's profile.
            super(player.server, player.connection.getConnection(), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }
        /**
         * Both send overloads only increment the counter, so nothing reaches a real network.
         */
        @Override public void send(Packet<?> packet) { sent++; }
        @Override public void send(Packet<?> packet, PacketSendListener listener) { sent++; }
    }
}
