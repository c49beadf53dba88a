package com.obvora.neoforge.gametest;

import com.obvora.core.cards.CardGameState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.crazyeights.CrazyEightsRules;
import com.obvora.core.game.Player;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTTags;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world checks of the table's rules, run by the game server itself.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public class GameTableTests {

    /**
     * At (1,1,1), all four horizontal neighbours, including TABLE.north(), keep non-negative
     * relative coordinates inside the template.
     */
    private static final BlockPos TABLE = new BlockPos(1, 1, 1);
    private static final String TEMPLATE = "empty";

    /** The chair's outline turns with its facing and matches its collision shape. */
    @GameTest(template = TEMPLATE)
    public static void detailedChairShapeFollowsFacing(GameTestHelper helper) {
        for (var facing : Direction.Plane.HORIZONTAL) {
            var chair = TTBlocks.GAME_CHAIR.get().defaultBlockState().setValue(GameChairBlock.FACING, facing);
            helper.setBlock(TABLE, chair);
            var shape = chair.getShape(helper.getLevel(), helper.absolutePos(TABLE));

            // Facing steps are -1, 0 or 1, so each probe sits 0.375 from the centre along the
            // facing axis. For NORTH (stepZ = -1), the back probe is at z = 0.875 and the front
            // probe at z = 0.125. The back is on the side the chair faces away from.
            double backX = 0.5 - facing.getStepX() * 0.375;
            double backZ = 0.5 - facing.getStepZ() * 0.375;
            double frontX = 0.5 + facing.getStepX() * 0.375;
            double frontZ = 0.5 + facing.getStepZ() * 0.375;
            helper.assertTrue(chairContains(shape, backX, 1.25, backZ), "back missing for " + facing);
            helper.assertTrue(!chairContains(shape, frontX, 1.25, frontZ), "invisible front wall for " + facing);
            helper.assertTrue(!chairContains(shape, 0.5, 0.25, 0.5), "under-seat opening filled");
            // 1.4375 is 23/16 of a block, so the outline rises above the block space. The probes
            // at y = 1.25 rely on that. The tolerance allows for double rounding in the shape's
            // bounds.
            helper.assertTrue(Math.abs(shape.bounds().maxY - 1.4375) < 1.0E-6,
                    "crest height does not match model");
            var collision = chair.getCollisionShape(helper.getLevel(), helper.absolutePos(TABLE));
            // A NOT_SAME join is empty only when the two shapes cover exactly the same space. Any
            // extra or missing box in either shape makes this fail.
            helper.assertTrue(!Shapes.joinIsNotEmpty(collision, shape, BooleanOp.NOT_SAME),
                    "collision and interaction outline disagree");
        }

        // This is the control for the loop above. A SOUTH chair's front is at z = 0.875, which is
        // where a NORTH chair's back sits. If the shape ignored FACING, this point would be solid
        // and the assertion would fail.
        var unsupported = TTBlocks.GAME_CHAIR.get().defaultBlockState()
                .setValue(GameChairBlock.FACING, Direction.SOUTH);
        var unsupportedShape = unsupported.getShape(helper.getLevel(), helper.absolutePos(TABLE));
        helper.assertTrue(!chairContains(unsupportedShape, 0.5, 1.25, 0.875),
                "unrotated-shape negative control did not fail");
        helper.succeed();
    }

    /**
     * A point is tested by intersecting the shape with a cube 0.002 wide centred on it. A probe
     * lying right on a box face can therefore still count as inside.
     */
    private static boolean chairContains(VoxelShape shape, double x, double y, double z) {
        return Shapes.joinIsNotEmpty(shape, Shapes.box(
                x - 0.001, y - 0.001, z - 0.001,
                x + 0.001, y + 0.001, z + 0.001), BooleanOp.AND);
    }

    private static final int E2 = ChessState.parseSquare("e2");
    private static final int E4 = ChessState.parseSquare("e4");
    private static final int E7 = ChessState.parseSquare("e7");
    private static final int E5 = ChessState.parseSquare("e5");

    /** Places a fitted chess table and returns it. */
    private static GameTableBlockEntity placeTable(GameTestHelper helper) {
        return placeTable(helper, "chess");
    }

    /** Places a fitted table set up for the given game and returns it. */
    private static GameTableBlockEntity placeTable(GameTestHelper helper, String game) {
        return TableFixtures.fitted(helper.getLevel(), helper.absolutePos(TABLE), game);
    }

    /**
     * One player may stand in for the whole table, controlling every seat.
     */
    @GameTest(template = TEMPLATE)
    public static void playingAloneControlsEverySide(GameTestHelper helper) {
        var table = placeTable(helper);
        var alone = helper.makeMockPlayer(GameType.SURVIVAL);
        var interloper = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.assertTrue(table.sit(alone, Player.ONE), "could not take seat ONE");
        // Sitting in another seat moves the player, so the seat set holds exactly TWO rather than
        // both seats.
        helper.assertTrue(table.sit(alone, Player.TWO) && table.seatsOf(alone.getUUID()).equals(java.util.Set.of(Player.TWO)),
                "a player should hold one seat at a time");
        helper.assertTrue(table.sit(alone, Player.ONE) && table.seatsOf(alone.getUUID()).equals(java.util.Set.of(Player.ONE)),
                "could not move back to seat ONE");
        // Only a seated player may switch to playing alone.
        helper.assertTrue(!table.setSolo(interloper, true),
                "somebody unseated switched the table to playing alone");

        helper.assertTrue(table.setSolo(alone, true) && table.isSolo(), "could not play alone");
        // Both sides are the one player's to move, whatever colour they last held.
        helper.assertTrue(table.move(alone, E2, E4, null), "e4");
        // After e4 it is Black's turn. Alone holds only seat ONE, so this passes only because solo
        // controls every side.
        helper.assertTrue(table.canMove(alone.getUUID()) && table.move(alone, E7, E5, null),
                "playing alone should control Black too");
        helper.assertTrue(table.controlledSeats(alone.getUUID()).contains(Player.TWO), "alone, every seat is controlled");

        // The table is the player's: nobody else may sit down, and nobody moves
        // what they didn't sit for.
        helper.assertTrue(!table.sit(interloper, Player.TWO), "somebody sat at a table being played alone");
        // standFrom reports false when the seat is not held by the caller.
        helper.assertTrue(!table.standFrom(interloper, Player.ONE), "standing from a seat not held did something");

        // Standing up from the seat also ends playing alone.
        helper.assertTrue(table.standFrom(alone, Player.ONE) && !table.isSeated(alone.getUUID()) && !table.isSolo(),
                "getting up should free the seat and end playing alone");

        // Playing alone can be switched off again, opening the other seats.
        table.sit(alone, Player.ONE);
        helper.assertTrue(table.setSolo(alone, true), "could not play alone again");
        helper.assertTrue(table.setSolo(alone, false) && !table.isSolo(), "could not open the seats");
        helper.assertTrue(table.sit(interloper, Player.TWO), "could not sit once the seats were open");
        // ...and the table can only be played alone with nobody else seated.
        helper.assertTrue(!table.setSolo(alone, true), "playing alone should need the table to oneself");

        // Without solo, turns are enforced: moving for Black needs Black seated.
        helper.assertTrue(table.canMove(alone.getUUID()) && !table.canMove(interloper.getUUID()), "White to move");
        // The position from the solo moves carries over, so it is White's turn here. After Nf3,
        // only the Black seat may move.
        helper.assertTrue(table.move(alone, ChessState.parseSquare("g1"), ChessState.parseSquare("f3"), null), "Nf3");
        helper.assertTrue(!table.canMove(alone.getUUID()) && table.canMove(interloper.getUUID()),
                "with Black seated, White must not move for Black");

        // Solo also carries a hand count, clamped to what the game supports.
        table = placeTable(helper, "crazy_eights");
        helper.assertTrue(table.sit(alone, Player.ONE), "could not sit at the card table");
        // The extra count sets how many hands a solo deal gets. It is checked after the deal
        // below.
        helper.assertTrue(table.setSolo(alone, true, 3), "could not ask for three hands");
        helper.assertTrue(table.newGame(alone, "crazy_eights"), "could not deal alone");
        helper.assertTrue(((CardGameState) table.state()).players() == 3, "three hands should have been dealt");
        helper.assertTrue(table.canMove(alone.getUUID()), "alone, every hand is the player's");
        // An out-of-range request is accepted and clamped, not refused: 9 becomes 4 for Crazy
        // Eights.
        helper.assertTrue(table.setSolo(alone, true, 9) && table.playersFor(table.rules()) == 4,
                "the count should clamp to the game's most");
        helper.succeed();
    }

    /** Seats are enforced, turns are enforced, bystanders watch, resets need a seat. */
    @GameTest(template = TEMPLATE)
    public static void seatsAndTurnsAreEnforced(GameTestHelper helper) {
        var table = placeTable(helper);
        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        var black = helper.makeMockPlayer(GameType.SURVIVAL);
        var bystander = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.assertTrue(table.sit(white, Player.ONE), "white could not sit");
        helper.assertTrue(table.sit(black, Player.TWO), "black could not sit");

        helper.assertTrue(!table.move(black, E7, E5, null), "black moved on white's turn");
        helper.assertTrue(!table.move(bystander, E2, E4, null), "a bystander moved");
        helper.assertTrue(table.move(white, E2, E4, null), "white's move rejected");
        // This is Black's turn, and e7 holds a Black pawn, so White is refused on both counts.
        helper.assertTrue(!table.move(white, E7, E5, null), "white moved black's piece");
        helper.assertTrue(table.move(black, E7, E5, null), "black's move rejected");

        // Resetting a live table is for seated players only...
        helper.assertTrue(!table.newGame(bystander, "chess"), "a bystander reset a seated table");

        // ...and so is starting one, even at an empty table.
        table.stand(black);
        table.stand(white);
        // An empty table is not open to everyone: a game may only be started by someone seated.
        helper.assertTrue(!table.newGame(bystander, "chess"), "a bystander started a game at an empty table");
        table.sit(white, Player.ONE);
        table.sit(black, Player.TWO);

        // Unknown game ids are refused.
        helper.assertTrue(!table.newGame(black, "not_a_game"), "an unknown game id was accepted");

        helper.assertTrue(table.newGame(black, "chess"), "a seated player could not start a game");
        // lastFrom is -1 when there is no last move to show.
        helper.assertTrue(table.moveCount() == 0 && table.lastFrom() == -1, "new game did not reset counters");
        // A new game keeps the seats as they were.
        helper.assertTrue(table.isSeated(white.getUUID(), Player.ONE), "new game emptied a seat");

        helper.assertTrue(table.stand(white), "white could not stand");
        // stand returns whether anything changed, so a second call is false.
        helper.assertTrue(!table.stand(white), "standing twice reported a change");
        helper.assertTrue(table.seat(Player.ONE) == null, "seat ONE still held after standing");
        helper.assertTrue(table.sit(bystander, Player.ONE), "a freed seat could not be taken");
        helper.succeed();
    }

    /** The whole table — game, position, seats — survives a world save and reload. */
    @GameTest(template = TEMPLATE)
    public static void tableSurvivesSaveAndLoad(GameTestHelper helper) {
        var table = placeTable(helper);
        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        var black = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.assertTrue(table.sit(white, Player.ONE), "white could not sit");
        helper.assertTrue(table.sit(black, Player.TWO), "black could not sit");
        helper.assertTrue(table.move(white, E2, E4, null), "the saved position did not advance");

        var saved = table.saveWithoutMetadata(helper.getLevel().registryAccess());
        // A fresh entity at the same position and block state stands in for the reloaded chunk.
        var loaded = new GameTableBlockEntity(helper.absolutePos(TABLE), table.getBlockState());
        loaded.loadWithComponents(saved, helper.getLevel().registryAccess());

        // syncKey sums up everything compared below. A mismatch prints both keys for diagnosis.
        helper.assertTrue(loaded.syncKey().equals(table.syncKey()),
                "reloaded table differs: " + loaded.syncKey() + " vs " + table.syncKey());
        helper.assertTrue(loaded.rules().id().equals("chess"), "reloaded game id is wrong");
        helper.assertTrue(loaded.state().equals(table.state()), "reloaded position differs");
        helper.assertTrue(loaded.seatName(Player.ONE).equals(table.seatName(Player.ONE)), "seat name lost");
        helper.succeed();
    }

    /**
     * A card game is private: the server holds every hand, and only the view each
     * client is entitled to ever leaves it — whatever path the state takes out.
     */
    @GameTest(template = TEMPLATE)
    public static void cardGameNeedsSeatsAndHidesHands(GameTestHelper helper) {
        var table = placeTable(helper, "crazy_eights");
        var a = helper.makeMockPlayer(GameType.SURVIVAL);
        var b = helper.makeMockPlayer(GameType.SURVIVAL);
        var c = helper.makeMockPlayer(GameType.SURVIVAL);

        // A card game does not start at an empty table.
        helper.assertTrue(!table.newGame(a, "crazy_eights"), "a card game started with nobody seated");
        helper.assertTrue(table.sit(a, Player.ONE), "a could not sit");

        // One seat is not enough either.
        helper.assertTrue(!table.newGame(a, "crazy_eights"), "a card game started with one seat");

        // Card games need players who sit next to each other around the table: a
        // gap cuts the run short, however many hands there are in all.
        helper.assertTrue(table.sit(c, Player.THREE), "c could not take seat THREE");
        // With ONE and THREE held and TWO empty, the count is 0, not 1. A gap disqualifies the
        // seating rather than shortening it to the seats before the gap.
        helper.assertTrue(table.playersFor(CrazyEightsRules.INSTANCE) == 0,
                "seats with a gap counted as contiguous");
        helper.assertTrue(table.sit(b, Player.TWO), "b could not sit");
        helper.assertTrue(table.playersFor(CrazyEightsRules.INSTANCE) == 3,
                "three contiguous seats not counted");

        helper.assertTrue(table.newGame(a, "crazy_eights"), "a seated player could not deal");
        var full = table.state();
        helper.assertTrue(full.isFullView(), "the server does not hold the full state");
        // Three seated players get five cards each.
        helper.assertTrue(full instanceof CardGameState cards
                && cards.players() == 3 && cards.handSize(Player.THREE) == 5,
                "deal is wrong: " + table.encoded());

        // Each seated player is sent only their own hand; a spectator gets none.
        var mine = (CardGameState) full.viewFor(table.seatsOf(a.getUUID()));
        helper.assertTrue(mine.handVisible(Player.ONE) && !mine.handVisible(Player.TWO), "view for a is wrong");
        // A hidden hand reads as an empty list, not as null.
        helper.assertTrue(mine.hand(Player.ONE).size() == 5 && mine.hand(Player.TWO).isEmpty(),
                "a sees b's hand");

        // The update tag synced to clients carries no hand the receiver may not see.
        var sync = table.getUpdateTag(helper.getLevel().registryAccess());
        // The update tag goes to every client in range, so its "State" must be the spectator view.
        // It carries no hand at all, not even ONE's.
        var synced = (CardGameState) CrazyEightsRules.INSTANCE.parse(sync.getString("State"));
        helper.assertTrue(!synced.isFullView() && !synced.handVisible(Player.ONE) && !synced.handVisible(Player.TWO),
                "the update tag leaks hands: " + sync.getString("State"));
        // Hidden hands still leave public counts, such as the draw pile size, intact in the
        // spectator view.
        helper.assertTrue(synced.drawPileSize() == ((CardGameState) full).drawPileSize(),
                "the spectator view has the wrong draw pile count");

        // The world save, by contrast, keeps the full state.
        var saved = table.saveWithoutMetadata(helper.getLevel().registryAccess());
        // The save, unlike the update tag, stores the full state so that hands come back after a
        // reload.
        helper.assertTrue(CrazyEightsRules.INSTANCE.parse(saved.getString("State")).isFullView(),
                "the world save lost the full state");

        // Only the holder of the hand to move may make a move — which is now
        // seat ONE's.
        helper.assertTrue(!table.move(b, -1, -1, "draw"), "b drew on a's turn");
        helper.assertTrue(table.canMove(a.getUUID()), "a cannot move on a's turn");
        helper.succeed();
    }

    /** The placer owns the table; the owner and seated players may free a seat. */
    @GameTest(template = TEMPLATE)
    public static void ownerAndOperatorsManageTheTable(GameTestHelper helper) {
        var table = placeTable(helper);
        var owner = helper.makeMockPlayer(GameType.SURVIVAL);
        var a = helper.makeMockPlayer(GameType.SURVIVAL);
        var b = helper.makeMockPlayer(GameType.SURVIVAL);

        table.setOwner(owner);
        helper.assertTrue(table.isOwner(owner.getUUID()) && table.canManage(owner), "owner not recorded");
        helper.assertTrue(!table.canManage(a), "a stranger can manage the table");

        var c = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.assertTrue(table.sit(a, Player.ONE) && table.sit(b, Player.TWO),
                "could not seat a and b");

        // A stranger can't dump somebody off the table...
        helper.assertTrue(!table.kick(c, Player.TWO), "a stranger freed a seat");
        // ...but any seated player may free a seat.
        helper.assertTrue(table.kick(a, Player.TWO), "a seated player could not free an offline seat");
        helper.assertTrue(table.sit(b, Player.TWO), "b could not sit back down");
        // A vacant seat does not need kicking.
        helper.assertTrue(!table.kick(owner, Player.THREE), "kicked an empty seat");
        // The owner, too, may free a seat.
        helper.assertTrue(table.kick(owner, Player.TWO), "the owner could not free a seat");
        helper.assertTrue(table.seat(Player.TWO) == null, "seat TWO still held after the kick");

        // The owner may reset an occupied table.
        helper.assertTrue(table.newGame(owner, "chess"), "the owner could not reset an occupied table");

        // One seat held reads 1.
        helper.assertTrue(table.analogSignal() == 1, "comparator should count one seat: " + table.analogSignal());
        helper.succeed();
    }

    /** A seat grabbed by a player who walks away frees itself after the time-out. */
    @GameTest(template = TEMPLATE)
    public static void offlineSeatsExpire(GameTestHelper helper) {
        var table = placeTable(helper);
        var a = helper.makeMockPlayer(GameType.SURVIVAL);
        long now = helper.getLevel().getGameTime();
        helper.assertTrue(table.sit(a, Player.ONE), "a could not sit");

        // Within the grace period nothing happens.
        helper.assertTrue(!table.expireSeats(now + 100), "a seat expired after five seconds");
        helper.assertTrue(table.isSeated(a.getUUID(), Player.ONE), "seat lost early");

        // Past the time-out the seat is reclaimed.
        helper.assertTrue(table.expireSeats(now + GameTableBlockEntity.SEAT_TIMEOUT_TICKS + 1), "an offline seat did not expire after the timeout");
        helper.assertTrue(table.seat(Player.ONE) == null, "expired seat still held");
        // The comparator drops with the seat.
        helper.assertTrue(table.analogSignal() == 0, "comparator should read an empty table");
        helper.succeed();
    }

    /**
     * Stakes are taken before the first move, and the winner gets the pot.
     */
    @GameTest(template = TEMPLATE)
    public static void stakesGoToTheWinner(GameTestHelper helper) {
        var table = placeTable(helper);
        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        var black = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(white, Player.ONE);
        table.sit(black, Player.TWO);

        var whiteStake = new ItemStack(Items.EMERALD, 5);
        var blackStake = new ItemStack(Items.EMERALD, 3);
        // A stack that is not a valid stake is refused with false.
        helper.assertTrue(!table.stake(white, new ItemStack(Items.DIRT, 5)), "dirt was accepted as a stake");
        // An accepted stake is taken from the stack passed in, which is left empty.
        helper.assertTrue(table.stake(white, whiteStake) && whiteStake.isEmpty(), "white's stake was not taken");
        helper.assertTrue(table.stake(black, blackStake) && blackStake.isEmpty(), "black's stake was not taken");
        helper.assertTrue(table.stake(Player.ONE).getCount() == 5 && table.stake(Player.TWO).getCount() == 3,
                "stakes recorded wrongly");
        helper.assertTrue(table.hasStakes() && table.stakesOpen(), "stakes should be open before the first move");

        // f3, then e5, g4 and Qh4# below, is fool's mate. It is the shortest game Black can win,
        // which keeps the test quick.
        helper.assertTrue(table.move(white, ChessState.parseSquare("f2"), ChessState.parseSquare("f3"), null), "f3");
        helper.assertTrue(!table.stakesOpen(), "stakes still open after the first move");
        // A late arrival may not raise the pot once the game has a position.
        helper.assertTrue(!table.stake(black, new ItemStack(Items.EMERALD, 1)), "a stake was accepted mid-game");
        // In play, the comparator reads 15.
        helper.assertTrue(table.analogSignal() == 15, "comparator should read in-play");

        // Fool's mate — Black wins.
        helper.assertTrue(table.move(black, E7, E5, null), "e5");
        helper.assertTrue(table.move(white, ChessState.parseSquare("g2"), ChessState.parseSquare("g4"), null), "g4");
        helper.assertTrue(table.move(black, ChessState.parseSquare("d8"), ChessState.parseSquare("h4"), null), "Qh4#");

        // Only Player.TWO counts as a win here; a draw or no result reads as null.
        helper.assertTrue(table.state().status().winner().orElse(null) == Player.TWO, "Black should have won");
        helper.assertTrue(!table.hasStakes(), "stakes were not settled");
        // The pot is held for the winner rather than dropped on the floor.
        var around = new net.minecraft.world.phys.AABB(helper.absolutePos(TABLE)).inflate(2);
        int emeralds = helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, around).stream()
                .filter(e -> e.getItem().is(Items.EMERALD))
                .mapToInt(e -> e.getItem().getCount()).sum();
        // pendingFor lists what is owed to a player and not yet handed over.
        int held = table.pendingFor(black.getUUID()).stream().mapToInt(ItemStack::getCount).sum();
        // The pot is 5 + 3 = 8 emeralds. All of it must be held for Black, and none may lie as
        // item entities within two blocks of the table.
        helper.assertTrue(emeralds == 0 && held == 8, "expected a held pot of 8 emeralds, found "
                + held + " held, " + emeralds + " dropped");
        helper.assertTrue(table.pendingFor(white.getUUID()).isEmpty(), "the loser was owed part of the pot");
        helper.succeed();
    }

    /**
     * The debug tools: any position can be set by FEN, and any game re-dealt
     * from a seed.
     */
    @GameTest(template = TEMPLATE)
    public static void debugPositionsAndSeededDeals(GameTestHelper helper) {
        var table = placeTable(helper);
        var one = helper.makeMockPlayer(GameType.SURVIVAL);
        var two = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(one, Player.ONE);
        table.sit(two, Player.TWO);

        // Garbage is refused before it touches the table.
        String before = table.encoded();
        helper.assertTrue(!table.setPosition("not a position"), "garbage was accepted as a position");
        helper.assertTrue(table.encoded().equals(before), "a refused position changed the table");

        // A legal but arbitrary position: the table can be anywhere a FEN takes it.
        helper.assertTrue(table.setPosition("4k3/P7/8/8/8/8/8/4K3 w - - 0 1"), "a FEN was refused");
        // Setting a position counts as a game in progress, so stakes close just as they do after a
        // first move.
        helper.assertTrue(table.inPlay() && !table.stakesOpen(), "a set position should count as in play");
        // The promotion piece is named by word in the promotion slot.
        helper.assertTrue(table.move(one, ChessState.parseSquare("a7"), ChessState.parseSquare("a8"), "queen"),
                "could not promote from the set position");
        helper.assertTrue(table.state().pieceAt(ChessState.parseSquare("a8")) != null, "no piece on a8");

        // Seeded deals are reproducible.
        table = placeTable(helper, "crazy_eights");
        table.sit(one, Player.ONE);
        table.sit(two, Player.TWO);
        helper.assertTrue(table.deal("crazy_eights", 42), "could not deal with two seats filled");
        String first = table.encoded();
        // The same seed must produce the same encoded deal both times.
        helper.assertTrue(table.deal("crazy_eights", 42) && table.encoded().equals(first),
                "seed 42 dealt differently twice");
        // A deal, even a debug one, starts a fresh game, so the move count resets and stakes
        // reopen.
        helper.assertTrue(table.moveCount() == 0 && table.stakesOpen(), "a fresh deal should open the stakes");

        // The debug deal still needs enough seats filled.
        table.stand(two);
        // A debug deal still checks the seat minimum; one player is not enough for Crazy Eights.
        helper.assertTrue(!table.deal("crazy_eights", 42), "dealt a card game to one seat");
        helper.succeed();
    }

    /** The comparator's signal moves with the table's state. */
    @GameTest(template = TEMPLATE)
    public static void comparatorReadsTheTable(GameTestHelper helper) {
        var table = placeTable(helper);
        var pos = helper.absolutePos(TABLE);
        // The block state is read once. Later readings rely on seating and moves not replacing it.
        var state = helper.getLevel().getBlockState(pos);
        helper.assertTrue(state.hasAnalogOutputSignal(), "the table should have a comparator output");
        helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), pos) == 0, "an empty table should read 0");

        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        var black = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(white, Player.ONE);
        helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), pos) == 1, "one seat should read 1");
        table.sit(black, Player.TWO);
        helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), pos) == 2, "two seats should read 2");

        // A game under way reads 15.
        table.move(white, E2, E4, null);
        helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), pos) == 15, "a game under way should read 15");

        // A finished game falls back to counting seats: fool's mate.
        table.newGame(white, "chess");
        table.move(white, ChessState.parseSquare("f2"), ChessState.parseSquare("f3"), null);
        table.move(black, E7, E5, null);
        table.move(white, ChessState.parseSquare("g2"), ChessState.parseSquare("g4"), null);
        table.move(black, ChessState.parseSquare("d8"), ChessState.parseSquare("h4"), null);
        helper.assertTrue(table.state().status().isOver(), "the game should be over");
        helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), pos) == 2,
                "a finished game should read the seat count");
        helper.succeed();
    }

    /** Seats, stakes and the owner reach the client mirror without waiting for a save. */
    @GameTest(template = TEMPLATE)
    public static void updateTagCarriesSeatsAndStakes(GameTestHelper helper) {
        var table = placeTable(helper);
        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        var black = helper.makeMockPlayer(GameType.SURVIVAL);
        table.setOwner(white);
        table.sit(white, Player.ONE);
        table.sit(black, Player.TWO);
        table.stake(white, new ItemStack(Items.EMERALD, 4));
        table.stake(black, new ItemStack(Items.EMERALD, 2));

        var tag = table.getUpdateTag(helper.getLevel().registryAccess());
        // Seats are stored as UUIDs under "Seat1" and "Seat2", and the owner under "Owner".
        helper.assertTrue(tag.hasUUID("Seat1") && tag.hasUUID("Seat2"), "both seats should be in the update tag");
        helper.assertTrue(tag.hasUUID("Owner"), "the owner should be in the update tag");
        // Stakes travel as one compound per stake in "Items", so two stakes make a list of two.
        helper.assertTrue(tag.getList("Items", Tag.TAG_COMPOUND).size() == 2, "both stakes should be in the update tag");

        // What a client would build from it shows the same table.
        var mirror = new GameTableBlockEntity(helper.absolutePos(TABLE), table.getBlockState());
        // Loading the update tag into a fresh entity is what a client does on receiving it.
        mirror.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(mirror.isSeated(white.getUUID(), Player.ONE)
                && mirror.isSeated(black.getUUID(), Player.TWO), "the mirror should show both seats");
        helper.assertTrue(mirror.stake(Player.ONE).getCount() == 4 && mirror.stake(Player.TWO).getCount() == 2,
                "the mirror should show both stakes");
        helper.assertTrue(mirror.isOwner(white.getUUID()), "the mirror should know the owner");
        helper.succeed();
    }

    /** High Rollers' chips are in the stakes tag and stake like anything else. */
    @GameTest(template = TEMPLATE)
    public static void highRollersChipsStake(GameTestHelper helper) {
        var chip = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("highrollers", "chip_red"));
        // High Rollers is optional. Without it the test logs and passes, so runs that don't have
        // it don't fail.
        if (chip.isEmpty()) {
            ObvoRa.LOGGER.info("High Rollers is not installed in this run; its chips cannot be tested");
            helper.succeed();
            return;
        }

        var table = placeTable(helper);
        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(white, Player.ONE);

        var chips = new ItemStack(chip.get(), 10);
        // The chip must be in the stakes tag for this to test anything beyond a refusal.
        helper.assertTrue(chips.is(TTTags.STAKES), "a red chip should be in #obvora:stakes");
        helper.assertTrue(table.stake(white, chips) && chips.isEmpty(), "chips were not taken as a stake");
        helper.assertTrue(table.stake(Player.ONE).is(chip.get()) && table.stake(Player.ONE).getCount() == 10,
                "the stake should be ten red chips");
        helper.succeed();
    }

    /** A chair's seat number follows the table it faces, in every orientation. */
    @GameTest(template = TEMPLATE)
    public static void chairsAreTheTableSeats(GameTestHelper helper) {
        for (var tableFacing : Direction.Plane.HORIZONTAL) {
            // An unfitted small table, turned to each facing in turn.
            helper.setBlock(TABLE, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()
                .setValue(com.obvora.neoforge.block.GameTableBlock.FACING, tableFacing)
                .setValue(com.obvora.neoforge.block.LargeGameTableBlock.FITTED, false));

            for (var chairSide : Direction.Plane.HORIZONTAL) {
                var chairPos = TABLE.relative(chairSide);
                // The chair faces the opposite of its side, that is, toward the table. For a NORTH
                // table, a chair on the north is ONE, south is TWO, east (clockwise of north) is
                // THREE and west is FOUR.
                var chair = TTBlocks.GAME_CHAIR.get().defaultBlockState()
                    .setValue(GameChairBlock.FACING, chairSide.getOpposite());
                helper.setBlock(chairPos, chair);

                var link = GameChairBlock.linkedTable(helper.getLevel(), helper.absolutePos(chairPos), chair);
                helper.assertTrue(link.isPresent(), "a chair facing the table should find it");

                // The table's front is ONE, its back TWO, its clockwise side THREE, the last FOUR.
                var expected = chairSide == tableFacing ? Player.ONE
                    : chairSide == tableFacing.getOpposite() ? Player.TWO
                    : chairSide == tableFacing.getClockWise() ? Player.THREE
                    : Player.FOUR;
                helper.assertTrue(link.get().seat() == expected,
                    "table facing " + tableFacing + ", chair on its " + chairSide + " side should be seat " + expected);
                // The link must name this table, not just some table.
                helper.assertTrue(link.get().table().getBlockPos().equals(helper.absolutePos(TABLE)), "wrong table");
            }
        }

        // A chair facing away from the table is just a chair.
        var away = TTBlocks.GAME_CHAIR.get().defaultBlockState().setValue(GameChairBlock.FACING, Direction.NORTH);
        helper.setBlock(TABLE.north(), away);
        helper.assertTrue(GameChairBlock.linkedTable(helper.getLevel(),
            helper.absolutePos(TABLE.north()), away).isEmpty(),
            "a chair facing away should not link to the table");
        helper.succeed();
    }

    /**
     * Chairs are a table's seats, so they are exclusive: a player holds at most
     * one, whatever route they take to it — including walking around the table.
     */
    @GameTest(template = TEMPLATE)
    public static void chairSeatsAreExclusive(GameTestHelper helper) {
        var table = placeTable(helper);
        var robbie = helper.makeMockPlayer(GameType.SURVIVAL);
        var dev2 = helper.makeMockPlayer(GameType.SURVIVAL);

        // Walking around the table to the other side: the first seat is given up.
        table.sit(robbie, Player.ONE);
        // Moving seats succeeds and gives up the first seat, so a player never holds two.
        helper.assertTrue(table.sit(robbie, Player.TWO), "could not move to the other side by sitting there");
        helper.assertTrue(table.seatsOf(robbie.getUUID()).equals(java.util.Set.of(Player.TWO)),
            "the first seat should have been given up");
        // Sitting on the seat you already hold is not a move, and not an error.
        helper.assertTrue(table.sit(robbie, Player.TWO), "sitting on your own chair again should be fine");

        // And you cannot take a seat somebody else holds.
        table.sit(dev2, Player.ONE);
        // A held seat is refused and the caller's own seat is left where it was.
        helper.assertTrue(!table.sit(robbie, Player.ONE), "took a seat somebody else holds");
        helper.assertTrue(table.seatsOf(robbie.getUUID()).equals(java.util.Set.of(Player.TWO)),
            "a refused move changed the seats");

        helper.succeed();
    }

    /** Forfeiting hands the rest of the game to the opponent and settles the stakes. */
    @GameTest(template = TEMPLATE)
    public static void forfeitEndsTheGame(GameTestHelper helper) {
        var table = placeTable(helper);
        var white = helper.makeMockPlayer(GameType.SURVIVAL);
        var black = helper.makeMockPlayer(GameType.SURVIVAL);
        var bystander = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(white, Player.ONE);
        table.sit(black, Player.TWO);

        // Nothing to give up until a game is under way.
        helper.assertTrue(!table.forfeit(white), "forfeited a game that had not started");

        var stake = new ItemStack(Items.EMERALD, 3);
        table.stake(black, stake);
        table.move(white, E2, E4, null);

        // A bystander has no game to forfeit.
        helper.assertTrue(!table.forfeit(bystander), "a bystander forfeited");

        // Forfeiting records the loser and ends the game. Stakes settle as for any win.
        helper.assertTrue(table.forfeit(black), "black could not forfeit");
        helper.assertTrue(table.status().winner().orElse(null) == Player.ONE, "white should have won by forfeit");
        helper.assertTrue(table.forfeitedBy().orElse(null) == Player.TWO, "the forfeit should name black");
        helper.assertTrue(!table.inPlay() && !table.hasStakes() && !table.canMove(white.getUUID()),
            "the game should be over and settled");

        // A finished game cannot be forfeited again...
        helper.assertTrue(!table.forfeit(white), "forfeited a finished game");
        // ...and a new game forgets the forfeit.
        helper.assertTrue(table.newGame(white, "chess") && !table.status().isOver(),
            "a new game should clear the forfeit");
        helper.succeed();
    }

    /** Go Fish over a table: private hands, seat-named asks, and the view selected server-side. */
    @GameTest(template = TEMPLATE)
    public static void goFishAsksThroughTheTable(GameTestHelper helper) {
        var table = placeTable(helper, "go_fish");
        var one = helper.makeMockPlayer(GameType.SURVIVAL);
        var two = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(one, Player.ONE);
        table.sit(two, Player.TWO);
        helper.assertTrue(table.deal("go_fish", 42), "could not deal Go Fish");

        var dealt = (com.obvora.core.gofish.GoFishState) table.state();
        // Two hands of 7 take 14 of the 52 cards, which leaves 38 in the draw pile.
        helper.assertTrue(dealt.handSize(Player.ONE) == 7 && dealt.drawPileSize() == 38, "wrong deal");

        // An ask names its target seat; asking oneself is refused.
        var ask = dealt.legalMoves().get(0);
        // In Go Fish the promotion slot names the target seat by number: "2" is TWO and "1" would
        // be ONE.
        helper.assertTrue("2".equals(ask.promotion()), "the first ask should be aimed at seat TWO");
        helper.assertTrue(!table.move(two, ask.from(), ask.to(), ask.promotion()), "TWO moved on ONE's turn");
        // Asking oneself is refused even when the card choice is legal.
        helper.assertTrue(!table.move(one, ask.from(), ask.to(), "1"), "ONE asked itself");
        helper.assertTrue(table.move(one, ask.from(), ask.to(), ask.promotion()), "the ask was refused");

        var after = (com.obvora.core.gofish.GoFishState) table.state();
        helper.assertTrue(after.lastAsk() != null && after.lastAsk().asker() == Player.ONE
            && after.lastAsk().target() == Player.TWO, "the ask was not recorded");

        // Hands stay hidden from seats that aren't holding them...
        var view = after.viewFor(java.util.Set.of(Player.TWO));
        helper.assertTrue(view.hand(Player.ONE).isEmpty()
            && view.handSize(Player.ONE) == after.handSize(Player.ONE), "ONE's hand leaked to TWO");
        // ...but the answer to a public ask is public.
        helper.assertTrue(view.lastAsk().equals(after.lastAsk()), "the answer should be public");
        helper.succeed();
    }

    /** Hearts needs four seats; three cards are passed, then the two of clubs leads through the table. */
    @GameTest(template = TEMPLATE)
    public static void heartsPassesThreeAndLeadsTheTwoOfClubs(GameTestHelper helper) {
        var table = placeTable(helper, "hearts");
        var a = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(a, Player.ONE);
        var b = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(b, Player.TWO);
        var c = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(c, Player.THREE);

        // Hearts needs all four seats filled, so three are not enough.
        helper.assertTrue(!table.deal("hearts", 7), "Hearts should refuse to start with three seats");
        var d = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(d, Player.FOUR);
        helper.assertTrue(table.deal("hearts", 7), "could not deal Hearts");

        var dealt = (com.obvora.core.hearts.HeartsState) table.state();
        helper.assertTrue(dealt.isPassing() && dealt.handSize(Player.ONE) == 13, "wrong deal");
        // Any three of thirteen: 286 combinations as one move template apiece.
        helper.assertTrue(dealt.legalMoves().size() == 286, "a pass should be one move per three cards");

        // Seat ONE passes first; nobody else may pass for them.
        var pass = dealt.legalMoves().get(0);
        // A Hearts pass carries its three cards as a comma-separated list in the promotion slot.
        helper.assertTrue(pass.promotion() != null && pass.promotion().contains(","), "a pass names three cards");
        helper.assertTrue(!table.move(b, pass.from(), pass.to(), pass.promotion()), "TWO passed on ONE's turn");
        helper.assertTrue(table.move(a, pass.from(), pass.to(), pass.promotion()), "the pass was refused");
        helper.assertTrue(((com.obvora.core.hearts.HeartsState) table.state()).chosenSize(Player.ONE) == 3,
            "three cards were not set aside");

        // The rest of the table passes too.
        var seats = List.of(a, b, c, d);
        // This indexes seats by ordinal, so the list must stay in Player order ONE, TWO, THREE,
        // FOUR. ONE's ordinal is 0, as the "+ 1" in the message shows.
        for (var seat : List.of(Player.TWO, Player.THREE, Player.FOUR)) {
            var next = table.state().legalMoves().get(0);
            helper.assertTrue(table.move(seats.get(seat.ordinal()), next.from(), next.to(), next.promotion()),
                "seat " + (seat.ordinal() + 1) + " could not pass");
        }

        var playing = (com.obvora.core.hearts.HeartsState) table.state();
        // After the exchange, each hand is back at 13: three passed out and three received.
        helper.assertTrue(!playing.isPassing() && playing.handSize(Player.ONE) == 13, "the exchange went wrong");
        // The seat to lead has been handed three cards.
        helper.assertTrue(playing.received(playing.toMove()).size() == 3, "nobody was handed three cards");

        // The first trick is led with the two of clubs; nothing else is offered.
        helper.assertTrue(playing.legalMoves().equals(
            List.of(com.obvora.core.game.Move.place(com.obvora.core.hearts.HeartsState.TWO_OF_CLUBS.id()))),
            "the first trick is led with the two of clubs");

        // Hands stay private: TWO sees nothing of ONE's hand.
        var view = playing.viewFor(java.util.Set.of(Player.TWO));
        helper.assertTrue(view.hand(Player.ONE).isEmpty() && view.handSize(Player.ONE) == 13,
            "a hand leaked");
        // Cards received in the pass are private to their holder, like the hand.
        helper.assertTrue(view.received(Player.ONE).isEmpty(), "a pass leaked");
        // ...but the target score is public.
        helper.assertTrue(view.target() == playing.target(), "the target should be public");

        var lead = playing.legalMoves().get(0);
        // The same ordinal indexing picks whichever of a, b, c or d holds the seat to lead.
        helper.assertTrue(table.move(seats.get(playing.toMove().ordinal()), lead.from(), lead.to(), lead.promotion()),
            "the two of clubs was refused");
        // Playing the two of clubs puts exactly one card in the trick.
        helper.assertTrue(((com.obvora.core.hearts.HeartsState) table.state()).trick().size() == 1, "the card did not reach the trick");
        helper.succeed();
    }

    /** Mancala sows from the chosen pit, keeps the turn on a store drop, and survives a save. */
    @GameTest(template = TEMPLATE)
    public static void mancalaSowsAndKeepsTheTurnThroughTheTable(GameTestHelper helper) {
        var table = placeTable(helper, "mancala");
        var one = helper.makeMockPlayer(GameType.SURVIVAL);
        var two = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(one, Player.ONE);
        table.sit(two, Player.TWO);
        helper.assertTrue(table.newGame(one, "mancala"), "could not start Mancala");

        var start = (com.obvora.core.mancala.MancalaState) table.state();
        helper.assertTrue(start.countAt(1) == 4 && start.store(Player.ONE) == 0, "wrong opening board");

        // Nobody moves out of turn, and nobody sows the other side's pits.
        helper.assertTrue(!table.move(two, 3, 3, null), "TWO moved on ONE's turn");
        // Pit 9 lies on TWO's side, so ONE may not sow from it.
        helper.assertTrue(!table.move(one, 9, 9, null), "ONE sowed TWO's pit");
        // Pit 3 ends in its own store: one stone there, and the turn stays.
        helper.assertTrue(table.move(one, 3, 3, null), "the sow was refused");
        var after = (com.obvora.core.mancala.MancalaState) table.state();
        helper.assertTrue(after.store(Player.ONE) == 1, "the store did not fill");
        // isAgain marks the extra turn earned by ending in one's own store.
        helper.assertTrue(after.toMove() == Player.ONE && after.isAgain(), "the turn should not have passed");
        // During the extra turn TWO still may not move.
        helper.assertTrue(!table.move(two, 9, 9, null), "TWO moved during ONE's second turn");
        helper.assertTrue(table.move(one, 1, 1, null), "ONE's second turn was refused");
        helper.assertTrue(table.state().toMove() == Player.TWO, "the turn should have passed now");

        // Set up an emptying-last-stone position and see the sweep settle the game.
        helper.assertTrue(table.setPosition("1 - 0,0,0,0,0,1 20 3,0,0,0,0,0 20"), "could not set the position");
        helper.assertTrue(table.move(one, 6, 6, null), "the last sow was refused");
        var over = (com.obvora.core.mancala.MancalaState) table.state();
        helper.assertTrue(over.status().isOver() && over.store(Player.TWO) == 23, "the sweep did not happen");

        // The position survives a world save.
        var tag = table.saveWithoutMetadata(helper.getLevel().registryAccess());
        var loaded = new GameTableBlockEntity(helper.absolutePos(TABLE), table.getBlockState());
        loaded.loadWithComponents(tag, helper.getLevel().registryAccess());
        // The saved position is compared by its encoding after a save and reload.
        helper.assertTrue(loaded.state().encode().equals(over.encode()), "the position did not survive the save");
        helper.succeed();
    }

    /** Backgammon throws the dice on the server: one throw per turn, nobody else's in hand. */
    @GameTest(template = TEMPLATE)
    public static void backgammonThrowsItsDiceOnTheServer(GameTestHelper helper) {
        var table = placeTable(helper, "backgammon");
        var one = helper.makeMockPlayer(GameType.SURVIVAL);
        var two = helper.makeMockPlayer(GameType.SURVIVAL);
        table.sit(one, Player.ONE);
        table.sit(two, Player.TWO);
        helper.assertTrue(table.newGame(one, "backgammon"), "could not start Backgammon");

        var start = (com.obvora.core.backgammon.BackgammonState) table.state();
        // A turn opens with a throw still to make.
        helper.assertTrue(!start.isRolled() && start.canRoll(), "a turn starts with a throw");
        // 167 is the standard opening pip count for each side in backgammon.
        helper.assertTrue(start.pipCount(Player.ONE) == 167, "wrong opening board");

        // Only the player to move may throw, and only once.
        helper.assertTrue(!table.move(two, -1, -1, "roll"), "TWO threw on ONE's turn");
        helper.assertTrue(table.move(one, -1, -1, "roll"), "the throw was refused");
        var rolled = (com.obvora.core.backgammon.BackgammonState) table.state();
        helper.assertTrue(rolled.isRolled(), "nothing was thrown");
        // Throwing does not move anything: the same player keeps the board.
        helper.assertTrue(rolled.toMove() == Player.ONE, "throwing does not hand the board over");
        // Two dice, or four if they were doubles — and never a throw twice.
        int[] dice = rolled.dice();
        // A doubles throw is recorded as four dice rather than two equal ones.
        helper.assertTrue(dice.length == 2 || dice.length == 4, "two dice, or four for doubles");
        // A second throw in the same turn is refused.
        helper.assertTrue(!table.move(one, -1, -1, "roll"), "the dice were thrown twice");

        // The seed stays on the server; a player's view carries none.
        var mine = rolled.viewFor(Set.of(Player.TWO));
        // Field 6 of the encoded state holds the dice seed. A player's view must carry 0 there,
        // while the server's full state must not.
        helper.assertTrue(mine.encode().split("\\s+")[6].equals("0"), "the seed reached a client");
        helper.assertTrue(!table.state().encode().split("\\s+")[6].equals("0"), "the server lost its seed");

        // A hit sends the blot to the bar.
        helper.assertTrue(table.setPosition("1 3,1 3,1 0,0,0,0,0,0,0,0,0,-1,1,0,0,0,0,0,0,0,0,0,0,0,0,0 0,0 0,0 0 1 F"),
            "could not set the position");
        // squareOf maps a point number to the square index that move() takes. Moving from point 11
        // to 10 lands on TWO's lone checker.
        int from = com.obvora.core.backgammon.BackgammonState.squareOf(11);
        int to = com.obvora.core.backgammon.BackgammonState.squareOf(10);
        helper.assertTrue(table.move(one, from, to, null), "the hit was refused");
        var hit = (com.obvora.core.backgammon.BackgammonState) table.state();
        // The hit puts TWO's blot on the bar.
        helper.assertTrue(hit.onBar(Player.TWO) == 1, "the blot did not go to the bar");

        // The position survives a world save.
        var tag = table.saveWithoutMetadata(helper.getLevel().registryAccess());
        var loaded = new GameTableBlockEntity(helper.absolutePos(TABLE), table.getBlockState());
        loaded.loadWithComponents(tag, helper.getLevel().registryAccess());
        // The position after the hit must encode the same after a save and reload.
        helper.assertTrue(loaded.state().encode().equals(hit.encode()), "the position did not survive the save");
        helper.succeed();
    }
}
