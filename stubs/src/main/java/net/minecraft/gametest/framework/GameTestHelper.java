// Stand-in for the game's net.minecraft.gametest.framework.GameTestHelper (not served by any registry).
package net.minecraft.gametest.framework;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** What a game test function works with: its level, positions relative to its structure, players and assertions. */
public final class GameTestHelper {
    public final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    /** The level position of a position relative to the test structure. */
    public BlockPos absolutePos(BlockPos relative) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return new BlockPos(origin.getX() + relative.getX(), origin.getY() + relative.getY(),
                origin.getZ() + relative.getZ());
    }

    public BlockState getBlockState(BlockPos relative) {
        return getLevel().getBlockState(absolutePos(relative));
    }

    public void setBlock(BlockPos relative, BlockState state) {
        getLevel().setBlock(absolutePos(relative), state, 3);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    /** A player in the test's level, in the given game mode, with no connection. */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = newPlayer();
        player.setGameMode(gameType);
        return player;
    }

    /** A creative-mode server player that has joined the server and stands in the test's level. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = newPlayer();
        player.setGameMode(GameType.CREATIVE);
        getLevel().getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    private ServerPlayer newPlayer() {
        ServerLevel level = getLevel();
        return new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "test-mock-player"),
                ClientInformation.createDefault());
    }

    public void runAfterDelay(long delay, Runnable action) {
        testInfo.runAfterDelay(delay, action);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() {
        testInfo.succeed();
    }

    public GameTestSequence startSequence() {
        return testInfo.createSequence();
    }
}
