package com.obvora.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;
import com.obvora.vlib.network.VPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.StandInFabricHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod started by the stand-in Fabric loader on the stand-in server and client. */
class FabricStartTest {
    static final BlockPos TABLE = new BlockPos(0, 64, 3);

    static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInFabricHost.start().game();
    }

    /** A fresh level with a stone floor; the client joins (through the hello) at (0.5, 64, 0.5) looking south. */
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
        game.tick();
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

    /** A table action from another player's own client, as its bytes on the channel. */
    static void sendFrom(ServerPlayer player, TableActionPayload action) {
        ByteBuf bytes = Unpooled.buffer();
        TableActionPayload.STREAM_CODEC.encode(bytes, action);
        byte[] raw = new byte[bytes.readableBytes()];
        bytes.readBytes(raw);
        game.sendToServer(player, new VPayload(VPayload.type(TableActionPayload.TYPE.id()), raw));
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("obvora", path);
    }

    @Test
    void modLoadsWithItsBlocksItemsBoardsAndBoardModel() {
        assertEquals("Block & Board", FabricLoader.getInstance().getModContainer("obvora").orElseThrow().getMetadata().getName());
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
        // FabricClient put the board's special model type through the (supplied) accessor mixin.
        assertNotNull(SpecialModelRenderers.ID_MAPPER.getValue(Platform.id("board")));
    }

    @Test
    void helloAcceptsTheFabricClientAndRefusesOneWithoutTheMod() {
        game.tick(5);
        assertTrue(mc().getConnection().getConnection().isConnected(), "still connected after the hello");
        game.leaveClient(Component.literal("bye"));
        assertNull(game.joinClientWithoutMods());
        assertNotNull(game.lastDisconnectReason());
        assertTrue(game.server().getPlayerList().getPlayers().isEmpty());
    }

    @Test
    void playerOpensATableAndPlaysAMove() {
        GameTableBlockEntity table = chessTable();
        hold(ItemStack.EMPTY);
        useOn(TABLE.north()); // sits as white; the table opens on the client
        assertInstanceOf(GameTableScreen.class, mc().screen);
        ServerPlayer black = game.addPlayer("Black");
        sendFrom(black, TableActionPayload.sit(Level.OVERWORLD.identifier(), TABLE, Player.TWO));
        sendFrom(black, TableActionPayload.watch(Level.OVERWORLD.identifier(), TABLE, true));
        game.tick(2);
        assertEquals(black.getUUID(), table.seat(Player.TWO));
        assertTrue(game.received(black).stream().map(TTWire::unwrap).anyMatch(p -> p instanceof TableViewPayload view && view.pos().equals(TABLE)),
                "the watcher's client was sent the table's view");

        TTWire.sendToServer(TableActionPayload.move(Level.OVERWORLD.identifier(), TABLE,
                ChessState.parseSquare("e2"), ChessState.parseSquare("e4"), null));
        game.tick(2);
        assertEquals(1, table.moveCount(), "the server played the client's move");
        assertEquals(1, ((GameTableBlockEntity) mc().level.getBlockEntity(TABLE)).moveCount(), "the client sees it");
    }

    @Test
    void obvoraCommandAnswers() {
        game.server().getPlayerList().op(me().getGameProfile(), net.minecraft.server.permissions.PermissionLevel.GAMEMASTERS);
        String empty = String.join("\n", game.runCommand(me(), "obvora show 0 64 3").stream().map(Component::getString).toList());
        chessTable();
        String shown = String.join("\n", game.runCommand(me(), "obvora show 0 64 3").stream().map(Component::getString).toList());
        assertFalse(shown.isEmpty());
        assertFalse(shown.equals(empty), "the answer tells the table from an empty spot: " + empty);
    }

    /** The player takes a fitted chess board out of its table: the board item carries its save's id. */
    static ItemStack savedBoard() {
        chessTable();
        me().setShiftKeyDown(true);
        mc().player.setShiftKeyDown(true);
        hold(ItemStack.EMPTY);
        useOn(TABLE);
        ItemStack saved = me().getMainHandItem();
        assertNotNull(BoardGameSaves.get(game.level()).summary(saveId(saved)));
        return saved;
    }

    static UUID saveId(ItemStack board) {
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
        expire(young);
        assertNotNull(saves.summary(saveId(saved)), "a board discarded young keeps its save");

        ItemEntity old = new ItemEntity(game.level(), 0.5, 64, 0.5, saved.copy());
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
        item.remove(Entity.RemovalReason.KILLED);
        FabricBoardLifecycle.removed(item, Entity.RemovalReason.KILLED);
        assertNull(BoardGameSaves.get(game.level()).summary(saveId(saved)));
    }

    /** What ItemExpiryMixin and ItemRemovalMixin run around the discard in the item's tick, then the tick's end. */
    private static void expire(ItemEntity item) {
        FabricBoardLifecycle.beforeDiscard(item);
        item.discard();
        FabricBoardLifecycle.removed(item, Entity.RemovalReason.DISCARDED);
        FabricBoardLifecycle.afterTick(game.server());
    }
}
