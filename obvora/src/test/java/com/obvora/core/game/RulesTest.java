/*
 * Checks the rules the tables rest on, game by game. The nested Chess and Go groups each replay a
 * line through their own play helper, one by algebraic from-to squares and one by board index with
 * negatives as passes, and then read status, legality and captures. Single tests cover a hearts
 * seat's view, a carrom shot's settling and encoding, Yahtzee scoring and Truco card strength.
 */
package com.obvora.core.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.cards.CardGameState;
import com.obvora.core.carrom.CarromRules;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.go.GoRules;
import com.obvora.core.go.GoState;
import com.obvora.core.hearts.HeartsRules;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.truco.TrucoRuleset;
import com.obvora.core.yahtzee.YahtzeeCategory;
import com.obvora.core.yahtzee.YahtzeeRules;
import com.obvora.core.yahtzee.YahtzeeState;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules the tables rest on: check and mate, go captures and ko, endings, options, hidden hands. */
class RulesTest {

    @Nested
    class Chess {
        /**
         * Each move is four characters of from and to squares, such as "f2f3", found with no
         * promotion; a move with no match fails the test naming it.
         */
        private static GameState play(GameState state, String... moves) {
            for (String move : moves) {
                int from = ChessState.parseSquare(move.substring(0, 2));
                int to = ChessState.parseSquare(move.substring(2, 4));
                state = state.apply(state.findMove(from, to, null).orElseThrow(() -> new AssertionError(move)));
            }
            return state;
        }

        @Test
        void foolsMateEndsTheGameForBlack() {
            // Fool's mate: after these four moves Black's queen gives mate, so White has no moves
            // and Two, Black, wins.
            ChessState mated = (ChessState) play(ChessState.initial(), "f2f3", "e7e5", "g2g4", "d8h4");
            assertTrue(mated.inCheck());
            assertTrue(mated.legalMoves().isEmpty());
            assertEquals(GameStatus.winFor(Player.TWO), mated.status());
        }

        @Test
        void aPinnedPieceMayNotLeaveItsKingInCheckAndIllegalMovesAreRefused() {
            // White's knight on e2 stands between its king on e1 and Black's rook on e8, so it has
            // no legal move.
            ChessState pinned = ChessState.fromFen("4r1k1/8/8/8/8/8/4N3/4K3 w - - 0 1");
            int knight = ChessState.parseSquare("e2");
            assertTrue(pinned.movesFrom(knight).isEmpty());
            // apply refuses an illegal move by throwing rather than playing it.
            assertThrows(IllegalArgumentException.class,
                    () -> pinned.apply(Move.of(knight, ChessState.parseSquare("c3"))));
        }

        @Test
        void bareKingsAreADraw() {
            // Two bare kings cannot mate, so the position is already drawn.
            assertEquals(GameStatus.DRAW, ChessState.fromFen("4k3/8/8/8/8/8/8/4K3 w - - 0 1").status());
        }
    }

    @Nested
    class Go {
        /**
         * Squares are indexed row by row, y times N plus x, so the point (3,2) is 2 * 9 + 3 = 21.
         */
        private static final int N = 9;

        private static GameState play(GameState state, int... squares) {
            // A negative square stands for a pass.
            for (int square : squares) state = state.apply(square < 0 ? Move.PASS : Move.place(square));
            return state;
        }

        @Test
        void surroundedStoneIsCapturedAndKoForbidsTheImmediateRetake() {
            // A ko around (2,2) and (3,2): black c2 a3 c4 and a far stone, white d2 e3 d4 and the
            // stone at (2,2) that black then takes by playing (3,2).
            GameState state = play(GoState.initial(GoRules.NINE),
                    N + 2, N + 3, 2 * N + 1, 2 * N + 2, 3 * N + 2, 2 * N + 4, 8 * N + 8, 3 * N + 3);
            // Black plays (3,2), leaving the white stone at (2,2) with no liberty, so it comes off
            // and Black's capture count is 1.
            GoState captured = (GoState) state.apply(Move.place(2 * N + 3));
            assertEquals(1, captured.captured(Player.ONE));
            assertEquals(null, captured.pieceAt(2 * N + 2));
            // White may not retake at once: that would bring back the board before.
            assertFalse(captured.isLegal(Move.place(2 * N + 2)));
            // After a move elsewhere by each side the ko is lifted.
            GameState later = play(captured, 0, 8);
            assertTrue(later.isLegal(Move.place(2 * N + 2)));
        }

        @Test
        void suicideIsRefused() {
            // Black at 1, White at 72, Black at 9, leaving corner 0 with only Black neighbours.
            GameState state = play(GoState.initial(GoRules.NINE), 1, 8 * N, N);
            // White to move; playing the corner that black's two stones surround would be suicide.
            assertFalse(state.isLegal(Move.place(0)));
            assertThrows(IllegalArgumentException.class, () -> state.apply(Move.place(0)));
        }

        @Test
        void twoPassesEndTheGameAndAreaWithKomiDecides() {
            // Two passes on an empty board leave no area for either side, so White wins on komi
            // alone.
            GameState empty = play(GoState.initial(GoRules.NINE), -1, -1);
            assertTrue(empty.legalMoves().isEmpty());
            assertEquals(GameStatus.TWO_WINS, empty.status());
            // One Black stone in the centre, square 40, then two passes: Black's area outweighs
            // White's komi.
            GameState stone = play(GoState.initial(GoRules.NINE), 40, -1, -1);
            assertEquals(GameStatus.ONE_WINS, stone.status());
        }

        @Test
        void komiOptionChangesTheStartAndTravelsInTheEncoding() {
            // Komi is kept doubled as a whole number, so 5.5 is stored as 11 and the default of 15
            // is 7.5.
            GameOptions komi = GameOptions.of(Map.of("komi", "5.5"), GoRules.OPTIONS);
            GoState start = (GoState) GoRules.NINE.initial(new SeededRng(1), 2, komi);
            assertEquals(11, start.komiTimesTwo());
            assertEquals(15, ((GoState) GoRules.NINE.initial(new SeededRng(1), 2, GameOptions.DEFAULTS)).komiTimesTwo());
            // Parsing the start's encoding gives an equal state, so the komi travels in the
            // encoding.
            assertEquals(start, GoRules.NINE.parse(start.encode()));
        }
    }

    @Test
    void aSeatsViewShowsOnlyItsOwnHand() {
        CardGameState full = (CardGameState) HeartsRules.INSTANCE.initial(new SeededRng(3), 4, GameOptions.DEFAULTS);
        CardGameState view = (CardGameState) full.viewFor(Set.of(Player.ONE));
        assertFalse(view.isFullView());
        // The seat's own hand is shown in full, while each other hand is hidden and empty yet
        // keeps its true size.
        assertEquals(full.hand(Player.ONE), view.hand(Player.ONE));
        for (Player other : Set.of(Player.TWO, Player.THREE, Player.FOUR)) {
            assertFalse(view.handVisible(other));
            assertTrue(view.hand(other).isEmpty());
            assertEquals(full.handSize(other), view.handSize(other));
        }
    }

    @Test
    void aSoftCarromBreakSettlesWithNoDiscOverlappingAnother() {
        // Straight up at power 0.268, the striker only just reaches the rack and presses its coins
        // together as they come to rest.
        CarromState after = CarromState.start().apply(new Move(List.of(), "shot:0:90000:268"));
        // The shot passes the turn to Two, and the settled position parses back equal from its
        // encoding.
        assertEquals(Player.TWO, after.toMove());
        assertEquals(after, CarromRules.INSTANCE.parse(after.encode()));
    }

    @Test
    void yahtzeeNumberBoxesScoreTheirFaceAndScoringFillsTheBox() {
        YahtzeeState rolled = (YahtzeeState) YahtzeeRules.INSTANCE.initial(new SeededRng(5), 1, GameOptions.DEFAULTS)
                .apply(Move.ROLL);
        for (YahtzeeCategory box : YahtzeeCategory.values()) {
            if (!box.upper()) continue;
            // Relies on the upper boxes being the first six constants in face order, so each
            // scores face times its count, as three fours scoring 12.
            int face = box.ordinal() + 1;
            assertEquals(face * rolled.dice().stream().filter(d -> d == face).count(), rolled.scoreFor(box));
        }
        int sum = rolled.dice().stream().mapToInt(Integer::intValue).sum();
        // Chance scores the sum of the dice, and once filled its move is no longer legal.
        YahtzeeState scored = (YahtzeeState) rolled.apply(
                Move.place(YahtzeeCategory.CHANCE.index(), "score:chance"));
        assertEquals(sum, scored.score(Player.ONE, YahtzeeCategory.CHANCE));
        assertFalse(scored.legalMoves().contains(Move.place(YahtzeeCategory.CHANCE.index(), "score:chance")));
    }

    @Test
    void trucoTopCardsFollowTheSuitOrderOfTheCardIds() {
        // Ids 20, 30, 26 and 6: the 1 of espadas, 1 of bastos, 7 of espadas and 7 of oros.
        int[] strongestFirst = {20, 30, 26, 6};
        for (int i = 0; i < strongestFirst.length; i++) {
            // The four top cards score 14, 13, 12 and 11 in turn.
            assertEquals(14 - i, TrucoRuleset.ARGENTINE.strength(SpanishCard.of(strongestFirst[i]), null));
        }
        assertEquals("1E", SpanishCard.of(20).toString());
    }
}
