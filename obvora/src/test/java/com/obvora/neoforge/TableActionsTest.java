/*
 * Runs each table action against a small table at (2, 64, 2) with two players, alice and bob, who
 * join before every test. Each test builds the table with table(game), seats players with seat()
 * and drives actions with act(), which sends one payload and then ticks once so the server handles
 * it. Results are checked in three places: the server's block entity, the client's copy read by
 * clientTable(), and the TableViewPayload frames recorded for bob. The first group of tests covers
 * the actions, the second the refusals the actions rely on.
 */
package com.obvora.neoforge;

import static com.obvora.HostSupport.joinClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.HostSupport;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Player;
import com.obvora.core.ginrummy.GinRummyRules;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.registry.TTBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The table's actions as players send them: Alice is this process's client (her actions go out
 * through TTWire, her view is her client's copy of the table), Bob another player's client end
 * (his actions go out as the vlib frame his client would send, his views are the payloads he is
 * sent).
 */
class TableActionsTest extends HostTestBase {

    /**
     * Every test uses this one position. The chairs go where table.chairPos puts them for each
     * seat.
     */
    private static final BlockPos TABLE = new BlockPos(2, 64, 2);
    /**
     * Every payload names the dimension by this identifier next to the table position.
     */
    private static final Identifier DIM = Level.OVERWORLD.identifier();

    private ServerPlayer alice;
    private ServerPlayer bob;

    /**
     * HostSupport.joinClient gives alice as the client's server-side player. bob has no client in
     * this process, so what he is sent can only be read through host.received.
     */
    @BeforeEach
    void join() {
        alice = joinClient(host.game());
        bob = host.addPlayer("Bob");
    }

    // ── the jobs ────────────────────────────────────────────────────────────

    @Test
    void hiddenHandShowsEachSeatOnlyItsOwnCards() {
        // The server's state holds both hands of ten cards each. Each seat's view keeps its own
        // hand and gives the other hand only as a count through handSize.
        GameTableBlockEntity table = table("gin_rummy");
        seat(Player.ONE, Player.TWO);
        CardGameState full = (CardGameState) table.state();
        assertEquals(10, full.hand(Player.ONE).size());

        // lastView parses the last view frame bob was sent, so this is his copy after the seating.
        CardGameState bobsView = lastView(bob);
        assertEquals(full.hand(Player.TWO), bobsView.hand(Player.TWO));
        assertTrue(bobsView.hand(Player.ONE).isEmpty(), "Bob was sent Alice's cards");
        assertEquals(10, bobsView.handSize(Player.ONE));

        // Alice's view is read from her client's block entity, not from a recorded frame.
        CardGameState alicesView = (CardGameState) clientTable().state();
        assertEquals(full.hand(Player.ONE), alicesView.hand(Player.ONE));
        assertTrue(alicesView.hand(Player.TWO).isEmpty(), "Alice was sent Bob's cards");
    }

    @Test
    void newGameRedealsTheTable() {
        // After one move, a new game must zero the move count, raise the deal number by one and
        // set the encoding to the chess rules' fresh initial state. The client copy must match
        // after the single tick inside act.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        act(alice, move("e2", "e4"));
        assertEquals(1, table.moveCount());
        // The deal number is kept so the rise can be checked as deal + 1.
        int deal = table.deal();

        act(alice, TableActionPayload.newGame(DIM, TABLE, "chess"));
        assertEquals(0, table.moveCount());
        assertEquals(deal + 1, table.deal());
        assertEquals(Games.get("chess").orElseThrow().initial().encode(), table.encoded());
        assertEquals(deal + 1, clientTable().deal());
        assertEquals(0, clientTable().moveCount());
    }

    @Test
    void kickFreesTheSeatOfAnAbsentPlayerOnly() {
        // The first kick targets bob while he is online and must leave him on seat two. Only after
        // bob leaves and a tick has passed does the same kick free seat two, and alice keeps seat
        // one throughout.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        act(alice, TableActionPayload.kick(DIM, TABLE, Player.TWO));
        assertEquals(bob.getUUID(), table.seat(Player.TWO), "a seated player kicked someone online");

        host.leave(bob);
        host.tick();
        act(alice, TableActionPayload.kick(DIM, TABLE, Player.TWO));
        assertNull(table.seat(Player.TWO));
        assertNull(clientTable().seat(Player.TWO));
        assertEquals(alice.getUUID(), table.seat(Player.ONE));
    }

    @Test
    void watchingAHiddenTableShowsNoHand() {
        // bob watches without sitting. His received frames are cleared first, so lastView can only
        // return a view sent after the watch, never one sent while the table was dealt.
        GameTableBlockEntity table = table("gin_rummy");
        host.clearReceived(bob);
        act(bob, TableActionPayload.watch(DIM, TABLE, true));
        assertEquals(1, table.watching());
        assertEquals(1, clientTable().watching());
        CardGameState view = lastView(bob);
        assertTrue(view.hand(Player.ONE).isEmpty() && view.hand(Player.TWO).isEmpty(), "a watcher saw a hand");

        // Closing the watch brings the count back to zero on both sides within the one tick of
        // act.
        act(bob, TableActionPayload.watch(DIM, TABLE, false));
        assertEquals(0, table.watching());
        assertEquals(0, clientTable().watching());
    }

    @Test
    void unstakeGivesTheStakeBack() {
        // stake() puts five emeralds in alice's selected slot and uses the table, so seat one's
        // stake holds 5 and her inventory holds 0. unstake must return all 5 and empty the stake
        // on both server and client.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        stake(alice, 5);
        assertEquals(5, table.stake(Player.ONE).getCount());
        assertEquals(0, emeralds(alice));
        assertEquals(5, clientTable().stake(Player.ONE).getCount());

        act(alice, TableActionPayload.unstake(DIM, TABLE));
        assertTrue(table.stake(Player.ONE).isEmpty());
        assertEquals(5, emeralds(alice));
        assertTrue(clientTable().stake(Player.ONE).isEmpty());
    }

    @Test
    void soloLetsOnePlayerMoveEverySeat() {
        // Only seat one is taken. With solo on, alice plays white's e2-e4 and then black's e7-e5,
        // and both count, for two moves.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE);
        act(alice, TableActionPayload.solo(DIM, TABLE, true));
        assertTrue(table.isSolo());
        assertTrue(clientTable().isSolo());

        act(alice, move("e2", "e4"));
        act(alice, move("e7", "e5"));
        assertEquals(2, table.moveCount());
        assertEquals(2, clientTable().moveCount());
    }

    @Test
    void forfeitHandsTheGameToTheOtherSeat() {
        // bob forfeits after white's first move. forfeitedBy names seat two, and the status makes
        // seat one the winner, on the client as well.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        act(alice, move("e2", "e4"));
        act(bob, TableActionPayload.forfeit(DIM, TABLE));
        assertEquals(Player.TWO, table.forfeitedBy().orElse(null));
        assertEquals(Player.ONE, table.status().winner().orElse(null));
        assertEquals(Player.ONE, clientTable().status().winner().orElse(null));
    }

    @Test
    void setOptionRedealsWithTheNewValue() {
        // Setting target to 250 redeals, so the deal number rises by one. The new value is read
        // back through GinRummyRules.OPTIONS from the server state, from the client copy and from
        // bob's last view.
        GameTableBlockEntity table = table("gin_rummy");
        seat(Player.ONE, Player.TWO);
        int deal = table.deal();
        act(alice, TableActionPayload.setOption(DIM, TABLE, "target", "250"));
        assertEquals(deal + 1, table.deal());
        assertEquals("250", target(table));
        assertEquals("250", target(clientTable()));
        assertEquals("250", lastView(bob).options().valueOf("target", GinRummyRules.OPTIONS));
    }

    @Test
    void botPlaysItsSeat() throws InterruptedException {
        // bob's seat is given to a NORMAL bot, and alice plays white's first move.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE);
        act(alice, TableActionPayload.bot(DIM, TABLE, Player.TWO, BotLevel.NORMAL));
        assertEquals(BotLevel.NORMAL, table.bot(Player.TWO));
        act(alice, move("e2", "e4"));
        assertEquals(1, table.moveCount());

        // The bot's reply may take several ticks. The loop ticks, sleeps 5 ms and stops once the
        // move count reaches two or 5_000_000_000 ns (five seconds) have passed; the assertion
        // after it reports a timeout.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (table.moveCount() < 2 && System.nanoTime() < deadline) {
            host.tick();
            Thread.sleep(5);
        }
        assertEquals(2, table.moveCount(), "the bot did not answer");
        // After white's move and the bot's reply, the turn is back with seat one.
        assertEquals(Player.ONE, table.state().toMove());
        // One more tick carries the bot's move to the client's copy.
        host.tick();
        assertEquals(2, clientTable().moveCount());
    }

    @Test
    void stakesGoToTheWinner() {
        // alice stakes 3 and bob 5. Fool's mate ends in black's win, the table then holds no
        // stakes, and bob has all 3 + 5 = 8 emeralds while alice has 0.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        stake(alice, 3);
        stake(bob, 5);
        // Fool's mate: Bob wins with black.
        act(alice, move("f2", "f3"));
        act(bob, move("e7", "e5"));
        act(alice, move("g2", "g4"));
        act(bob, move("d8", "h4"));
        assertEquals(Player.TWO, table.status().winner().orElse(null));
        assertFalse(table.hasStakes());
        assertEquals(8, emeralds(bob));
        assertEquals(0, emeralds(alice));
    }

    // ── faults the jobs rest on ─────────────────────────────────────────────

    @Test
    void ninthActionInOneTickIsRefused() {
        // Four open-and-close pairs make eight watch actions with no tick between them, leaving
        // the count at zero, and a ninth open follows. One tick handles all nine. Had the ninth
        // been carried out the count would be 1; it stays 0.
        GameTableBlockEntity table = table("chess");
        TableActionPayload open = TableActionPayload.watch(DIM, TABLE, true);
        TableActionPayload close = TableActionPayload.watch(DIM, TABLE, false);
        for (int i = 0; i < 4; i++) {
            send(bob, open);
            send(bob, close);
        }
        send(bob, open);
        host.tick();
        assertEquals(0, table.watching(), "a ninth action in one tick was carried out");
        // The same open on the next tick succeeds, which shows the limit counts actions per tick.
        act(bob, open);
        assertEquals(1, table.watching(), "the budget did not restart on the next tick");
    }

    @Test
    void actionNamingAnOldDealIsRefused() {
        // newGame raises the deal, so old names a deal that has passed. Moves carrying old are
        // refused for both players, while a move carrying the current deal is played.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        int old = table.deal();
        act(alice, TableActionPayload.newGame(DIM, TABLE, "chess"));
        // bob's record is cleared here, so the check at the end sees only frames sent from this
        // point on.
        host.clearReceived(bob);

        // withDeal sets which deal the move names.
        act(alice, move("e2", "e4").withDeal(old));
        assertEquals(0, table.moveCount(), "a move for an old deal was played");
        act(alice, move("e2", "e4").withDeal(table.deal()));
        assertEquals(1, table.moveCount());

        act(bob, move("e7", "e5").withDeal(old));
        assertEquals(1, table.moveCount(), "a move for an old deal was played");
        // The refused player must have been sent a TableViewPayload among the frames recorded
        // since the clear.
        assertTrue(host.received(bob).stream().map(TTWire::unwrap).anyMatch(TableViewPayload.class::isInstance),
                "the refused player was not sent the table back");
    }

    @Test
    void aTakenSeatCannotBeTakenAgain() {
        // Seat one is alice's, and neither bob sitting there nor a bot ordered by bob may replace
        // her.
        GameTableBlockEntity table = table("chess");
        seat(Player.ONE, Player.TWO);
        act(bob, TableActionPayload.sit(DIM, TABLE, Player.ONE));
        assertEquals(alice.getUUID(), table.seat(Player.ONE), "Bob took Alice's seat");
        act(bob, TableActionPayload.bot(DIM, TABLE, Player.ONE, BotLevel.EASY));
        assertNull(table.bot(Player.ONE), "a bot took Alice's seat");

        // Alice's seat is kept for her while she is away, though her chair is free.
        host.leave(alice);
        // Even after alice leaves, bob's sit on seat one fails and he stays on seat two.
        act(bob, TableActionPayload.sit(DIM, TABLE, Player.ONE));
        assertEquals(alice.getUUID(), table.seat(Player.ONE), "Bob took the seat of a player who is away");
        assertEquals(bob.getUUID(), table.seat(Player.TWO));
    }

    // ── what the players do ─────────────────────────────────────────────────

    /** A small table with a chair at each seat and the game fitted by an operator's command. */
    private static GameTableBlockEntity table(String game) {
        // Block.UPDATE_ALL notifies neighbours and sends the new block to clients.
        host.level().setBlock(TABLE, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        GameTableBlockEntity table = (GameTableBlockEntity) host.level().getBlockEntity(TABLE);
        // Each seat gets a chair at chairPos, facing opposite to the table's side for that seat.
        for (Player seat : Player.values()) {
            host.level().setBlock(table.chairPos(seat), TTBlocks.GAME_CHAIR.get().defaultBlockState()
                    .setValue(GameChairBlock.FACING, table.sideFor(seat).getOpposite()), Block.UPDATE_ALL);
        }
        // The deal command takes the table's coordinates, the game id and a trailing 1. The
        // assertion checks that the rules changed before the tick that sends the table out.
        host.runConsoleCommand("obvora deal " + TABLE.getX() + " " + TABLE.getY() + " " + TABLE.getZ() + " " + game + " 1");
        assertEquals(game, table.rules().id());
        host.tick();
        return table;
    }

    /** Alice takes the first seat, Bob the second. */
    private void seat(Player... seats) {
        // Players are paired with seats by index in a two-element list, so at most two seats may
        // be passed; a third would make players.get throw IndexOutOfBoundsException.
        List<ServerPlayer> players = List.of(alice, bob);
        for (int i = 0; i < seats.length; i++) {
            act(players.get(i), TableActionPayload.sit(DIM, TABLE, seats[i]));
            // The block entity is read again after each sit, and only the exact seat asked for is
            // accepted.
            assertTrue(host.level().getBlockEntity(TABLE) instanceof GameTableBlockEntity table
                    && table.isSeated(players.get(i).getUUID(), seats[i]), "could not sit");
        }
    }

    private static TableActionPayload move(String from, String to) {
        // Square names such as e2 are turned into ChessState's square numbers before the payload
        // is built.
        return TableActionPayload.move(DIM, TABLE, ChessState.parseSquare(from), ChessState.parseSquare(to), null);
    }

    /** The player sends the action from their client; the next tick carries it out. */
    private void act(ServerPlayer player, TableActionPayload action) {
        send(player, action);
        host.tick();
    }

    /**
     * Alice's action goes out through TTWire; Bob's client sends what a vlib channel sends: the
     * action's bytes in a frame named by its id.
     */
    private void send(ServerPlayer player, TableActionPayload action) {
        HostSupport.send(host.game(), player, action);
    }

    /** The player, holding emeralds, uses the table. */
    private void stake(ServerPlayer player, int count) {
        // The emeralds replace whatever is in the selected slot.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(Items.EMERALD, count));
        // The hit is the top face at the table's centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(TABLE), Direction.UP, TABLE, false);
        // alice uses the item through the client's game mode, after a tick so her client holds the
        // new stack. bob's use is queued on the server thread with the same hit.
        if (player == alice) {
            host.tick();
            host.minecraft().gameMode.useItemOn(host.minecraft().player, InteractionHand.MAIN_HAND, hit);
        } else {
            // What the server does with the use Bob's client sends.
            host.server().execute(() -> host.level().getBlockState(TABLE)
                    .useItemOn(player.getMainHandItem(), host.level(), player, InteractionHand.MAIN_HAND, hit));
        }
        // A final tick lets the server finish the use.
        host.tick();
    }

    /**
     * Adds up the emerald stacks in every slot of the inventory container, so emeralds split
     * across slots still count; 0 when there are none.
     */
    private static int emeralds(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.EMERALD)) count += stack.getCount();
        }
        return count;
    }

    private static GameTableBlockEntity clientTable() {
        // Reads the same position from the client's level, so this is the copy the client was
        // sent.
        return (GameTableBlockEntity) host.minecraft().level.getBlockEntity(TABLE);
    }

    /** The last table view the player was sent, read as its own game state. */
    private CardGameState lastView(ServerPlayer player) {
        // Every recorded frame is unwrapped and only TableViewPayloads are kept, in the order they
        // arrived; the last one is the newest view.
        List<TableViewPayload> views = host.received(player).stream().map(TTWire::unwrap)
                .filter(TableViewPayload.class::isInstance).map(TableViewPayload.class::cast).toList();
        assertFalse(views.isEmpty(), "no table view was sent");
        TableViewPayload view = views.getLast();
        assertEquals(TABLE, view.pos());
        // Every view is parsed with the gin rummy rules, so this helper fits only tables dealt
        // with gin_rummy.
        return (CardGameState) GinRummyRules.INSTANCE.parse(view.view());
    }

    private static String target(GameTableBlockEntity table) {
        // Reads the target option through the gin rummy option set, so it too fits only gin rummy
        // tables.
        return table.state().options().valueOf("target", GinRummyRules.OPTIONS);
    }
}
