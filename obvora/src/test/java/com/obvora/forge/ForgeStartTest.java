/*
 * Starts the mod through the Forge loader host, sharing one game for every test, and before each
 * test joins a client onto a fresh stone floor, ticking twice so the client answers the login
 * hello. The tests check registration, the refusal at login of a client without the mod, sitting
 * at a chess table and playing a move the server and client both see, and the obvora command
 * telling a table from an empty spot.
 */
package com.obvora.forge;

import static com.obvora.HostSupport.assertContentRegistered;
import static com.obvora.HostSupport.chessTable;
import static com.obvora.HostSupport.hold;
import static com.obvora.HostSupport.joinOnStone;
import static com.obvora.HostSupport.op;
import static com.obvora.HostSupport.text;
import static com.obvora.HostSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.chess.ChessState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.client.GameTableScreen;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.StandInForgeHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod started by the stand-in Forge loader on the stand-in server and client. */
class ForgeStartTest {
    /**
     * Three blocks south of where the client joins, so TABLE.north() is the block it faces.
     */
    static final BlockPos TABLE = new BlockPos(0, 64, 3);

    static StandInGame game;

    @BeforeAll
    static void start() {
        // Started once for the whole class; each test joins a new client onto it.
        game = StandInForgeHost.start().game();
    }

    /** A fresh level with a stone floor; the client joins at (0.5, 64, 0.5) looking south and answers the hello. */
    @BeforeEach
    void join() {
        joinOnStone(game, 6);
        // Two ticks so the client answers the login hello before the test runs.
        game.tick(2);
    }

    static ServerPlayer me() {
        return game.clientPlayer();
    }

    static Minecraft mc() {
        return game.minecraft();
    }

    @Test
    void modLoadsWithItsBlocksItemsAndBoards() {
        assertEquals("Block & Board", ModList.get().getModContainerById("obvora").orElseThrow().getModInfo().getDisplayName());
        assertContentRegistered();
    }

    /** The hello comes at login: a client without the mod's channels is sent away at once. */
    @Test
    void clientWithoutTheModIsRefusedAtLogin() {
        game.leaveClient(Component.literal("bye"));
        // The refusal comes at login, so after one tick no player exists, a reason is recorded and
        // the server has no players.
        game.joinClientWithoutMods();
        game.tick();
        assertNull(game.clientPlayer());
        assertNotNull(game.lastDisconnectReason());
        assertTrue(game.server().getPlayerList().getPlayers().isEmpty());
    }

    @Test
    void playerOpensATableAndPlaysAMove() {
        GameTableBlockEntity table = chessTable(game, TABLE);
        hold(game, me(), ItemStack.EMPTY);
        // The empty-handed use seats the client's player as White, so the screen opens on the
        // client.
        useOn(game, TABLE.north()); // sits as white; the table opens on the client
        assertInstanceOf(GameTableScreen.class, mc().screen);
        // The client sends e2 to e4 through TTWire, and two ticks carry it to the server and the
        // result back.
        TTWire.sendToServer(TableActionPayload.move(Level.OVERWORLD.identifier(), TABLE,
                ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null));
        game.tick(2);
        assertEquals(1, table.moveCount(), "the server played the client's move");
        assertEquals(1, ((GameTableBlockEntity) mc().level.getBlockEntity(TABLE)).moveCount(), "the client sees it");
    }

    @Test
    void obvoraCommandAnswers() {
        op(game, me());
        // Shows the same spot, TABLE, before and after a table is placed there; the two answers
        // must differ.
        String empty = text(game.runCommand(me(), "obvora show 0 64 3"));
        chessTable(game, TABLE);
        String shown = text(game.runCommand(me(), "obvora show 0 64 3"));
        assertFalse(shown.isEmpty());
        assertFalse(shown.equals(empty), "the answer tells the table from an empty spot: " + empty);
    }
}
