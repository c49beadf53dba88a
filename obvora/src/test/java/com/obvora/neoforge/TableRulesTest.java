/*
 * Tests that table actions are refused where the rules forbid them: out of reach, on a seat
 * someone else holds, fitting or removing a board without being owner or operator, restoring a
 * saved board twice, and a large table that must break as a whole. The tests run on the shared
 * host that TableJobsTest starts once and resets before each test. Each test acts as a player
 * through the shared helpers, ticks the host so the server handles what was sent, and then checks
 * the table's block entity, the client's view, or the translation key of the last overlay message.
 */
package com.obvora.neoforge;

import static com.obvora.HostSupport.op;
import static com.obvora.neoforge.TableJobsTest.CHAIR_ONE;
import static com.obvora.neoforge.TableJobsTest.CHAIR_TWO;
import static com.obvora.neoforge.TableJobsTest.SMALL;
import static com.obvora.neoforge.TableJobsTest.chessTable;
import static com.obvora.neoforge.TableJobsTest.clickSquare;
import static com.obvora.neoforge.TableJobsTest.clientTable;
import static com.obvora.neoforge.TableJobsTest.held;
import static com.obvora.neoforge.TableJobsTest.hold;
import static com.obvora.neoforge.TableJobsTest.host;
import static com.obvora.neoforge.TableJobsTest.itemsAround;
import static com.obvora.neoforge.TableJobsTest.mc;
import static com.obvora.neoforge.TableJobsTest.me;
import static com.obvora.neoforge.TableJobsTest.pieceAt;
import static com.obvora.neoforge.TableJobsTest.placeAt;
import static com.obvora.neoforge.TableJobsTest.send;
import static com.obvora.neoforge.TableJobsTest.sneak;
import static com.obvora.neoforge.TableJobsTest.table;
import static com.obvora.neoforge.TableJobsTest.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.client.GameTableScreen;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the table jobs rest on, where they refuse: reach, held seats, who may fit a board, saves, large tables. */
class TableRulesTest {

    /**
     * Dimension id put into each TableActionPayload sent here, so the server looks for the table
     * in the overworld.
     */
    private static final Identifier OVERWORLD = Level.OVERWORLD.identifier();

    @BeforeAll
    static void start() {
        // Reuses TableJobsTest's one-time setup, so both classes work on the same host and the
        // same statically imported helpers.
        TableJobsTest.start();
    }

    @BeforeEach
    void join() {
        // Runs before every test, while start runs only once for the class.
        TableJobsTest.freshWorld();
    }

    private static String overlayKey(ServerPlayer player) {
        // The last message shown above the hotbar; the tests read refusals from it by key rather
        // than by text, so the check does not depend on language.
        Component message = player.lastOverlayMessage();
        // Gives null when no message was shown; the cast assumes any message present is a
        // MutableComponent.
        return message == null ? null : ((MutableComponent) message).getTranslationKey();
    }

    @Test
    void actionsFromOutOfReachAreRefused() {
        GameTableBlockEntity table = chessTable();
        ServerPlayer black = host.addPlayer("Black");
        // Both seats are filled through the server console rather than through the chairs, so
        // Black's seat is set up before any payload is sent.
        host.runConsoleCommand("obvora seat 0 64 3 1 Player");
        host.runConsoleCommand("obvora seat 0 64 3 2 Black");
        hold(ItemStack.EMPTY);
        useOn(SMALL);
        // The screen is opened while in reach and kept, so its clicks can still be sent after the
        // player walks away.
        GameTableScreen screen = assertInstanceOf(GameTableScreen.class, mc().screen);

        // The player walks off with the screen open; the clicks still go out but the table is too far.
        me().teleportTo(0.5, 64, 20.5);
        // One tick so the server has the new position before the clicks arrive.
        host.tick();
        assertTrue(clickSquare(screen, "e2"));
        assertTrue(clickSquare(screen, "e4"));
        host.tick(2);
        assertEquals(0, table.moveCount(), "a move from out of reach was played");
        // The client board still shows the pawn on e2, so a refused move leaves no move shown on
        // the client.
        assertEquals('P', pieceAt(clientTable(SMALL), "e2"), "the client keeps the server's position");

        // Nor may a far player get up from the table, or start watching it.
        black.teleportTo(0.5, 64, -20.5);
        send(black, TableActionPayload.stand(OVERWORLD, SMALL));
        send(black, TableActionPayload.watch(OVERWORLD, SMALL, true));
        host.tick(2);
        // Black, seated by the console command, is still in seat two after the far stand.
        assertEquals(black.getUUID(), table.seat(Player.TWO), "a far stand went through");
        // The one watcher counted is the player who opened the screen while near; Black's far
        // watch request added none.
        assertEquals(1, table.watching(), "only the near viewer watches");

        // Back in reach, the same clicks play.
        me().teleportTo(0.5, 64, 0.5);
        host.tick();
        assertTrue(clickSquare(screen, "e2"));
        assertTrue(clickSquare(screen, "e4"));
        host.tick(2);
        assertEquals(1, table.moveCount());
    }

    @Test
    void aSeatIsHeldByOnePlayerAtATime() {
        GameTableBlockEntity table = chessTable();
        ServerPlayer black = host.addPlayer("Black");
        // Black takes seat two through the sit payload, not through a chair.
        send(black, TableActionPayload.sit(OVERWORLD, SMALL, Player.TWO));
        host.tick(2);
        assertEquals(black.getUUID(), table.seat(Player.TWO));

        // Using the taken chair, or its sit button, seats nobody else there.
        hold(ItemStack.EMPTY);
        useOn(CHAIR_TWO);
        // No vehicle means using the taken chair did not mount the player.
        assertNull(me().getVehicle(), "rode a chair someone holds");
        send(me(), TableActionPayload.sit(OVERWORLD, SMALL, Player.TWO));
        host.tick(2);
        assertEquals(black.getUUID(), table.seat(Player.TWO), "the seat changed hands");
        assertFalse(table.isSeated(me().getUUID()));

        // The free chair still takes the player, and then that seat is refused to Black.
        useOn(CHAIR_ONE);
        assertEquals(me().getUUID(), table.seat(Player.ONE));
        send(black, TableActionPayload.sit(OVERWORLD, SMALL, Player.ONE));
        host.tick(2);
        assertEquals(me().getUUID(), table.seat(Player.ONE));
        // Counts seat entities inside the chair's block box; one means the sit and the refused sit
        // by Black did not spawn a second seat.
        assertEquals(1, host.level().getEntitiesOfClass(ChairSeatEntity.class,
                new AABB(CHAIR_ONE)).size(), "one seat entity per chair");
    }

    @Test
    void onlyTheOwnerOrAnOperatorFitsAMatchingBoard() {
        // A table that no player placed (e.g. part of a structure) has no owner.
        host.level().setBlock(SMALL, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        hold(new ItemStack(TTBoardItems.byGame("chess")));
        useOn(SMALL);
        assertFalse(table(SMALL).isPlayable());
        // The refusal comes before any other board check, and the held item is not consumed.
        assertEquals("message.obvora.board.owner", overlayKey(me()));
        assertSame(TTBoardItems.byGame("chess"), held().getItem(), "the refused board stays in hand");

        // Now an operator, the player is still refused a large board, so the size check applies to
        // operators too.
        op(host.game(), me());
        hold(new ItemStack(largeBoard()));
        useOn(SMALL);
        assertFalse(table(SMALL).isPlayable());
        assertEquals("message.obvora.board.size", overlayKey(me()), "a large table's board on a small table");

        hold(new ItemStack(TTBoardItems.byGame("chess")));
        useOn(SMALL);
        assertTrue(table(SMALL).isPlayable(), "an operator fits the board");
        host.tick(21);
        hold(new ItemStack(TTBoardItems.byGame("checkers")));
        useOn(SMALL);
        assertEquals("message.obvora.board.occupied", overlayKey(me()));
        // The occupied table keeps its chess rules after the checkers board is refused.
        assertEquals("chess", table(SMALL).rules().id());

        // Taking the board out is the owner's or an operator's too.
        host.server().getPlayerList().deop(me().getGameProfile());
        sneak(true);
        hold(ItemStack.EMPTY);
        useOn(SMALL);
        sneak(false);
        assertTrue(table(SMALL).isPlayable(), "a stranger took the board");
        assertEquals("message.obvora.board.owner", overlayKey(me()));
    }

    @Test
    void aSavedBoardRestoresItsGameOnlyOnce() {
        chessTable();
        // Sneaking with an empty hand takes the board out into the hand, carrying the game's save.
        sneak(true);
        hold(ItemStack.EMPTY);
        useOn(SMALL);
        sneak(false);
        ItemStack saved = held().copy();
        ItemStack copy = saved.copy(); // a creative pick-copy of the saved board

        BlockPos other = new BlockPos(-4, 64, 3);
        // A second table placed by the player, so ownership is not what refuses it below.
        hold(new ItemStack(TTItems.SMALL_GAME_TABLE.get()));
        placeAt(other);
        host.tick(21);
        hold(saved);
        useOn(SMALL);
        assertTrue(table(SMALL).isPlayable());
        hold(copy);
        useOn(other);
        // The copy carries the same save already restored on the first table, so the second table
        // stays unplayable with the missing-board message.
        assertFalse(table(other).isPlayable(), "the same save was restored twice");
        assertEquals("message.obvora.board.missing", overlayKey(me()));
    }

    @Test
    void breakingAnyPartOfALargeTableTakesItAllDownWithItsBoard() {
        // Centre of the large table, whose parts cover the 3×3 square of offsets checked below.
        BlockPos center = new BlockPos(0, 64, 4);
        hold(new ItemStack(TTItems.LARGE_GAME_TABLE.get()));
        placeAt(center);
        String largeGame = largeBoard().gameId();
        hold(new ItemStack(largeBoard()));
        // The board is used on the east part, yet the table read at the centre takes it.
        useOn(center.east());
        assertTrue(table(center).isPlayable(), "a part takes the board for the table");
        assertEquals(largeGame, table(center).rules().id());

        BlockPos corner = center.offset(-1, 0, -1);
        // Breaking starts from the client's game mode at the north-west corner part, not at the
        // centre.
        mc().gameMode.startDestroyBlock(corner, Direction.UP);
        host.tick(2);
        // All nine positions are checked, so no part may be left standing.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                assertFalse(host.level().getBlockState(center.offset(dx, 0, dz)).getBlock() instanceof LargeGameTableBlock,
                        "part " + dx + "," + dz + " stayed");
            }
        }
        var drops = itemsAround(center).stream().map(ItemEntity::getItem).toList();
        // Exactly one table item drops for the nine parts.
        assertEquals(1, drops.stream().filter(stack -> stack.is(TTItems.LARGE_GAME_TABLE.get())).count(),
                "the table drops once");
        assertEquals(1, drops.stream().filter(stack -> stack.is(largeBoard())).count(), "its board drops");
        // The client level is checked too, so the removal reached the client.
        assertTrue(mc().level.getBlockState(center).isAir(), "the client sees it gone");
    }

    /** A board for the large table. */
    private static BoardInsertItem largeBoard() {
        // Takes the first registered board whose large() is true; orElseThrow fails every test
        // that uses it if the registry holds no large board.
        return TTBoardItems.all().stream().map(board -> (BoardInsertItem) board.get())
                .filter(BoardInsertItem::large).findFirst().orElseThrow();
    }
}
