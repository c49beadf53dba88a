package com.obvora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;
import com.obvora.vlib.network.VPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What the tests on the stand-in hosts do again and again, on any loader's game (a NeoForge
 * test passes {@code host.game()}): joining, holding and using items as the client's player,
 * placing tables, opping players, and sending what a client puts on the wire.
 */
public final class HostSupport {
    private HostSupport() {
    }

    /** An id in the mod's namespace. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("obvora", path);
    }

    /** The mod's blocks, items, boards and table type are registered under their ids. */
    public static void assertContentRegistered() {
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

    // ── the client's player ─────────────────────────────────────────────────

    /** The client joins the server; it must be let in. */
    public static ServerPlayer joinClient(StandInGame game) {
        ServerPlayer player = game.joinClient();
        assertNotNull(player, () -> "refused: " + game.lastDisconnectReason());
        return player;
    }

    /**
     * A fresh level with a stone floor at y 63 from -radius to radius on x and z; the client joins
     * at (0.5, 64, 0.5) looking south.
     */
    public static void joinOnStone(StandInGame game, int radius) {
        game.restartServer();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                game.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        joinClient(game);
        game.clientPlayer().setYRot(0);
        game.minecraft().player.setYRot(0);
    }

    /** Puts the stack in the player's selected slot (the client's copy follows at the next tick, which runs). */
    public static void hold(StandInGame game, ServerPlayer player, ItemStack stack) {
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        game.tick();
    }

    /** A right click on the top face of the block at pos, carried by the client's game mode. */
    public static void useOn(StandInGame game, BlockPos pos) {
        game.minecraft().gameMode.useItemOn(game.minecraft().player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
        game.tick(2);
    }

    /**
     * The client's player places a small table at pos with its two chairs (north: seat one, south:
     * seat two) and fits a chess board.
     */
    public static GameTableBlockEntity chessTable(StandInGame game, BlockPos pos) {
        hold(game, game.clientPlayer(), new ItemStack(TTItems.SMALL_GAME_TABLE.get()));
        useOn(game, pos.below());
        hold(game, game.clientPlayer(), new ItemStack(TTItems.GAME_CHAIR.get(), 2));
        useOn(game, pos.north().below());
        useOn(game, pos.south().below());
        hold(game, game.clientPlayer(), new ItemStack(TTBoardItems.byGame("chess")));
        useOn(game, pos);
        game.tick(21); // the board settles (busy for 20 ticks)
        GameTableBlockEntity table = (GameTableBlockEntity) game.level().getBlockEntity(pos);
        assertTrue(table.isPlayable(), "the chess board was fitted");
        return table;
    }

    // ── the server's side ───────────────────────────────────────────────────

    /** Sets a small table at pos and has the console deal the game on it; returns the console's feedback. */
    public static List<Component> dealTable(StandInGame game, BlockPos pos, String gameId) {
        game.level().setBlock(pos, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        return game.runConsoleCommand("obvora deal " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + gameId + " 1");
    }

    /** Makes the player an operator (game masters' level). */
    public static void op(StandInGame game, ServerPlayer player) {
        game.server().getPlayerList().op(player.getGameProfile(), PermissionLevel.GAMEMASTERS);
    }

    /** The feedback's lines as one text. */
    public static String text(List<Component> feedback) {
        return String.join("\n", feedback.stream().map(Component::getString).toList());
    }

    // ── what a client puts on the wire ──────────────────────────────────────

    /** A channel's frame: the payload's bytes under the channel's id. */
    public static VPayload frame(Identifier channel, byte[] bytes) {
        return new VPayload(VPayload.type(channel), bytes);
    }

    /** A channel's frame of the payload, as its codec writes it. */
    public static <T> VPayload frame(Identifier channel, StreamCodec<ByteBuf, T> codec, T payload) {
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, payload);
        return frame(channel, bytes(buffer));
    }

    public static byte[] bytes(ByteBuf buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    /** A table action from another player's own client, as its bytes on the channel. */
    public static void sendFrame(StandInGame game, ServerPlayer player, TableActionPayload action) {
        game.sendToServer(player, frame(TableActionPayload.TYPE.id(), TableActionPayload.STREAM_CODEC, action));
    }

    /** A table action from the player's client: the client's own through its channel, another's as its bytes. */
    public static void send(StandInGame game, ServerPlayer player, TableActionPayload action) {
        if (player == game.clientPlayer()) {
            TTWire.sendToServer(action);
            return;
        }
        sendFrame(game, player, action);
    }
}
