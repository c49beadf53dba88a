/*
 * Game tests for chess repetition tracking across persistence: a position reached by replaying a
 * move cycle twice is set on a table, then checked after a block entity reloads saved data and
 * after a portable board is removed and refitted. The first test also checks which seat may claim
 * a draw and that a claimed draw survives a save.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.chess.ChessState;
import com.obvora.core.game.Move;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class ChessRepetitionTests {
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * Plays the four moves twice from the initial position; the third and fourth moves return the
     * squares used by the first and second, so each cycle restores the starting arrangement, which
     * the tests expect as a repetition count of 3.
     */
    private static String repeated() {
        ChessState state = ChessState.initial();
        int[][] moves = {{6, 21}, {62, 45}, {21, 6}, {45, 62}};
        for (int i = 0; i < 8; i++) {
            int[] move = moves[i % 4];
            state = state.apply(Move.of(move[0], move[1]));
        }
        return state.encode();
    }

    @GameTest(template = "empty")
    public static void historySurvivesSaveAndOnlyMovingSeatCanClaim(GameTestHelper helper) {
        // The fixture gives a table already fitted with chess, so seating and setPosition can run
        // without waiting out a transition.
        GameTableBlockEntity table = TableFixtures.fitted(helper.getLevel(),
                helper.absolutePos(POS), "chess");
        Player white = helper.makeMockPlayer(GameType.SURVIVAL);
        Player black = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.assertTrue(table.sit(white, com.obvora.core.game.Player.ONE)
                && table.sit(black, com.obvora.core.game.Player.TWO), "seats failed");
        helper.assertTrue(table.setPosition(repeated()), "position rejected");
        // A second block entity at the same position loads the table's saved tag, so the checks
        // read persisted data and not the live object.
        GameTableBlockEntity loaded = new GameTableBlockEntity(table.getBlockPos(), table.getBlockState());
        loaded.loadWithComponents(table.saveWithoutMetadata(helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertTrue(((ChessState) loaded.state()).repetitionCount() == 3,
                "save lost repetition");
        // Draw claims go through move with -1 for both squares and "claim_draw" in the promotion
        // slot; black's claim and white's null intent must both be refused before white's claim
        // succeeds.
        helper.assertTrue(!table.move(black, -1, -1, "claim_draw"),
                "wrong seat claimed");
        helper.assertTrue(!table.move(white, -1, -1, null),
                "pass intent silently became a draw claim");
        helper.assertTrue(table.move(white, -1, -1, "claim_draw")
                        && table.state().status().isDraw(),
                "claim did not draw");
        // The same loaded entity is refreshed from a new save, which must now show the draw
        // status.
        loaded.loadWithComponents(table.saveWithoutMetadata(helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertTrue(loaded.state().status().isDraw(), "save lost claimed draw");
        helper.succeed();
    }

    /**
     * The timeout leaves room for the two 22-tick waits between fit, removal and refit.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void portableBoardRetainsRepetition(GameTestHelper helper) {
        // Unlike the fitted fixture above, this places an unfitted small table, so the board goes
        // through fitBoard and removeBoard.
        helper.setBlock(POS, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()
                .setValue(LargeGameTableBlock.FITTED, false));
        GameTableBlockEntity table = (GameTableBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(POS));
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        table.setOwner(owner);
        helper.assertTrue(table.fitBoard(owner,
                new net.minecraft.world.item.ItemStack(TTBoardItems.item("chess").get())) == null,
                "fit failed");
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(table.setPosition(repeated()), "position failed");
            helper.assertTrue(table.removeBoard(owner) == null, "remove failed");
            net.minecraft.world.item.ItemStack saved = net.minecraft.world.item.ItemStack.EMPTY;
            // Takes the first chess board stack in the owner's inventory, the item that
            // removeBoard returned.
            for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack item = owner.getInventory().getItem(i);
                if (item.is(TTBoardItems.item("chess").get())) {
                    saved = item;
                    break;
                }
            }
            helper.assertTrue(!saved.isEmpty(), "missing saved board");
            net.minecraft.world.item.ItemStack board = saved;
            helper.runAfterDelay(22L, () -> {
                // The refit must bring back the repetition count set before removal, so the
                // history travels with the board item.
                helper.assertTrue(table.fitBoard(owner, board) == null, "refit failed");
                helper.assertTrue(((ChessState) table.state())
                        .repetitionCount() == 3, "portable board lost repetition");
                helper.succeed();
            });
        });
    }
}
