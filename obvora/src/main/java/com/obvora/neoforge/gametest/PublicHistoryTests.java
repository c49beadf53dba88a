/*
 * Game tests check the public move history of a game table. The history must record only accepted
 * moves, survive saving and client sync, and be cleared by a new deal or a position reset. It must
 * hide private card choices and travel with a board item that is removed and fitted again. The
 * first test drives fitted chess and card tables through two seated mock players. The second test
 * fits a board onto a bare small table and runs its later steps after delays.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.PublicMove;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class PublicHistoryTests {

    private static final BlockPos POS = new BlockPos(1, 1, 1);

    @GameTest(template = "empty")
    public static void publicHistoryPersistsAndRejectedIntentAddsNothing(GameTestHelper helper) {
        GameTableBlockEntity table = TableFixtures.fitted(helper.getLevel(), helper.absolutePos(POS), "chess");
        Player one = helper.makeMockPlayer(GameType.SURVIVAL), two = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.assertTrue(table.sit(one, com.obvora.core.game.Player.ONE) && table.sit(two, com.obvora.core.game.Player.TWO), "seating");
        helper.assertTrue(table.move(one, 12, 28, null), "move");
        // Player one moving again must fail, and the journal must still hold only the one accepted
        // entry.
        helper.assertTrue(!table.move(one, 11, 27, null) && table.history().size() == 1, "rejected move entered journal");
        // A fresh entity at the same position and state shows what a saved table reloads with.
        GameTableBlockEntity restored = new GameTableBlockEntity(table.getBlockPos(), table.getBlockState());
        restored.loadWithComponents(table.saveWithoutMetadata(helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        helper.assertTrue(restored.history().equals(table.history()), "save lost history");
        // The same entity is reloaded from the update tag, which is the client sync path rather
        // than the disk path.
        restored.loadWithComponents(table.getUpdateTag(helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        helper.assertTrue(restored.history().equals(table.history()), "sync lost history");
        // Dealing again, here with seed 7, must leave the history empty.
        helper.assertTrue(table.deal("chess", 7L) && table.history().isEmpty(), "deal retained history");
        table = TableFixtures.fitted(helper.getLevel(), helper.absolutePos(POS), "crazy_eights");
        helper.assertTrue(table.sit(one, com.obvora.core.game.Player.ONE) && table.sit(two, com.obvora.core.game.Player.TWO) && table.deal("crazy_eights", 7L), "card table seating");
        GameState before = table.state();
        // Taking the first legal move keeps the test independent of which cards the seed dealt.
        Move move = before.legalMoves().get(0);
        helper.assertTrue(table.move(one, move.from(), move.to(), move.promotion()), "private move");
        String journal = table.getUpdateTag(helper.getLevel().registryAccess()).getList("PublicHistory", Tag.TAG_COMPOUND).toString();
        // The entry for a private card move must list no squares, while the synced PublicHistory
        // list still shows an action.
        helper.assertTrue(table.history().get(0).squares().isEmpty() && journal.contains("action"), "private choice leaked");
        // Setting the table to its own current encoding still counts as a reset and must clear the
        // history.
        helper.assertTrue(table.setPosition(table.encoded()) && table.history().isEmpty(), "position reset retained history");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 160)
    public static void portableBoardKeepsPublicHistory(GameTestHelper helper) {
        // FITTED is false, so the test fits the board itself through fitBoard.
        helper.setBlock(POS, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState().setValue(LargeGameTableBlock.FITTED, false));
        GameTableBlockEntity table = (GameTableBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(POS));
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        table.setOwner(player);
        // fitBoard and removeBoard return null on success.
        helper.assertTrue(table.fitBoard(player, new ItemStack(TTBoardItems.item("chess").get())) == null, "fit");
        helper.runAfterDelay(22, () -> {
            helper.assertTrue(table.sit(player, com.obvora.core.game.Player.ONE), "sit");
            helper.assertTrue(table.setSolo(player, true, 2), "solo");
            helper.assertTrue(table.move(player, 12, 28, null), "move");
            // The expected history is captured before the board leaves the table.
            List<PublicMove> expected = table.history();
            helper.assertTrue(table.removeBoard(player) == null, "remove");
            ItemStack found = ItemStack.EMPTY;
            // removeBoard must have put the chess board item into the player's inventory. This
            // scans every slot for it.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(TTBoardItems.item("chess").get())) { found = player.getInventory().getItem(i); break; }
            // The result is copied into a local that is never reassigned, so the nested lambda can
            // capture it.
            ItemStack board = found;
            helper.assertTrue(!board.isEmpty(), "saved board");
            helper.runAfterDelay(22, () -> {
                // Refitting that same stack must bring back a history equal to the one captured
                // before removal.
                helper.assertTrue(table.fitBoard(player, board) == null && table.history().equals(expected), "restore history");
                helper.succeed();
            });
        });
    }
}
