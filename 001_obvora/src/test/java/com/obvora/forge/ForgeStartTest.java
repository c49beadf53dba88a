package com.obvora.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.chess.ChessState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.client.GameTableScreen;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.StandInForgeHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod started by the stand-in Forge loader on the stand-in server and client. */
class ForgeStartTest {
    static final BlockPos TABLE = new BlockPos(0, 64, 3);

    static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInForgeHost.start().game();
    }

    /** A fresh level with a stone floor; the client joins at (0.5, 64, 0.5) looking south and answers the hello. */
    @BeforeEach
    void join() {
        game.restartServer();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                game.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        assertNotNull(game.joinClient(), () -> "refused: " + game.lastDisconnectReason());
        me().setYRot(0);
        mc().player.setYRot(0);
        game.tick(2);
    }

    static ServerPlayer me() {
        return game.clientPlayer();
    }

    static Minecraft mc() {
        return game.minecraft();
    }

    static void hold(ItemStack stack) {
        me().getInventory().setItem(me().getInventory().getSelectedSlot(), stack);
        game.tick();
    }

    /** A right click on the top face of the block at pos, carried by the client's game mode. */
    static void useOn(BlockPos pos) {
        mc().gameMode.useItemOn(mc().player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
        game.tick(2);
    }

    /** The player places a small table with its two chairs and fits a chess board. */
    static GameTableBlockEntity chessTable() {
        hold(new ItemStack(TTItems.SMALL_GAME_TABLE.get()));
        useOn(TABLE.below());
        hold(new ItemStack(TTItems.GAME_CHAIR.get(), 2));
        useOn(TABLE.north().below());
        useOn(TABLE.south().below());
        hold(new ItemStack(TTBoardItems.byGame("chess")));
        useOn(TABLE);
        game.tick(21);
        GameTableBlockEntity table = (GameTableBlockEntity) game.level().getBlockEntity(TABLE);
        assertTrue(table.isPlayable(), "the chess board was fitted");
        return table;
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("obvora", path);
    }

    @Test
    void modLoadsWithItsBlocksItemsAndBoards() {
        assertEquals("Block & Board", ModList.get().getModContainerById("obvora").orElseThrow().getModInfo().getDisplayName());
        assertSame(TTBlocks.SMALL_GAME_TABLE.get(), BuiltInRegistries.BLOCK.getValue(id("small_game_table")));
        assertSame(TTBlocks.LARGE_GAME_TABLE.get(), BuiltInRegistries.BLOCK.getValue(id("large_game_table")));
        assertSame(TTBlocks.GAME_CHAIR.get(), BuiltInRegistries.BLOCK.getValue(id("game_chair")));
        assertSame(TTItems.SMALL_GAME_TABLE.get(), BuiltInRegistries.ITEM.getValue(id("small_game_table")));
        assertSame(TTItems.GAME_CHAIR.get(), BuiltInRegistries.ITEM.getValue(id("game_chair")));
        assertEquals(33, TTBoardItems.all().size());
        for (var board : TTBoardItems.all()) {
            assertSame(board.get(), BuiltInRegistries.ITEM.getValue(board.id()), board.id().toString());
        }
        assertSame(TTBlockEntities.GAME_TABLE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id("game_table")));
    }

    /** The hello comes at login: a client without the mod's channels is sent away at once. */
    @Test
    void clientWithoutTheModIsRefusedAtLogin() {
        game.leaveClient(Component.literal("bye"));
        game.joinClientWithoutMods();
        game.tick();
        assertNull(game.clientPlayer());
        assertNotNull(game.lastDisconnectReason());
        assertTrue(game.server().getPlayerList().getPlayers().isEmpty());
    }

    @Test
    void playerOpensATableAndPlaysAMove() {
        GameTableBlockEntity table = chessTable();
        hold(ItemStack.EMPTY);
        useOn(TABLE.north()); // sits as white; the table opens on the client
        assertInstanceOf(GameTableScreen.class, mc().screen);
        TTWire.sendToServer(TableActionPayload.move(Level.OVERWORLD.identifier(), TABLE,
                ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null));
        game.tick(2);
        assertEquals(1, table.moveCount(), "the server played the client's move");
        assertEquals(1, ((GameTableBlockEntity) mc().level.getBlockEntity(TABLE)).moveCount(), "the client sees it");
    }

    @Test
    void obvoraCommandAnswers() {
        game.server().getPlayerList().op(me().getGameProfile(), PermissionLevel.GAMEMASTERS);
        String empty = String.join("\n", game.runCommand(me(), "obvora show 0 64 3").stream().map(Component::getString).toList());
        chessTable();
        String shown = String.join("\n", game.runCommand(me(), "obvora show 0 64 3").stream().map(Component::getString).toList());
        assertFalse(shown.isEmpty());
        assertFalse(shown.equals(empty), "the answer tells the table from an empty spot: " + empty);
    }
}
