/*
 * Starts the mod through the Fabric loader host, sharing one game for every test, and before each
 * test joins a client onto a fresh stone floor; me() is the client's player on the server and mc()
 * is the client. The tests check registration and the board model, the login hello, sitting at a
 * chess table and playing a move over the network, the obvora command, and how board item entities
 * release their table saves through the FabricBoardLifecycle hooks. savedBoard, saveId and expire
 * are shared steps that must run in the order the hooks expect.
 */
package com.obvora.fabric;

import static com.obvora.HostSupport.assertContentRegistered;
import static com.obvora.HostSupport.chessTable;
import static com.obvora.HostSupport.hold;
import static com.obvora.HostSupport.joinOnStone;
import static com.obvora.HostSupport.op;
import static com.obvora.HostSupport.sendFrame;
import static com.obvora.HostSupport.text;
import static com.obvora.HostSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.chess.ChessState;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.client.GameTableScreen;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.StandInFabricHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod started by the stand-in Fabric loader on the stand-in server and client. */
class FabricStartTest {
    /**
     * Three blocks south of where the client joins, so TABLE.north() is the block it faces.
     */
    static final BlockPos TABLE = new BlockPos(0, 64, 3);

    static StandInGame game;

    @BeforeAll
    static void start() {
        // Started once for the whole class; each test then joins a new client onto it.
        game = StandInFabricHost.start().game();
    }

    /** A fresh level with a stone floor; the client joins (through the hello) at (0.5, 64, 0.5) looking south. */
    @BeforeEach
    void join() {
        joinOnStone(game, 6);
        // One tick so the client's hello is answered before the test runs.
        game.tick();
    }

    static ServerPlayer me() {
        return game.clientPlayer();
    }

    static Minecraft mc() {
        return game.minecraft();
    }

    @Test
    void modLoadsWithItsBlocksItemsBoardsAndBoardModel() {
        assertEquals("Block & Board", FabricLoader.getInstance().getModContainer("obvora").orElseThrow().getMetadata().getName());
        assertContentRegistered();
        // FabricClient put the board's special model type through the (supplied) accessor mixin.
        assertNotNull(SpecialModelRenderers.ID_MAPPER.getValue(Platform.id("board")));
    }

    @Test
    void helloAcceptsTheFabricClientAndRefusesOneWithoutTheMod() {
        // Five ticks after joining, the connection must still be open once the hello has gone
        // through.
        game.tick(5);
        assertTrue(mc().getConnection().getConnection().isConnected(), "still connected after the hello");
        game.leaveClient(Component.literal("bye"));
        // A client without the mod gets no player, a reason is recorded and the server is left
        // with no players.
        assertNull(game.joinClientWithoutMods());
        assertNotNull(game.lastDisconnectReason());
        assertTrue(game.server().getPlayerList().getPlayers().isEmpty());
    }

    @Test
    void playerOpensATableAndPlaysAMove() {
        List<BlockEntity> loads = new ArrayList<>();
        // Counts the loads of the block entity at TABLE so the chunk unload and reload below can
        // be seen.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((blockEntity, level) -> {
            if (blockEntity.getBlockPos().equals(TABLE)) loads.add(blockEntity);
        });
        chessTable(game, TABLE);
        // The player walks off and the table's chunk unloads; back again, the table loads with it.
        me().setPos(4000.5, 64, 4000.5);
        // Far enough away and long enough past the unload delay for the table's chunk to unload.
        game.tick(ServerLevel.UNLOAD_DELAY + 2);
        me().setPos(0.5, 64, 0.5);
        GameTableBlockEntity table = (GameTableBlockEntity) game.level().getBlockEntity(TABLE);
        assertEquals(2, loads.size(), "the load event fired once when placed and once when loaded again");
        hold(game, me(), ItemStack.EMPTY);
        useOn(game, TABLE.north()); // sits as white; the table opens on the client
        assertInstanceOf(GameTableScreen.class, mc().screen);
        ServerPlayer black = game.addPlayer("Black");
        // The second player's sit and watch frames are sent straight to the server as its client
        // would send them.
        sendFrame(game, black, TableActionPayload.sit(Level.OVERWORLD.identifier(), TABLE, Player.TWO));
        sendFrame(game, black, TableActionPayload.watch(Level.OVERWORLD.identifier(), TABLE, true));
        game.tick(2);
        assertEquals(black.getUUID(), table.seat(Player.TWO));
        // Frames are unwrapped before checking that a TableViewPayload for this table reached the
        // watcher.
        assertTrue(game.received(black).stream().map(TTWire::unwrap).anyMatch(p -> p instanceof TableViewPayload view && view.pos().equals(TABLE)),
                "the watcher's client was sent the table's view");

        TTWire.sendToServer(TableActionPayload.move(Level.OVERWORLD.identifier(), TABLE,
                ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null));
        game.tick(2);
        assertEquals(1, table.moveCount(), "the server played the client's move");
        // The client's own copy of the block entity must show the move the server played.
        assertEquals(1, ((GameTableBlockEntity) mc().level.getBlockEntity(TABLE)).moveCount(), "the client sees it");
    }

    @Test
    void obvoraCommandAnswers() {
        op(game, me());
        // Shows the same spot, TABLE, before and after a table is placed there.
        String empty = text(game.runCommand(me(), "obvora show 0 64 3"));
        chessTable(game, TABLE);
        String shown = text(game.runCommand(me(), "obvora show 0 64 3"));
        assertFalse(shown.isEmpty());
        assertFalse(shown.equals(empty), "the answer tells the table from an empty spot: " + empty);
    }

    /** The player takes a fitted chess board out of its table: the board item carries its save's id. */
    static ItemStack savedBoard() {
        chessTable(game, TABLE);
        // Sneaking is set on both the server player and the client player, so an empty-handed use
        // takes the board out rather than playing.
        me().setShiftKeyDown(true);
        mc().player.setShiftKeyDown(true);
        hold(game, me(), ItemStack.EMPTY);
        useOn(game, TABLE);
        ItemStack saved = me().getMainHandItem();
        // A board item's save must exist while the board is held.
        assertNotNull(BoardGameSaves.get(game.level()).summary(saveId(saved)));
        return saved;
    }

    static UUID saveId(ItemStack board) {
        // Reads the save id from the item's custom data under BoardSave; an item without one fails
        // with NoSuchElementException.
        return board.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .read("BoardSave", UUIDUtil.CODEC).orElseThrow();
    }

    /**
     * The mixins' hooks as the game's transformer would call them: an expired board item's save
     * is released after the tick, a young one's is kept.
     */
    @Test
    void boardLifecycleReleasesTheSaveOfAnExpiredBoardOnly() {
        ItemStack saved = savedBoard();
        BoardGameSaves saves = BoardGameSaves.get(game.level());

        ItemEntity young = new ItemEntity(game.level(), 0.5, 64, 0.5, saved.copy());
        // Expired straight away, before any ticks, the item keeps the save.
        expire(young);
        assertNotNull(saves.summary(saveId(saved)), "a board discarded young keeps its save");

        ItemEntity old = new ItemEntity(game.level(), 0.5, 64, 0.5, saved.copy());
        // A lifespan of 7000 ticks and 6000 ticks run before the item is expired.
        old.lifespan = 7000;
        for (int i = 0; i < 6000; i++) old.tick();
        expire(old);
        assertNull(saves.summary(saveId(saved)), "the expired board's save is released");
    }

    /** A board item that is killed (burnt, blown up) releases its save at once, before the tick ends. */
    @Test
    void boardLifecycleReleasesAKilledBoardAtOnce() {
        ItemStack saved = savedBoard();
        ItemEntity item = new ItemEntity(game.level(), 0.5, 64, 0.5, saved.copy());
        // The entity is removed as killed and the removal hook called directly; unlike expiry, no
        // end-of-tick hook is needed.
        item.remove(Entity.RemovalReason.KILLED);
        FabricBoardLifecycle.removed(item, Entity.RemovalReason.KILLED);
        assertNull(BoardGameSaves.get(game.level()).summary(saveId(saved)));
    }

    /** What ItemExpiryMixin and ItemRemovalMixin run around the discard in the item's tick, then the tick's end. */
    private static void expire(ItemEntity item) {
        // The order matters: beforeDiscard runs first, then the discard and the removal hook, and
        // the release is settled only at afterTick.
        FabricBoardLifecycle.beforeDiscard(item);
        item.discard();
        FabricBoardLifecycle.removed(item, Entity.RemovalReason.DISCARDED);
        FabricBoardLifecycle.afterTick(game.server());
    }
}
