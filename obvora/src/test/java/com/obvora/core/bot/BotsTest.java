/*
 * Checks the bot API in Bots as a table uses it: which BotLevel each game offers, which level a
 * request is played at, whether a level thinks off the server thread, and what Bots.choose
 * returns. Each choice is made from a GameRules, a state, a seat, a level, a SeededRng and a
 * Budget, and the returned Choice is read for its move, whether it fell back and its fault.
 * Further tests cover scrubbing a full deal to a seat's view, the fallback when a position throws,
 * BotLevel id lookup and BotTiming reply delays.
 */
package com.obvora.core.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.SeededRng;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The levels games offer, and what the shipped bots play at them, as a table uses them. */
class BotsTest {

    @Test
    void levelsAreOfferedWeakestFirstAndPlayedAsOffered() {
        for (GameRules rules : Games.all()) {
            // An offered list must equal the first n constants of BotLevel in declaration order,
            // so for a game offering none, such as klondike below, the empty prefix passes.
            List<BotLevel> levels = Bots.levels(rules);
            // The guide names the levels by count, so they must be Easy, then Normal, then Hard.
            assertEquals(List.of(BotLevel.values()).subList(0, levels.size()), levels, rules.id());
            // Each offered level must come back unchanged; only a level a game does not offer may
            // be played as another.
            for (BotLevel level : levels) {
                assertEquals(level, Bots.effectiveLevel(rules, level), rules.id());
            }
        }
        // Shogi offers Easy but not Hard, and a request for Hard is played at Normal instead.
        GameRules shogi = Games.require("shogi");
        assertTrue(Bots.levels(shogi).contains(BotLevel.EASY));
        assertFalse(Bots.levels(shogi).contains(BotLevel.HARD));
        assertEquals(BotLevel.NORMAL, Bots.effectiveLevel(shogi, BotLevel.HARD));
        // These four games, the four-seat hearts among them, each offer at least Easy.
        for (String id : List.of("chess", "connect_four", "chinese_checkers", "hearts")) {
            assertTrue(Bots.levels(Games.require(id)).contains(BotLevel.EASY), id);
        }
        assertTrue(Bots.levels(Games.require("klondike")).isEmpty(), "a one-seat game offered a bot");
        // Its search scores every drawn line as a gain, so it plays no better than Easy.
        assertEquals(List.of(BotLevel.EASY), Bots.levels(Games.require("dots_boxes")));
        // Easy answers on the server thread; a stronger level thinks on a bot thread.
        assertFalse(Bots.thinks(Games.require("chess"), BotLevel.EASY));
        // Whether a level thinks depends on the game too: Hard thinks on chess but not on hearts.
        assertTrue(Bots.thinks(Games.require("chess"), BotLevel.HARD));
        assertFalse(Bots.thinks(Games.require("hearts"), BotLevel.HARD));
    }

    @Test
    void everyOfferedLevelPlaysLegalMovesFromTheSeatsView() {
        // For six games, each offered level plays up to three plies from the start, fewer if the
        // game ends, with every seat choosing from its own view.
        for (String id : List.of("connect_four", "chess", "mancala", "shogi", "hearts", "backgammon")) {
            GameRules rules = Games.require(id);
            for (BotLevel level : Bots.levels(rules)) {
                // A fresh start with seed 3 at the minimum seat count for each level, so every
                // level faces the same deal.
                GameState state = rules.initial(new SeededRng(3), rules.minPlayers());
                for (int ply = 0; ply < 3 && !state.status().isOver(); ply++) {
                    Player seat = state.toMove();
                    // A view for the mover's seat alone hides what that seat cannot see, and
                    // isSeatView must accept it as that seat's view.
                    GameState view = state.viewFor(Set.of(seat));
                    assertTrue(Bots.isSeatView(state, view, seat), id);
                    // The ply number seeds the rng, so each ply draws differently yet every run
                    // repeats.
                    Bots.Choice choice = Bots.choose(rules, view, seat, level, new SeededRng(ply),
                            Bots.playBudget(level));
                    // A fall-back would mean the level's own choice failed and a random legal move
                    // stood in; the message carries the fault.
                    assertFalse(choice.fellBack(), id + " " + level + ": " + choice.fault());
                    // Legality is checked against the full state, not the view the bot was given.
                    assertTrue(state.isLegal(choice.move()), id + " " + level + " chose " + choice.move());
                    state = state.apply(choice.move());
                }
            }
        }
    }

    @Test
    void hiddenHandsStayHidden() {
        GameRules hearts = Games.require("hearts");
        GameState full = hearts.initial(new SeededRng(11), 4);
        Player seat = full.toMove();
        GameState view = full.viewFor(Set.of(seat));
        // The unscrubbed deal is not a seat's view, since it still shows the other hands.
        assertFalse(Bots.isSeatView(full, full, seat), "the full deal passed as a seat's view");
        // Handed the full deal, the bot scrubs it to the seat's view and so plays the same move.
        Budget budget = Bots.playBudget(BotLevel.EASY);
        // Both calls share seed 5 and one budget, so the only difference between them is the state
        // handed in.
        assertEquals(Bots.choose(hearts, view, seat, BotLevel.EASY, new SeededRng(5), budget).move(),
                Bots.choose(hearts, full, seat, BotLevel.EASY, new SeededRng(5), budget).move());
    }

    @Test
    void aSearchTakesAWinOnTheBoardAndBlocksOne() {
        GameRules rules = Games.require("connect_four");
        // One stacks column 0 and Two column 1: each has three in a column.
        GameState both = drop(rules.initial(), rules, 0, 1, 0, 1, 0, 1);
        GameState threat = drop(rules.initial(), rules, 0, 1, 0, 1, 0);
        for (BotLevel level : Bots.levels(rules)) {
            // Every level, Easy included, must take the win by dropping a fourth disc in column 0.
            Move win = Bots.choose(rules, both, Player.ONE, level, new SeededRng(2), Bots.playBudget(level)).move();
            assertEquals(GameStatus.ONE_WINS, both.apply(win).status(), level + " missed the win");
            // Easy is held only to taking a win, not to blocking one.
            if (level == BotLevel.EASY) continue;
            Move block = Bots.choose(rules, threat, Player.TWO, level, new SeededRng(2), Bots.playBudget(level)).move();
            // Column 0 is the only drop that stops One's fourth disc there.
            assertEquals(0, rules.file(block.to()), level + " let One win");
        }
    }

    @Test
    void aFaultFallsBackToARandomLegalMove() {
        GameState real = Games.require("connect_four").initial();
        GameState broken = new Broken(real);
        // Broken delegates everything but apply, so a level that searches by playing moves forward
        // fails; legalMoves still answers, so the fall-back can pick a legal move.
        Bots.Choice choice = Bots.choose(real.rules(), broken, Player.ONE, BotLevel.NORMAL, new SeededRng(1),
                Budget.nodes(100));
        assertTrue(choice.fellBack());
        assertTrue(real.isLegal(choice.move()));
    }

    @Test
    void levelIdsReadBack() {
        for (BotLevel level : BotLevel.values()) {
            assertEquals(Optional.of(level), BotLevel.byId(level.id()));
        }
        assertEquals("easy", BotLevel.EASY.id());
        // Lookup is by the exact id: an empty string or the upper-case name finds nothing.
        assertTrue(BotLevel.byId("").isEmpty());
        assertTrue(BotLevel.byId("EASY").isEmpty());
    }

    @Test
    void aReplyWaitsForTheLastMoveToBeShown() {
        GameRules connect = Games.require("connect_four");
        GameState before = connect.initial();
        Move drop = before.legalMoves().getFirst();
        // The delay is worked out from the state before, the state after, and the move's from and
        // to squares.
        long reply = BotTiming.delayTicks(before, before.apply(drop), drop.from(), drop.to());
        // No previous state and -1 for both squares, as for a game with no last move to show.
        long opening = BotTiming.delayTicks(null, Games.require("chess").initial(), -1, -1);
        // Both delays must lie strictly between 0 and 16 ticks.
        assertTrue(reply > 0 && reply < 16 && opening > 0 && opening < 16, reply + " / " + opening);
        // Sowing four stones is shown stone by stone, so it waits longer than one drop.
        GameRules mancala = Games.require("mancala");
        GameState start = mancala.initial();
        GameState sown = null;
        Move sowing = null;
        // Takes the first opening sowing that passes the turn, or the last move tried if none
        // does; sown stays null only if there are no legal moves.
        for (Move move : start.legalMoves()) {
            sown = start.apply(move);
            sowing = move;
            if (sown.toMove() != start.toMove()) break;
        }
        assertNotNull(sown);
        // The sowing's delay must exceed the single drop's measured above.
        assertTrue(BotTiming.delayTicks(start, sown, sowing.from(), sowing.to()) > reply);
    }

    /** Drops a disc in each given column in turn. */
    private static GameState drop(GameState state, GameRules rules, int... columns) {
        for (int column : columns) {
            // orElseThrow fails the test when no legal move lands in that column, as when it is
            // full.
            state = state.apply(state.legalMoves().stream()
                    .filter(move -> rules.file(move.to()) == column).findFirst().orElseThrow());
        }
        return state;
    }

    /** A position whose moves cannot be played forward. */
    private record Broken(GameState real) implements GameState {
        @Override public GameRules rules() { return real.rules(); }
        @Override public Player toMove() { return real.toMove(); }
        @Override public Piece pieceAt(int square) { return real.pieceAt(square); }
        @Override public List<Move> legalMoves() { return real.legalMoves(); }
        /**
         * Every attempt to play a move forward throws, so any choice that needs a played-out
         * position fails at its first step.
         */
        @Override public GameState apply(Move move) { throw new IllegalStateException("broken"); }
        @Override public GameStatus status() { return real.status(); }
        @Override public String encode() { return real.encode(); }
    }
}
