/*
 * Runs NeoForge game tests against the three-by-three large game table. They cover item placement
 * and its rollback, dismantling in survival and creative with the resulting drops, comparator
 * output, fitting a game by dealing, save and load, and chair linking with the inset shape. Each
 * test starts from the empty template and places the table by simulating an item use on the centre
 * position with a mock player. It then reads back the nine cells around that centre through shared
 * helpers. The table() helper only works once placement has created the centre block entity, so
 * placeLarge or useLargeTable must come first.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.cards.CardGameState;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTItems;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the "obvora" namespace, and the unprefixed template setting makes
 * "empty" resolve as written rather than with a class-name prefix.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class LargeTableTests {
    /**
     * Local position of the centre cell; the nine cells are this position offset by -1..1 in x and
     * z. Chairs and the comparator sit two blocks out, just past the outer ring.
     */
    private static final BlockPos TABLE = new BlockPos(1, 1, 1);
    private static final String TEMPLATE = "empty";

    private LargeTableTests() {}

    /**
     * A stack of two is used so that consuming exactly one item is visible as a count going from 2
     * to 1.
     */
    @GameTest(template = TEMPLATE)
    public static void itemPlacesNineCellsAndConsumesOne(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(TTItems.LARGE_GAME_TABLE.get(), 2);
        InteractionResult result = useLargeTable(helper, player, stack);

        helper.assertTrue(result.consumesAction(), "large table item use was not accepted: " + result);
        helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 1,
                "successful placement consumed the wrong number of items");
        helper.assertTrue(countParts(helper) == 9, "placement did not create all nine cells");
        // The centre must hold a GameTableBlockEntity, and the count check below confirms none of
        // the eight outer cells hold one too.
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(TABLE)) instanceof GameTableBlockEntity,
                "only the centre cell should own the table block entity");
        helper.assertTrue(countTableBlockEntities(helper) == 1,
                "large placement should create exactly one table block entity");
        assertPartCoordinates(helper);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void obstructedOuterCellRollsBackWithoutConsuming(GameTestHelper helper) {
        // Offset (-1, 0, -1) is the north-west corner cell, so placement must fail as a whole
        // rather than filling the other eight cells.
        BlockPos obstruction = TABLE.offset(-1, 0, -1);
        helper.setBlock(obstruction, Blocks.STONE.defaultBlockState());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(TTItems.LARGE_GAME_TABLE.get(), 2);

        InteractionResult result = useLargeTable(helper, player, stack);
        helper.assertTrue(!result.consumesAction(), "obstructed placement reported success: " + result);
        helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2,
                "obstructed placement consumed an item");
        helper.assertTrue(countParts(helper) == 0, "obstructed placement left partial table cells");
        helper.assertTrue(helper.getBlockState(obstruction).is(Blocks.STONE), "obstruction was changed");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void canceledMultiPlaceRollsBackAndListenerIsRemoved(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // While registered, this listener cancels every multi-place event, so the table item's
        // multi-cell placement should be refused and rolled back.
        Consumer<BlockEvent.EntityMultiPlaceEvent> canceler = event -> event.setCanceled(true);
        ItemStack canceled = new ItemStack(TTItems.LARGE_GAME_TABLE.get(), 2);
        // The finally block unregisters the listener even when an assertion throws, so a failure
        // here cannot leave placement cancelled for other tests.
        try {
            NeoForge.EVENT_BUS.addListener(BlockEvent.EntityMultiPlaceEvent.class, canceler);
            InteractionResult result = useLargeTable(helper, player, canceled);
            helper.assertTrue(!result.consumesAction(), "canceled multi-place reported success: " + result);
            helper.assertTrue(countParts(helper) == 0, "canceled placement left cells behind");
            // A cancelled placement must neither keep the item nor drop a replacement item into
            // the world, since either would let the player gain or lose furniture.
            helper.assertTrue(dropped(helper, TTItems.LARGE_GAME_TABLE.get()) == 0,
                    "cancellation spawned free furniture");
            helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 2,
                    "canceled placement consumed an item");
        } finally {
            NeoForge.EVENT_BUS.unregister(canceler);
        }

        // A fresh placement after unregistering proves the listener really left the bus; if it
        // were still attached, this use would be cancelled and leave zero cells.
        ItemStack afterCleanup = new ItemStack(TTItems.LARGE_GAME_TABLE.get(), 1);
        InteractionResult result = useLargeTable(helper, player, afterCleanup);
        helper.assertTrue(result.consumesAction() && countParts(helper) == 9,
                "multi-place cancellation listener was not cleaned up");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void survivalCenterMiningPaysOnlyOnce(GameTestHelper helper) {
        // placeLarge also fits a card game, without which sit and stake are refused (see the
        // unfitted-table test).
        Player player = placeLarge(helper, GameType.SURVIVAL);
        GameTableBlockEntity table = table(helper);
        helper.assertTrue(table.sit(player, com.obvora.core.game.Player.ONE), "could not seat player");
        helper.assertTrue(table.stake(player, new ItemStack(Items.EMERALD, 4)), "stake rejected");

        // Breaking the centre must remove all nine cells and drop one table item plus the four
        // staked emeralds, each paid exactly once.
        breakPart(helper, TABLE, player);

        helper.assertTrue(countParts(helper) == 0, "centre mining left parts");
        helper.assertTrue(dropped(helper, TTItems.LARGE_GAME_TABLE.get()) == 1,
                "centre mining paid furniture more than once");
        helper.assertTrue(dropped(helper, Items.EMERALD) == 4, "centre mining lost or duplicated stakes");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void edgeComparatorReceivesSeatChanges(GameTestHelper helper) {
        Player player = placeLarge(helper, GameType.SURVIVAL);
        GameTableBlockEntity table = table(helper);
        // The comparator faces south, so it reads the block to its south, which is the north edge
        // cell rather than the centre. This checks that seat changes reach comparators beside
        // outer cells.
        BlockPos comparator = TABLE.north(2);
        // A comparator needs a solid block beneath it to stay in place.
        helper.setBlock(comparator.below(), Blocks.STONE);
        helper.setBlock(comparator, Blocks.COMPARATOR.defaultBlockState()
                .setValue(ComparatorBlock.FACING, Direction.SOUTH));

        // Each check waits four ticks so the comparator's scheduled update has run before its
        // stored signal is read.
        helper.runAfterDelay(4, () -> {
            // The comparator block entity is captured once and reused in the nested callbacks; its
            // output signal is the last value it computed.
            ComparatorBlockEntity output = (ComparatorBlockEntity)
                    helper.getLevel().getBlockEntity(helper.absolutePos(comparator));
            helper.assertTrue(output != null && output.getOutputSignal() == 0,
                    "empty seats should have no comparator output");
            helper.assertTrue(table.sit(player, com.obvora.core.game.Player.ONE), "could not sit");
            helper.runAfterDelay(4, () -> {
                // With one player seated the signal is 1. The unfitted-table test later expects 2
                // with two seats, so the output tracks the number of occupied seats.
                helper.assertTrue(output.getOutputSignal() == 1, "edge comparator missed seating notification");
                table.stand(player);
                helper.runAfterDelay(4, () -> {
                    helper.assertTrue(output.getOutputSignal() == 0,
                            "edge comparator missed standing notification");
                    helper.succeed();
                });
            });
        });
    }

    @GameTest(template = TEMPLATE)
    public static void survivalOuterBreakDropsOneTableAndStakesOnce(GameTestHelper helper) {
        Player player = placeLarge(helper, GameType.SURVIVAL);
        GameTableBlockEntity table = table(helper);
        helper.assertTrue(table.sit(player, com.obvora.core.game.Player.ONE),
                "could not seat the survival breaker");
        ItemStack stake = new ItemStack(Items.EMERALD, 3);
        helper.assertTrue(table.stake(player, stake) && stake.isEmpty(), "stake was not accepted");

        // An outer corner is broken instead of the centre to check that breaking any cell
        // dismantles the whole table, including the centre block entity.
        breakPart(helper, TABLE.offset(-1, 0, -1), player);

        helper.assertTrue(countParts(helper) == 0
                && helper.getLevel().getBlockEntity(helper.absolutePos(TABLE)) == null,
                "survival outer break did not dismantle every cell");
        helper.assertTrue(dropped(helper, TTItems.LARGE_GAME_TABLE.get()) == 1,
                "survival dismantle should drop exactly one large table item");
        helper.assertTrue(dropped(helper, Items.EMERALD) == 3,
                "survival dismantle should drop the three emeralds exactly once");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void creativeCenterBreakDropsNoFurnitureAndStillClearsAll(GameTestHelper helper) {
        // In creative mode the table item itself must not drop, but stakes are player property and
        // must still come back exactly once.
        Player player = placeLarge(helper, GameType.CREATIVE);
        GameTableBlockEntity table = table(helper);
        helper.assertTrue(table.sit(player, com.obvora.core.game.Player.ONE),
                "could not seat the creative breaker");
        ItemStack stake = new ItemStack(Items.EMERALD, 2);
        helper.assertTrue(table.stake(player, stake) && stake.isEmpty(), "creative stake was not accepted");

        breakPart(helper, TABLE, player);

        helper.assertTrue(countParts(helper) == 0
                && helper.getLevel().getBlockEntity(helper.absolutePos(TABLE)) == null,
                "creative centre break did not dismantle every cell");
        helper.assertTrue(dropped(helper, TTItems.LARGE_GAME_TABLE.get()) == 0,
                "creative dismantle dropped furniture");
        helper.assertTrue(dropped(helper, Items.EMERALD) == 2,
                "creative dismantle should still drop the two stakes once");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void emptyLargeRejectsPlayUntilOperatorFitsCompatibleGame(GameTestHelper helper) {
        Player placer = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(TTItems.LARGE_GAME_TABLE.get(), 1);
        // This placement deliberately skips placeLarge so that no game is fitted and every
        // gameplay entry point can be shown to refuse.
        InteractionResult placement = useLargeTable(helper, placer, stack);
        helper.assertTrue(placement.consumesAction() && countParts(helper) == 9,
                "could not place the unfitted large table");
        GameTableBlockEntity table = table(helper);
        Player one = helper.makeMockPlayer(GameType.SURVIVAL);
        Player two = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.assertTrue(!table.isPlayable(), "an empty large table should not be playable");
        BlockPos centre = helper.absolutePos(TABLE);
        BlockState centreState = helper.getLevel().getBlockState(centre);
        helper.assertTrue(centreState.getAnalogOutputSignal(helper.getLevel(), centre) == 0,
                "empty large table comparator should be zero");
        helper.assertTrue(!table.sit(one, com.obvora.core.game.Player.ONE),
                "an unfitted large table accepted a seat");
        helper.assertTrue(!table.setSolo(one, true) && !table.setWatching(one, true),
                "empty furniture accepted gameplay mode/watcher");
        ItemStack stake = new ItemStack(Items.EMERALD, 2);
        // A refused stake must leave the offered stack untouched, so the count stays at 2.
        helper.assertTrue(!table.stake(one, stake) && stake.getCount() == 2,
                "empty furniture accepted or consumed a stake");
        helper.assertTrue(!table.move(one, 12, 28, null) && !table.newGame(one, "chess"),
                "empty furniture accepted a game action");
        // Dealing is the operator path that fits a game. A compact board game is rejected by the
        // large table, while the card game below is accepted.
        helper.assertTrue(!table.deal("chess", 1), "large table accepted incompatible compact board");
        helper.assertTrue(table.deal("crazy_eights", 42L), "operator deal should fit an empty large table");
        helper.assertTrue(table.isPlayable(), "operator deal did not fit the large table");

        helper.assertTrue(table.sit(one, com.obvora.core.game.Player.ONE)
                && table.sit(two, com.obvora.core.game.Player.TWO), "could not seat two players");
        helper.assertTrue(table.isPlayable(), "a seated large table should be playable");
        // The centre's comparator value counts seated players, so two seats give 2.
        helper.assertTrue(centreState.getAnalogOutputSignal(helper.getLevel(), centre) == 2,
                "seated large table comparator should count both seats");
        // Dealing again with two players seated must produce card state for exactly two hands.
        helper.assertTrue(table.deal("crazy_eights", 42L), "large table rejected a compatible card deal");
        helper.assertTrue(table.state() instanceof CardGameState cards && cards.players() == 2,
                "large table dealt the wrong number of card hands");
        // Once a game is fitted, a player's newGame request cannot swap in a different game.
        helper.assertTrue(!table.newGame(one, "go_19"), "UI action switched the physical fitted game");

        // Round trip: the saved tag is loaded into a fresh block entity at the same position and
        // state, then compared on playability, rule id and encoded game state.
        CompoundTag saved = table.saveWithoutMetadata(helper.getLevel().registryAccess());
        GameTableBlockEntity loaded = new GameTableBlockEntity(centre, table.getBlockState());
        loaded.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(loaded.isPlayable() && loaded.rules().id().equals(table.rules().id())
                && loaded.encoded().equals(table.encoded()), "fitted state failed save/load round trip");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void existingChairsInsetOnPlacementAndResetOnRemoval(GameTestHelper helper) {
        // Chairs are placed before the table, two blocks out on each side and facing inward, to
        // check that placement updates chairs that already exist.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            helper.setBlock(TABLE.relative(side, 2), TTBlocks.GAME_CHAIR.get().defaultBlockState()
                    .setValue(GameChairBlock.FACING, side.getOpposite()));
        }
        Player player = placeLarge(helper, GameType.SURVIVAL);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            helper.assertTrue(helper.getBlockState(TABLE.relative(side, 2)).getValue(GameChairBlock.INSET),
                    "existing chair was not inset: " + side);
        }
        // Removing the table must clear INSET on every chair it had linked.
        breakPart(helper, TABLE, player);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            helper.assertTrue(!helper.getBlockState(TABLE.relative(side, 2)).getValue(GameChairBlock.INSET),
                    "unlinked chair retained inset: " + side);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void cardinalChairsLinkAtTwoBlocksAndUseInsetGeometry(GameTestHelper helper) {
        placeLarge(helper, GameType.SURVIVAL);
        for (Direction tableFacing : Direction.Plane.HORIZONTAL) {
            // Every cell is rewritten with each of the four facings in turn, so seat assignment is
            // checked for all sixteen facing and side pairs.
            setTableFacing(helper, tableFacing);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos chairPos = TABLE.relative(side, 2);
                // The position is cleared to air first, so each pass starts from air rather than
                // from the chair left by the previous facing.
                helper.setBlock(chairPos, Blocks.AIR.defaultBlockState());
                BlockState chair = TTBlocks.GAME_CHAIR.get().defaultBlockState()
                        .setValue(GameChairBlock.FACING, side.getOpposite())
                        .setValue(GameChairBlock.INSET, true);
                helper.setBlock(chairPos, chair);
                Optional<GameChairBlock.Link> link = GameChairBlock.linkedTable(
                        helper.getLevel(), helper.absolutePos(chairPos), chair);
                helper.assertTrue(link.isPresent(),
                        "chair at " + side + " did not find the large table facing " + tableFacing);
                helper.assertTrue(link.get().table().getBlockPos().equals(helper.absolutePos(TABLE)),
                        "chair linked to the wrong root");
                // The expected seat comes from the same seatFor mapping the chair uses, so this
                // checks that linking resolves the table's facing and the chair's side
                // consistently.
                com.obvora.core.game.Player expected = GameChairBlock.seatFor(tableFacing, side);
                helper.assertTrue(link.get().seat() == expected,
                        "wrong cardinal seat for " + tableFacing + "/" + side);

                BlockState normal = chair.setValue(GameChairBlock.INSET, false);
                VoxelShape normalShape = normal.getShape(helper.getLevel(), helper.absolutePos(chairPos));
                VoxelShape insetShape = chair.getShape(helper.getLevel(), helper.absolutePos(chairPos));
                // The inset shape should move a quarter block toward the table along the chair's
                // facing axis. For a chair on the east side, facing west (stepX -1), the expected
                // shift is -0.25 on minX. For a chair on the north side, facing south (stepX 0,
                // stepZ +1), the code switches to minZ and expects +0.25.
                double expectedShift = side.getOpposite().getStepX() * 0.25;
                double actualShift = insetShape.bounds().minX - normalShape.bounds().minX;
                if (side.getOpposite().getStepX() == 0) {
                    expectedShift = side.getOpposite().getStepZ() * 0.25;
                    actualShift = insetShape.bounds().minZ - normalShape.bounds().minZ;
                }
                // A small tolerance absorbs floating-point error in the shape bounds.
                helper.assertTrue(Math.abs(actualShift - expectedShift) < 0.000001,
                        "inset shape did not move toward the large table");
            }
        }
        helper.succeed();
    }

    /**
     * Places the table with a single-item stack, asserts all nine cells exist, then fits a card
     * game by dealing so that seating and staking work. It returns the placing player for later
     * breaks.
     */
    private static Player placeLarge(GameTestHelper helper, GameType gameType) {
        Player player = helper.makeMockPlayer(gameType);
        ItemStack stack = new ItemStack(TTItems.LARGE_GAME_TABLE.get(), 1);
        InteractionResult result = useLargeTable(helper, player, stack);
        helper.assertTrue(result.consumesAction() && countParts(helper) == 9,
                "could not place the large table: " + result);
        helper.assertTrue(table(helper).deal("crazy_eights", 42L),
                "could not fit the large table for this test");
        return player;
    }

    /**
     * Puts the stack in the main hand and clicks the top face of the centre position. useOn runs
     * on the held stack itself, so callers can read the consumed count back from the hand, and the
     * tests expect the table's centre at TABLE.
     */
    private static InteractionResult useLargeTable(GameTestHelper helper, Player player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos clicked = helper.absolutePos(TABLE);
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(clicked), Direction.UP, clicked, false);
        return player.getItemInHand(InteractionHand.MAIN_HAND)
                .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Casts the centre block entity without checking its type, so callers must first ensure
     * placement succeeded; a missing entity comes back as null.
     */
    private static GameTableBlockEntity table(GameTestHelper helper) {
        return (GameTableBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(TABLE));
    }

    /**
     * Counts large-table blocks in the three-by-three area at the centre's height. The tests read
     * 9 as fully placed and 0 as fully removed; blocks outside this area are not seen.
     */
    private static int countParts(GameTestHelper helper) {
        int count = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (helper.getBlockState(TABLE.offset(x, 0, z)).getBlock() == TTBlocks.LARGE_GAME_TABLE.get()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts table block entities over the same nine cells, so the placement test can show that
     * only one cell owns one.
     */
    private static int countTableBlockEntities(GameTestHelper helper) {
        int count = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (helper.getLevel().getBlockEntity(helper.absolutePos(TABLE.offset(x, 0, z)))
                        instanceof GameTableBlockEntity) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Part coordinates are the offsets shifted into 0..2. For example, the north-west corner at
     * offset (-1, -1) must report PART_X 0 and PART_Z 0, and the centre reports 1 and 1.
     */
    private static void assertPartCoordinates(GameTestHelper helper) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockState state = helper.getBlockState(TABLE.offset(x, 0, z));
                helper.assertTrue(state.getBlock() == TTBlocks.LARGE_GAME_TABLE.get()
                        && state.getValue(LargeGameTableBlock.PART_X) == x + 1
                        && state.getValue(LargeGameTableBlock.PART_Z) == z + 1,
                        "wrong part coordinate at " + x + "," + z);
            }
        }
    }

    /**
     * Rewrites FACING on every cell in place. setValue fails on a state without that property, so
     * this must run only after all nine cells are the large table.
     */
    private static void setTableFacing(GameTestHelper helper, Direction facing) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = TABLE.offset(x, 0, z);
                BlockState state = helper.getBlockState(pos);
                helper.setBlock(pos, state.setValue(LargeGameTableBlock.FACING, facing));
            }
        }
    }

    /**
     * Calls playerWillDestroy before destroyBlock, matching the order of a real player break.
     * Because destroyBlock is told not to drop loot, any drops the tests count come from the
     * table's own break handling.
     */
    private static void breakPart(GameTestHelper helper, BlockPos local, Player player) {
        BlockPos absolute = helper.absolutePos(local);
        BlockState state = helper.getLevel().getBlockState(absolute);
        ((LargeGameTableBlock) state.getBlock()).playerWillDestroy(helper.getLevel(), absolute, state, player);
        helper.getLevel().destroyBlock(absolute, false, player);
    }

    /**
     * Sums item counts, not entity counts, over item entities of the given item within five blocks
     * of the centre. A stake dropped as one entity of four or as several smaller entities both
     * count as 4.
     */
    private static int dropped(GameTestHelper helper, Item item) {
        AABB area = new AABB(helper.absolutePos(TABLE)).inflate(5);
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }
}
