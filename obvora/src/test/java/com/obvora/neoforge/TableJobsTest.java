/*
 * Drives the table through the client's own inputs, on a StandInHost started once for the class,
 * with a fresh stone-floored world joined before every test. The static helpers wrap HostSupport
 * calls that hold a stack, use a block, send an action or build a fitted chess table. State is
 * checked in both the server level and the client level. pieceAt reads a square out of the FEN
 * text a table encodes, and clickSquare turns a square into screen pixels from the layout the
 * screen reports. Most steps end with ticks, so the server handles what was sent and the client
 * receives the result.
 */
package com.obvora.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.HostSupport;
import com.obvora.core.chess.ChessState;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.client.GameTableScreen;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The table jobs as a player does them through the client: placing tables and chairs with the
 * items, fitting and taking out boards, opening the table, sitting and standing, clicking moves on
 * the table screen, and breaking a table.
 */
class TableJobsTest {

    /** The small table; its chairs stand north (seat one, white) and south (seat two, black). */
    static final BlockPos SMALL = new BlockPos(0, 64, 3);
    /**
     * north() and south() step one block along z, so the chairs stand at (0, 64, 2) and (0, 64,
     * 4).
     */
    static final BlockPos CHAIR_ONE = SMALL.north();
    static final BlockPos CHAIR_TWO = SMALL.south();

    /**
     * Shared by every test in the class; it is set once in start() before any test runs.
     */
    static StandInHost host;

    @BeforeAll
    static void start() {
        host = StandInHost.start();
    }

    /** A fresh level with a stone floor, the client joined at (0.5, 64, 0.5) looking south. */
    @BeforeEach
    void join() {
        freshWorld();
    }

    /**
     * A new stone world and join for each test keep the tables, chairs and drops of one test out
     * of the next; the tick after the join lets it complete.
     */
    static void freshWorld() {
        HostSupport.joinOnStone(host.game(), 10);
        host.tick();
    }

    // ── acting as the client's player ───────────────────────────────────────

    static ServerPlayer me() {
        // The server-side player for the client in this process.
        return host.clientPlayer();
    }

    static Minecraft mc() {
        return host.minecraft();
    }

    /**
     * Sets the shift state on both the server player and the client player, because each is a
     * separate object and each side checks its own.
     */
    static void sneak(boolean down) {
        me().setShiftKeyDown(down);
        mc().player.setShiftKeyDown(down);
    }

    /** Puts the stack in the player's selected slot (the client's copy follows at the next tick). */
    static void hold(ItemStack stack) {
        HostSupport.hold(host.game(), me(), stack);
    }

    static ItemStack held() {
        // Reads the server player's hand, not the client's copy.
        return me().getMainHandItem();
    }

    /** A right click on the top face of the block at pos, carried by the client's game mode. */
    static void useOn(BlockPos pos) {
        HostSupport.useOn(host.game(), pos);
    }

    /** Places the held block item on the floor cell below pos. */
    static void placeAt(BlockPos pos) {
        // Clicking the top face of the block below pos puts the new block at pos itself.
        useOn(pos.below());
    }

    /** A table action from the player's client: the client's own through its channel, another's as its bytes. */
    static void send(ServerPlayer player, TableActionPayload action) {
        HostSupport.send(host.game(), player, action);
    }

    static GameTableBlockEntity table(BlockPos pos) {
        // Reads the server's level; a different block entity at pos makes the cast throw.
        return (GameTableBlockEntity) host.level().getBlockEntity(pos);
    }

    static GameTableBlockEntity clientTable(BlockPos pos) {
        // The client's copy of the same table, to check what reached the client.
        return (GameTableBlockEntity) mc().level.getBlockEntity(pos);
    }

    /** A small table with a chess board, both placed and fitted by the player, and its two chairs. */
    static GameTableBlockEntity chessTable() {
        // The table at SMALL has its chairs at CHAIR_ONE and CHAIR_TWO, which the seat tests use.
        return HostSupport.chessTable(host.game(), SMALL);
    }

    static int square(String name) {
        // Converts a square name to ChessState's square number for building move payloads.
        return ChessState.parseSquare(name);
    }

    /** The piece letter the client's table shows on a square (FEN board part), or '.' for empty. */
    static char pieceAt(GameTableBlockEntity table, String square) {
        // The board is the first space-separated field of the encoded text.
        String board = table.encoded().split(" ")[0];
        // For e4, file is 4 and rank is 3.
        int file = square.charAt(0) - 'a';
        int rank = square.charAt(1) - '1';
        // FEN lists rank 8 first, so rank 4 (index 3) is row 7 - 3 = 4.
        String row = board.split("/")[7 - rank];
        // A digit skips that many empty squares, and once the skip goes past the wanted file that
        // square is empty. A letter fills one column and is returned when it sits at the wanted
        // file. For row 4P3 and e4: '4' moves column to 4, which is not past file 4, so 'P' at
        // column 4 is returned.
        int column = 0;
        for (char c : row.toCharArray()) {
            if (Character.isDigit(c)) {
                column += c - '0';
                if (column > file) return '.';
            } else {
                if (column == file) return c;
                column++;
            }
        }
        return '.';
    }

    /** A left click on a chess square of the open table screen, at the pixel the board is drawn. */
    static boolean clickSquare(GameTableScreen screen, String square) {
        // captureLayout gives the layout as text. The pattern reads the viewport's size and the
        // board's x, y and two more numbers, of which only the first is used as the board's side.
        Matcher layout = Pattern.compile("viewport=(\\d+)x(\\d+) board=(-?\\d+),(-?\\d+),(\\d+),(\\d+)")
                .matcher(screen.captureLayout());
        assertTrue(layout.find(), screen.captureLayout());
        // Layout numbers are in viewport units; scale turns them into screen units. For example, a
        // screen 480 wide over a viewport 960 wide gives 0.5.
        double scale = screen.width / Double.parseDouble(layout.group(1));
        double boardX = Integer.parseInt(layout.group(3));
        double boardY = Integer.parseInt(layout.group(4));
        // One of the 8 cells along the board's side.
        double cell = Integer.parseInt(layout.group(5)) / 8.0;
        int file = square.charAt(0) - 'a';
        int row = 7 - (square.charAt(1) - '1'); // white's view: rank 8 on top
        // Clicks land on the centre of a cell. For e2 (file 4, row 6), with the board at (10, 20)
        // and a cell of 16: x = (10 + 4.5 × 16) × scale = 82 × scale, y = (20 + 6.5 × 16) × scale
        // = 124 × scale.
        double x = (boardX + (file + 0.5) * cell) * scale;
        double y = (boardY + (row + 0.5) * cell) * scale;
        // MouseButtonInfo(0, 0) is button 0, the left one, with no modifiers. The result tells
        // whether the screen took the click.
        return screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    static List<ItemEntity> itemsAround(BlockPos pos) {
        // Drops are searched in the block's box grown by 2 in every direction.
        return host.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
    }

    // ── the jobs ────────────────────────────────────────────────────────────

    @Test
    void placesSmallAndLargeTablesAndAChair() {
        // The placed table must show on the client as well, belong to the placer and use up the
        // single item.
        hold(new ItemStack(TTItems.SMALL_GAME_TABLE.get()));
        placeAt(SMALL);
        assertSame(TTBlocks.SMALL_GAME_TABLE.get(), host.level().getBlockState(SMALL).getBlock());
        assertSame(TTBlocks.SMALL_GAME_TABLE.get(), mc().level.getBlockState(SMALL).getBlock(), "the client sees it");
        assertTrue(table(SMALL).isOwner(me().getUUID()), "the placer owns the table");
        assertTrue(held().isEmpty(), "the item was used up");

        // The large table fills the 3x3 around its centre, and LargeGameTableBlock.center must map
        // each of the nine parts back to that centre.
        BlockPos large = new BlockPos(5, 64, 3);
        hold(new ItemStack(TTItems.LARGE_GAME_TABLE.get()));
        placeAt(large);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                var part = host.level().getBlockState(large.offset(dx, 0, dz));
                assertSame(TTBlocks.LARGE_GAME_TABLE.get(), part.getBlock(), "part " + dx + "," + dz);
                assertEquals(large, LargeGameTableBlock.center(large.offset(dx, 0, dz), part));
            }
        }
        assertTrue(table(large).isLarge() && table(large).isOwner(me().getUUID()));

        // Blocked: one cell of the 3x3 holds stone, so nothing of the table is placed.
        BlockPos blocked = new BlockPos(0, 64, -5);
        // The stone goes at (1, 64, -4), the +1,+1 corner of the 3x3 around the blocked centre.
        host.level().setBlock(blocked.offset(1, 0, 1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        hold(new ItemStack(TTItems.LARGE_GAME_TABLE.get()));
        placeAt(blocked);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                assertFalse(host.level().getBlockState(blocked.offset(dx, 0, dz)).getBlock() instanceof LargeGameTableBlock);
            }
        }
        assertEquals(1, held().getCount(), "the refused table stays in hand");

        // A chair placed north of the small table must link to it as seat one.
        hold(new ItemStack(TTItems.GAME_CHAIR.get()));
        placeAt(CHAIR_ONE);
        var chair = host.level().getBlockState(CHAIR_ONE);
        assertSame(TTBlocks.GAME_CHAIR.get(), chair.getBlock());
        var link = GameChairBlock.linkedTable(host.level(), CHAIR_ONE, chair).orElseThrow();
        assertSame(table(SMALL), link.table(), "the chair turned to the table beside it");
        assertEquals(Player.ONE, link.seat());
    }

    @Test
    void boardIsFittedTakenOutAsASaveAndFittedBackWithItsGame() {
        // chessTable leaves the hand empty and puts the chess rules on the table.
        GameTableBlockEntity table = chessTable();
        assertEquals("chess", table.rules().id());
        assertTrue(held().isEmpty(), "the board left the hand");
        assertEquals("chess", clientTable(SMALL).rules().id(), "the client's table has the board");

        // An operator sets a position; the game on the table now differs from a fresh deal.
        String after = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
        // The position command takes the table's coordinates and a full FEN. The resulting
        // encoding is kept in played so it can be compared after the board goes out and back.
        host.runConsoleCommand("obvora position 0 64 3 " + after);
        String played = table.encoded();
        assertEquals('P', pieceAt(table, "e4"));

        // Sneaking with an empty hand while using the table takes the board out. Sneak is released
        // straight away, and the later use, made without sneaking and holding the saved board,
        // fits it back.
        sneak(true);
        hold(ItemStack.EMPTY);
        useOn(SMALL);
        sneak(false);
        assertFalse(table.isPlayable(), "the board is out");
        ItemStack saved = held();
        assertSame(TTBoardItems.byGame("chess"), saved.getItem(), "the board came back to the hand");
        // The saved game travels as a BoardSave entry in the stack's custom data.
        assertTrue(saved.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("BoardSave"),
                "the board carries its saved game");

        // After waiting 21 ticks, the same board in hand is used on the table to fit it back.
        host.tick(21);
        useOn(SMALL);
        assertTrue(table.isPlayable(), "the saved board was fitted back");
        assertEquals(played, table.encoded(), "the saved game came back with it");
        assertEquals(1, table.moveCount(), "its move count too");
        assertTrue(held().isEmpty());
        host.tick();
        // One tick carries the restored game to the client, where e4 must hold the white pawn
        // again.
        assertEquals('P', pieceAt(clientTable(SMALL), "e4"), "the client sees the restored game");
    }

    @Test
    void usingATableOpensItsScreenOnTheClient() {
        // With an empty hand, using the table opens GameTableScreen on the client and counts the
        // player as a watcher.
        GameTableBlockEntity table = chessTable();
        hold(ItemStack.EMPTY);
        useOn(SMALL);
        GameTableScreen screen = assertInstanceOf(GameTableScreen.class, mc().screen);
        assertTrue(screen.captureLayout().contains("game=chess"), "the screen shows the table at " + SMALL);
        assertEquals(1, table.watching(), "the player watches the table");

        // Closing the screen is only seen on the server after ticks, so the watch count is checked
        // after two.
        screen.onClose();
        host.tick(2);
        assertNull(mc().screen);
        assertEquals(0, table.watching(), "closing the screen stops watching");
    }

    @Test
    void sitsOnAChairAndStandsUp() {
        // Using a chair with an empty hand mounts a ChairSeatEntity, takes seat one and opens the
        // table screen.
        GameTableBlockEntity table = chessTable();
        hold(ItemStack.EMPTY);
        useOn(CHAIR_ONE);
        assertInstanceOf(ChairSeatEntity.class, me().getVehicle(), "rides the chair's seat");
        assertEquals(me().getUUID(), table.seat(Player.ONE), "holds the table's seat");
        assertInstanceOf(GameTableScreen.class, mc().screen, "sitting opens the table");

        // Getting off the chair (sneak) leaves the table's seat.
        me().stopRiding();
        // One tick lets the dismount reach the table before the seat is checked.
        host.tick();
        assertNull(table.seat(Player.ONE));
        assertNull(me().getVehicle());

        // The screen's sit and stand buttons: the seat is taken on the chair, then left with it.
        send(me(), TableActionPayload.sit(Level.OVERWORLD.identifier(), SMALL, Player.TWO));
        host.tick(2);
        assertEquals(me().getUUID(), table.seat(Player.TWO));
        // The sit action moves the player onto chair two's seat entity, which stands at the
        // chair's block.
        assertEquals(CHAIR_TWO, me().getVehicle().blockPosition(), "seated on seat two's chair");
        send(me(), TableActionPayload.stand(Level.OVERWORLD.identifier(), SMALL));
        host.tick(2);
        assertFalse(table.isSeated(me().getUUID()));
        assertNull(me().getVehicle());
        // Two more ticks, then no seat entity may remain within one block of chair two.
        host.tick(2);
        assertTrue(host.level().getEntitiesOfClass(ChairSeatEntity.class, new AABB(CHAIR_TWO).inflate(1)).isEmpty(),
                "the empty seat went away");

        // Logging out while seated: the logout event finds the player on the seat, and the mod stands them up.
        useOn(CHAIR_ONE);
        // Two listeners, one at HIGHEST and one at LOWEST priority, record the vehicle as the
        // logout event passes. The expected list [seat, null] shows the player is still riding
        // when the event starts and has been dismounted by its end.
        List<Entity> vehicles = new ArrayList<>();
        Consumer<PlayerEvent.PlayerLoggedOutEvent> before = event -> vehicles.add(event.getEntity().getVehicle());
        Consumer<PlayerEvent.PlayerLoggedOutEvent> after = event -> vehicles.add(event.getEntity().getVehicle());
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, before);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, after);
        // The player and the seat are kept before leaving so the expected list can name the seat.
        ServerPlayer leaving = me();
        Entity seat = leaving.getVehicle();
        host.game().leaveClient(Component.literal("bye"));
        // The event bus is global, so both listeners are removed to keep them out of later tests.
        NeoForge.EVENT_BUS.unregister(before);
        NeoForge.EVENT_BUS.unregister(after);
        assertEquals(Arrays.asList(seat, null), vehicles, "ChairPlayerEvents dismounted the seated player");
    }

    @Test
    void movesAreClickedOnTheScreenAndComeBackFromTheServer() {
        // White is this client on chair one, and black is an added player seated by sending a sit
        // action.
        GameTableBlockEntity table = chessTable();
        hold(ItemStack.EMPTY);
        useOn(CHAIR_ONE); // white
        ServerPlayer black = host.addPlayer("Black");
        send(black, TableActionPayload.sit(Level.OVERWORLD.identifier(), SMALL, Player.TWO));
        host.tick(2);
        assertEquals(black.getUUID(), table.seat(Player.TWO));
        GameTableScreen screen = assertInstanceOf(GameTableScreen.class, mc().screen);

        // Each move takes two clicks: the first picks up the piece and the second puts it down.
        // Both clicks only send to the server, so the server's board still has the pawn on e2
        // until ticks pass.
        assertTrue(clickSquare(screen, "e2"), "the pawn is picked up");
        assertTrue(clickSquare(screen, "e4"), "the pawn is put down");
        assertEquals('P', pieceAt(table, "e2"), "nothing moves before the server hears it");
        host.tick(2);
        assertEquals(1, table.moveCount(), "the server played the click");
        assertEquals('P', pieceAt(table, "e4"));
        assertEquals('.', pieceAt(table, "e2"));
        assertEquals('P', pieceAt(clientTable(SMALL), "e4"), "the new position reached the client");

        // Black answers from its own client; white's screen and table follow.
        send(black, TableActionPayload.move(Level.OVERWORLD.identifier(), SMALL,
                square("e7"), square("e5"), null));
        host.tick(2);
        assertEquals('p', pieceAt(clientTable(SMALL), "e5"));
        assertSame(screen, mc().screen, "the screen stays open");
        // White's second move, knight g1 to f3, is clicked on the same screen, which makes three
        // moves in all.
        assertTrue(clickSquare(screen, "g1"));
        assertTrue(clickSquare(screen, "f3"));
        host.tick(2);
        assertEquals('N', pieceAt(table, "f3"));
        assertEquals(3, clientTable(SMALL).moveCount());
    }

    @Test
    void breakingATableDropsItsBoardAndStakes() {
        // Both seats are filled, then white leaves the chair and sits again.
        GameTableBlockEntity table = chessTable();
        hold(ItemStack.EMPTY);
        useOn(CHAIR_ONE);
        ServerPlayer black = host.addPlayer("Black");
        send(black, TableActionPayload.sit(Level.OVERWORLD.identifier(), SMALL, Player.TWO));
        host.tick(2);
        me().stopRiding();
        host.tick();
        // hold replaces the slot's stack, so a fresh five is held before the table use and the
        // stake is exactly five.
        hold(new ItemStack(Items.EMERALD, 5));
        useOn(CHAIR_ONE); // back in seat one
        hold(new ItemStack(Items.EMERALD, 5));
        useOn(SMALL);
        assertEquals(5, table.stake(Player.ONE).getCount(), "the stake lies on the table");
        assertTrue(held().isEmpty());

        // The client starts breaking the table's top face; after two ticks the table block must be
        // air.
        mc().gameMode.startDestroyBlock(SMALL, Direction.UP);
        host.tick(2);
        assertTrue(host.level().getBlockState(SMALL).isAir(), "the table is gone");
        // The chess board among the drops must keep its BoardSave entry, and the emeralds across
        // all drops must add up to the five staked.
        List<ItemEntity> drops = itemsAround(SMALL);
        ItemStack board = drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(TTBoardItems.byGame("chess"))).findFirst().orElseThrow();
        assertTrue(board.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("BoardSave"),
                "the board keeps its game");
        assertEquals(5, drops.stream().map(ItemEntity::getItem).filter(stack -> stack.is(Items.EMERALD))
                .mapToInt(ItemStack::getCount).sum(), "the stake dropped");
    }
}
