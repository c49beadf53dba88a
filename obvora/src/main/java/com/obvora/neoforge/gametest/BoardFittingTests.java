/*
 * Game tests that place a small or large game table in an empty template, make a mock survival
 * player its owner, and drive the board lifecycle through the block entity: fitting a board item,
 * playing, removing the board and refitting it. fitBoard and removeBoard return null on success
 * and a short reason string such as "size", "owner" or "missing" on refusal, and the tests check
 * that a refused item keeps its count of 1. Each step after a fit or removal is scheduled 22 ticks
 * later with nested runAfterDelay callbacks, because the table reports busy until its transition
 * settles. Removed boards carry only a UUID token in their custom data, while the game state lives
 * in the level's BoardGameSaves store, which the tests read, persist and reload directly.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.game.Move;
import com.obvora.neoforge.block.GameTableBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.block.SmallGameTableBlock;
import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Board-lifecycle persistence against the real NeoForge block and item APIs. */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class BoardFittingTests {
    /**
     * Relative position of the table block entity; placeLarge fills the 3x3 square around it, and
     * countDropped searches a box grown by 5 blocks around it.
     */
    private static final BlockPos TABLE = new BlockPos(1, 1, 1);
    /**
     * Structure template name used by every test here; with PrefixGameTestTemplate(false) it is
     * used without the class name as a prefix.
     */
    private static final String TEMPLATE = "empty";

    private BoardFittingTests() { }

    @GameTest(template = TEMPLATE)
    public static void smallBoardFitsAndTransitionSettles(GameTestHelper helper) {
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeSmall(helper, owner);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        // A successful fit consumes the whole stack, and right away the table must report busy
        // with transition kind 1.
        helper.assertTrue(table.fitBoard(owner, board) == null && board.isEmpty(),
                "a compatible small board was not fitted");
        helper.assertTrue(table.boardBusy() && table.boardTransitionKind() == 1,
                "board insertion did not start its transition");
        // Captured while the transition is running, so the delayed check can require a different
        // key once it settles.
        String movingKey = table.syncKey();
        // After 22 ticks the table must be playable again, which also fixes the wait that the
        // other tests use between lifecycle steps.
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(!table.boardBusy() && table.isPlayable(),
                    "board insertion did not settle after its animation window");
            helper.assertTrue(!movingKey.equals(table.syncKey()),
                    "UI did not receive a new key when insertion finished");
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE)
    public static void largeBoardFitsAndWrongSizeOrOwnerLeavesItemUntouched(GameTestHelper helper) {
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeLarge(helper, owner);
        ItemStack wrongSize = new ItemStack(TTBoardItems.item("chess").get());
        // Refusals are checked in order on the same frame: a compact chess board gives "size" and
        // a stranger gives "owner", each leaving the stack at count 1, so the owner's later go_13
        // fit shows the refusals left no partial state.
        helper.assertTrue("size".equals(table.fitBoard(owner, wrongSize)) && wrongSize.getCount() == 1,
                "a compact board fitted into the large frame");
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack strangerBoard = new ItemStack(TTBoardItems.item("go_13").get());
        helper.assertTrue("owner".equals(table.fitBoard(stranger, strangerBoard)) && strangerBoard.getCount() == 1,
                "a non-owner changed the large frame");
        ItemStack valid = new ItemStack(TTBoardItems.item("go_13").get());
        helper.assertTrue(table.fitBoard(owner, valid) == null && valid.isEmpty() && table.isPlayable(),
                "the owner could not fit the matching large board after refused attempts");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void unfinishedChessPositionReturnsBoardAndRestoresStateSeatsAndSolo(GameTestHelper helper) {
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeSmall(helper, owner);
        ItemStack initial = new ItemStack(TTBoardItems.item("chess").get());
        helper.assertTrue(table.fitBoard(owner, initial) == null, "could not fit chess");
        helper.runAfterDelay(22L, () -> {
            // Seat, solo flag and one move are recorded so the refit can be checked against all
            // three.
            helper.assertTrue(table.sit(owner, com.obvora.core.game.Player.ONE) && table.setSolo(owner, true),
                    "could not establish the saved seat and solo state");
            // Square indices 12 and 28 with no promotion; the test only needs one accepted move so
            // the saved state holds play beyond the start.
            helper.assertTrue(table.move(owner, 12, 28, null), "could not make the saved chess move");
            // The encoded state and seat-one UUID are read before removal; after the refit both
            // must match exactly.
            String savedState = table.encoded();
            UUID savedSeat = table.seat(com.obvora.core.game.Player.ONE);
            helper.runAfterDelay(22L, () -> {
                helper.assertTrue(table.removeBoard(owner) == null,
                        "could not remove the unfinished chess board");
                // findBoard returns the live inventory stack, so fitting it later consumes it in
                // place and saved.isEmpty() can be checked.
                ItemStack saved = findBoard(owner, "chess");
                helper.assertTrue(!saved.isEmpty(), "board removal did not return a board item");
                helper.runAfterDelay(22L, () -> {
                    helper.assertTrue(table.fitBoard(owner, saved) == null && saved.isEmpty(),
                            "saved chess board could not be refitted");
                    helper.assertTrue(table.encoded().equals(savedState)
                                    && table.seat(com.obvora.core.game.Player.ONE).equals(savedSeat)
                                    && table.isSolo(),
                            "saved chess state, seat UUID or solo mode changed across removal and refit");
                    helper.succeed();
                });
            });
        });
    }

    @GameTest(template = TEMPLATE)
    public static void hiddenCardStateUsesPrivateVaultAndTokenOnlyItemTag(GameTestHelper helper) {
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // A card game on the large table is compared across three views: the server's full
        // encoding, a client-side mirror rebuilt from the update tag, and the removed item's
        // custom data.
        GameTableBlockEntity table = placeLarge(helper, owner);
        ItemStack board = new ItemStack(TTBoardItems.item("crazy_eights").get());
        helper.assertTrue(table.fitBoard(owner, board) == null, "could not fit the card mat");
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(table.sit(owner, com.obvora.core.game.Player.ONE) && table.setSolo(owner, true),
                    "could not establish card controller");
            // Takes whichever move the rules list first, so the test does not depend on which
            // cards were dealt.
            Move move = table.state().legalMoves().getFirst();
            helper.assertTrue(table.move(owner, move.from(), move.to(), move.promotion()),
                    "card move rejected");
            // Full server-side encoding including private hands; it must later match the vault
            // snapshot and the refitted table, but never the public update tag.
            String full = table.encoded();
            // The mirror loads the public update tag and is then handed the full view through
            // setClientView, so reloading it after removal shows whether that cached view is
            // wiped.
            GameTableBlockEntity mirror = new GameTableBlockEntity(
                    helper.absolutePos(TABLE), table.getBlockState());
            mirror.loadWithComponents(table.getUpdateTag(helper.getLevel().registryAccess()),
                    helper.getLevel().registryAccess());
            mirror.setClientView(full);
            Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
            // A stranger's removal is refused as "owner" before the owner's removal is allowed to
            // succeed.
            helper.assertTrue("owner".equals(table.removeBoard(stranger)),
                    "non-owner removed a board");
            helper.assertTrue(table.removeBoard(owner) == null, "could not remove the card mat");
            CompoundTag removedTag = table.getUpdateTag(helper.getLevel().registryAccess());
            // Reloading the mirror from the post-removal tag must drop the full view it was given
            // earlier.
            mirror.loadWithComponents(removedTag, helper.getLevel().registryAccess());
            helper.assertTrue(!mirror.state().isFullView(),
                    "removal retained cached private card hands");
            ItemStack saved = findBoard(owner, "crazy_eights");
            // getOrDefault with CustomData.EMPTY avoids a null when the item has no custom data,
            // and copyTag gives a separate tag to inspect.
            CompoundTag publicTag = saved.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // The item tag must hold exactly one key, the BoardSave UUID, and neither the state
            // nor a hand entry.
            helper.assertTrue(publicTag.hasUUID("BoardSave") && publicTag.getAllKeys().size() == 1
                            && !publicTag.contains("State")
                            && !publicTag.contains("Hand1"),
                    "the removed card mat exposed private state in its item tag");
            UUID token = publicTag.getUUID("BoardSave");
            // The vault is fetched for this level and peek looks up the snapshot by token; it must
            // keep the game id and the full encoding.
            net.minecraft.nbt.CompoundTag privateSnapshot = com.obvora.neoforge.block.BoardGameSaves
                    .get(helper.getLevel()).peek(token);
            helper.assertTrue(privateSnapshot != null
                            && privateSnapshot.getString("Game").equals("crazy_eights")
                            && privateSnapshot.getString("State").equals(full),
                    "the private card snapshot was not retained in server data");
            // The snapshot must carry only the portable game, with no item accounting, owner or
            // per-seat last-seen data from the table.
            helper.assertTrue(!privateSnapshot.contains("Items")
                            && !privateSnapshot.contains("Owner")
                            && !privateSnapshot.contains("LastSeen1"),
                    "portable snapshot included table accounting/ownership");
            // Writes the vault to a fresh tag and loads a new instance from it; the token must
            // still resolve to an equal snapshot after that round trip.
            net.minecraft.nbt.CompoundTag persisted = com.obvora.neoforge.block.BoardGameSaves
                    .get(helper.getLevel()).save(new CompoundTag(),
                            helper.getLevel().registryAccess());
            com.obvora.neoforge.block.BoardGameSaves reloaded = com.obvora.neoforge.block
                    .BoardGameSaves.load(persisted, helper.getLevel().registryAccess());
            helper.assertTrue(reloaded.peek(token).equals(privateSnapshot),
                    "vault disk format lost the game");
            helper.runAfterDelay(22L, () -> {
                // After refit the table must match the full encoding, keep the owner in seat one
                // and stay solo, while its public update tag must still not carry that encoding as
                // State.
                helper.assertTrue(table.fitBoard(owner, saved) == null
                                && table.encoded().equals(full)
                                && table.seat(com.obvora.core.game.Player.ONE).equals(owner.getUUID())
                                && table.isSolo(),
                        "saved card game did not resume exactly");
                helper.assertTrue(!table.getUpdateTag(helper.getLevel().registryAccess())
                                .getString("State").equals(full),
                        "refitting exposed private hands in public update");
                helper.succeed();
            });
        });
    }

    @GameTest(template = TEMPLATE)
    public static void copiedTokenAndMalformedSnapshotAreRejectedWithoutChangingFrame(
            GameTestHelper helper) {
        // A save token must work only once: the removed board is copied, the original is refitted
        // and removed again, and the copy is then refused as "missing" with the frame left
        // unplayable.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeSmall(helper, owner);
        ItemStack fresh = new ItemStack(TTBoardItems.item("chess").get());
        helper.assertTrue(table.fitBoard(owner, fresh) == null, "could not fit initial board");
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(table.removeBoard(owner) == null, "could not save initial board");
            ItemStack first = findBoard(owner, "chess");
            // Copied before the original is consumed, so both stacks carry the same BoardSave
            // token.
            ItemStack copy = first.copy();
            helper.runAfterDelay(22L, () -> {
                helper.assertTrue(table.fitBoard(owner, first) == null,
                        "could not consume original save token");
                helper.runAfterDelay(22L, () -> {
                    // Empties the table so the copy is tried against a bare frame.
                    helper.assertTrue(table.removeBoard(owner) == null,
                            "could not clear table for token replay");
                    helper.runAfterDelay(22L, () -> {
                        helper.assertTrue("missing".equals(table.fitBoard(owner, copy))
                                        && copy.getCount() == 1 && !table.isPlayable(),
                                "a copied board token was accepted after its original was consumed");
                        // A hand-built snapshot with Version 99 is stored directly in the vault,
                        // giving a token that resolves; the table must still refuse it, also as
                        // "missing", and stay unplayable.
                        CompoundTag malformed = new CompoundTag();
                        malformed.putInt("Version", 99);
                        malformed.putString("Game", "chess");
                        malformed.putString("State", com.obvora.core.chess.ChessRules.INSTANCE
                                .initial().encode());
                        UUID badToken = com.obvora.neoforge.block.BoardGameSaves
                                .get(helper.getLevel()).put(malformed);
                        ItemStack bad = new ItemStack(TTBoardItems.item("chess").get());
                        // The item gets the same tag shape as a removed board: a single BoardSave
                        // UUID.
                        CompoundTag ref = new CompoundTag();
                        ref.putUUID("BoardSave", badToken);
                        bad.set(DataComponents.CUSTOM_DATA, CustomData.of(ref));
                        helper.assertTrue("missing".equals(table.fitBoard(owner, bad))
                                        && bad.getCount() == 1 && !table.isPlayable(),
                                "a malformed saved snapshot changed the empty frame");
                        helper.succeed();
                    });
                });
            });
        });
    }

    @GameTest(template = TEMPLATE)
    public static void removingBoardRefundsStakeBeforeReturningSavedBoard(GameTestHelper helper) {
        // A four-emerald stake is placed after the owner sits, then removing the board must clear
        // every stake and still return the board item.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeSmall(helper, owner);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        helper.assertTrue(table.fitBoard(owner, board) == null, "could not fit chess");
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(table.sit(owner, com.obvora.core.game.Player.ONE), "could not seat owner");
            ItemStack stake = new ItemStack(Items.EMERALD, 4);
            helper.assertTrue(table.stake(owner, stake) && stake.isEmpty(), "stake was not accepted");
            helper.assertTrue(table.removeBoard(owner) == null && !table.hasStakes(),
                    "board removal did not clear the stake");
            // Sums the counts of all stacks queued as pending for the owner.
            int held = table.pendingFor(owner.getUUID()).stream().mapToInt(ItemStack::getCount).sum();
            // Inventory plus nearby dropped emeralds plus pending must total 4, and held == 4
            // means the whole refund is pending with none also in the inventory or on the ground.
            helper.assertTrue(!findBoard(owner, "chess").isEmpty()
                            && totalEmeralds(helper, owner) + held == 4 && held == 4,
                    "stake was not refunded exactly once before the board item was returned");
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE)
    public static void breakingDuringInsertReturnsExactlyOneBoard(GameTestHelper helper) {
        // The table is broken while the insertion transition is still running, before any 22-tick
        // wait.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeSmall(helper, owner);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        helper.assertTrue(table.fitBoard(owner, board) == null && table.boardBusy(),
                "could not start board insertion");
        BlockPos absolute = helper.absolutePos(TABLE);
        // playerWillDestroy is called by hand before destroyBlock, in the order a player break
        // uses.
        BlockState state = helper.getLevel().getBlockState(absolute);
        ((SmallGameTableBlock) state.getBlock()).playerWillDestroy(
                helper.getLevel(), absolute, state, owner);
        // destroyBlock is called with drops off, so the one board counted must come from the
        // table's own handling and not from block loot.
        helper.getLevel().destroyBlock(absolute, false, owner);
        helper.assertTrue(helper.getLevel().getBlockState(absolute).is(Blocks.AIR)
                        && countDropped(helper, TTBoardItems.item("chess").get()) == 1,
                "breaking during insertion did not return exactly one board");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void removingBoardReturnsExactlyOneItemAfterTransition(GameTestHelper helper) {
        // Once removal returns exactly one board to the inventory, breaking the now empty table
        // must drop no further board.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTableBlockEntity table = placeSmall(helper, owner);
        ItemStack board = new ItemStack(TTBoardItems.item("chess").get());
        helper.assertTrue(table.fitBoard(owner, board) == null, "could not fit board");
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(table.removeBoard(owner) == null && !table.isPlayable(),
                    "board removal failed after the transition settled");
            helper.assertTrue(countInventory(owner, TTBoardItems.item("chess").get()) == 1,
                    "board removal returned more or fewer than one board item");
            helper.getLevel().destroyBlock(helper.absolutePos(TABLE), false, owner);
            helper.assertTrue(countDropped(helper, TTBoardItems.item("chess").get()) == 0,
                    "breaking during removal duplicated the returned board");
            helper.succeed();
        });
    }

    @GameTest(template = TEMPLATE)
    public static void expansionCompactBoardsFitTheirApprovedFrame(
            GameTestHelper helper) {
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // Each of these games is tried on a freshly placed small table: its item must report
        // tableSize 1, fit, empty the stack and set the rules id to the game.
        String[] games = {"shogi", "gomoku", "ludo", "sea_battle",
                "farkle", "dots_boxes", "dominoes", "gin_rummy", "cribbage"};
        for (String game : games) {
            // Runs on the first pass too, so every game starts from a cleared position.
            TableFixtures.clear(helper.getLevel(), helper.absolutePos(TABLE));
            GameTableBlockEntity table = placeSmall(helper, owner);
            BoardInsertItem item = TTBoardItems.byGame(game);
            ItemStack held = new ItemStack(item);
            helper.assertTrue(item.tableSize() == 1,
                    game + " item still requires a large frame");
            helper.assertTrue(table.fitBoard(owner, held) == null
                            && held.isEmpty() && table.rules().id().equals(game),
                    game + " did not fit the compact socket");
        }
        // Spades and klondike are only checked to still report a large frame; they are never
        // fitted here.
        for (String game : new String[]{"spades", "klondike"}) {
            helper.assertTrue(TTBoardItems.byGame(game).large(),
                    game + " must retain its large frame");
        }
        helper.succeed();
    }

    /**
     * Places a south-facing unfitted small table; setValue throws if a state lacks a property, so
     * the small table's state must carry the FITTED property declared on LargeGameTableBlock.
     */
    private static GameTableBlockEntity placeSmall(GameTestHelper helper, Player owner) {
        helper.setBlock(TABLE, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()
                .setValue(GameTableBlock.FACING, net.minecraft.core.Direction.SOUTH)
                .setValue(LargeGameTableBlock.FITTED, false));
        GameTableBlockEntity table = (GameTableBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(TABLE));
        helper.assertTrue(table != null, "small table did not create its block entity");
        // Ownership is set directly, so the mock player passes owner checks without having placed
        // the block.
        table.setOwner(owner);
        return table;
    }

    /**
     * Builds the large table as nine blocks; each gets PART_X and PART_Z equal to its offset plus
     * one, so offsets -1..1 become 0..2 and the centre is part (1,1), whose block entity is
     * returned.
     */
    private static GameTableBlockEntity placeLarge(GameTestHelper helper, Player owner) {
        net.minecraft.world.level.block.state.BlockState base = TTBlocks.LARGE_GAME_TABLE.get()
                .defaultBlockState()
                .setValue(GameTableBlock.FACING, net.minecraft.core.Direction.SOUTH)
                .setValue(LargeGameTableBlock.FITTED, false);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helper.setBlock(TABLE.offset(x, 0, z), base
                        .setValue(LargeGameTableBlock.PART_X, x + 1)
                        .setValue(LargeGameTableBlock.PART_Z, z + 1));
            }
        }
        GameTableBlockEntity table = (GameTableBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(TABLE));
        helper.assertTrue(table != null, "large table did not create its centre block entity");
        table.setOwner(owner);
        return table;
    }

    /**
     * Returns the first matching stack itself rather than a copy, so callers can pass it to
     * fitBoard and see it emptied; ItemStack.EMPTY when none is found.
     */
    private static ItemStack findBoard(Player player, String gameId) {
        Item item = TTBoardItems.item(gameId).get();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static int countInventory(Player player, Item item) {
        return player.getInventory().countItem(item);
    }

    /**
     * Counts emeralds both in the inventory and lying near the table, so a refund is found whether
     * it was inserted or dropped.
     */
    private static int totalEmeralds(GameTestHelper helper, Player player) {
        return player.getInventory().countItem(Items.EMERALD)
                + countDropped(helper, Items.EMERALD);
    }

    /**
     * Sums stack sizes of matching item entities within a box around TABLE grown by 5 blocks each
     * way, so one entity holding 3 items counts as 3.
     */
    private static int countDropped(GameTestHelper helper, Item item) {
        return helper.getLevel().getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        new AABB(helper.absolutePos(TABLE)).inflate(5.0)).stream()
                .filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }
}
