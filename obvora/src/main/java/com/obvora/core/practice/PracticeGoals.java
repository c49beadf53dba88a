/*
 * Judges the stage-0 pilot exercise of a lesson, turning most goals into COMPLETE or RETRY through
 * result. Some steps return READY so that PracticeAttempt.play continues the exercise: Morris
 * entering removal, Gin Rummy taking the discard, Cribbage before the hand reaches four, Sea
 * Battle before setup ends, Yahtzee holds and undecided Truco. Chess, Connect Four and Crazy
 * Eights have no case and throw IllegalArgumentException; play decides those itself.
 */
package com.obvora.core.practice;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.ginrummy.GinRummyState;
import com.obvora.core.morris.MorrisState;
import com.obvora.core.truco.TrucoPractice;

final class PracticeGoals {
    private PracticeGoals() {}

    static PracticeAttempt.Outcome evaluate(PracticeLesson lesson, GameState before, Move move,
            GameState after) {
        return switch (lesson) {
            // Any net drop in Player.TWO's count is enough here, unlike the course check that
            // needs exactly two.
            case CHECKERS -> result(count(after, Player.TWO) < count(before, Player.TWO));
            // Player.ONE must gain more than one piece. For example, 5 before needs at least 7
            // after, so a single placement alone misses.
            case REVERSI -> result(count(after, Player.ONE) > count(before, Player.ONE) + 1);
            case GO, GO_13, GO_19 -> result(count(after, Player.TWO) < count(before, Player.TWO));
            // A move made while already removing completes the exercise. A move that starts
            // removal returns READY, and any other move misses.
            case MORRIS -> ((MorrisState) before).isRemoving() ? PracticeAttempt.Outcome.COMPLETE
                : ((MorrisState) after).isRemoving() ? PracticeAttempt.Outcome.READY : PracticeAttempt.Outcome.RETRY;
            case MANCALA -> result(after.toMove() == Player.ONE && !after.status().isOver());
            case BACKGAMMON -> result(after.countAt(BackgammonState.barOf(Player.TWO))
                    > before.countAt(BackgammonState.barOf(Player.TWO)));
            case GO_FISH -> result(!move.isDraw() && !move.isPass());
            case HEARTS -> result(move.isSingle());
            case DOMINOES -> result(!move.path().isEmpty());
            case LUDO -> result(!move.path().isEmpty() && move.to() == 0);
            // With ten cards in hand, only taking the discard goes on. After that, the step
            // completes once the hand is back to ten and the turn has passed.
            case GIN_RUMMY -> ((GinRummyState) before).handSize(Player.ONE) == 10
                ? "take_discard".equals(move.promotion()) ? PracticeAttempt.Outcome.READY : PracticeAttempt.Outcome.RETRY
                : result(((GinRummyState) after).handSize(Player.ONE) == 10 && after.toMove() != Player.ONE);
            // Stays READY until Player.ONE's hand is down to four, with no RETRY path.
            case CRIBBAGE -> ((CribbageState) after).handSize(Player.ONE) == 4 ? PracticeAttempt.Outcome.COMPLETE
                : PracticeAttempt.Outcome.READY;
            case SPADES -> result("bid:3".equals(move.promotion()));
            case GOMOKU -> result(after.status().winner().orElse(null) == Player.ONE);
            case SEA_BATTLE -> ((com.obvora.core.seabattle.SeaBattleState) after).setupComplete(Player.ONE)
                ? PracticeAttempt.Outcome.COMPLETE : PracticeAttempt.Outcome.READY;
            case FARKLE -> result("bank".equals(move.promotion()));
            case KLONDIKE -> result(move.promotion() != null && move.promotion().startsWith("table:"));
            case SHOGI -> result(after.pieceAt(move.to()) != null && after.pieceAt(move.to()).type().equals("tokin"));
            case DOTS_BOXES -> result(after.pieceAt(10) != null);
            case POKER -> result("call".equals(move.promotion()));
            case BLACKJACK -> result("stand".equals(move.promotion()));
            // Holding dice keeps the exercise going, and only a full-house score completes it.
            case YAHTZEE ->
                move.promotion() != null && move.promotion().startsWith("hold:") ? PracticeAttempt.Outcome.READY
                : result("score:full_house".equals(move.promotion()));
            case SPIDER -> result("move".equals(move.promotion()));
            case CHINESE_CHECKERS -> {
                var a = ChineseCheckersState.position(move.from());
                var b = ChineseCheckersState.position(move.to());
                yield result(Math.max(Math.max(Math.abs(a.q() - b.q()), Math.abs(a.r() - b.r())),
                    Math.abs(a.q() + a.r() - b.q() - b.r())) > 1);
            }
            case PRESIDENT -> result(move.promotion() != null && move.promotion().startsWith("play:"));
            // Completes only when the discarded tile is the one just drawn in the before state.
            case MAHJONG -> result("discard".equals(move.promotion()) && move.to()
                    == ((com.obvora.core.mahjong.MahjongState) before).drawnTile());
            case CARROM -> {
                var event = ((CarromState) after).lastShot();
                // Needs a recorded shot, no foul and a disc layout that differs from the one
                // before the shot.
                yield result(event != null && !event.foul()
                    && !((CarromState) before).discs().equals(((CarromState) after).discs()));
            }
            case TRUCO -> truco(0, after);
            default -> throw new IllegalArgumentException("Pilot goal: " + lesson);
        };
    }
    private static PracticeAttempt.Outcome result(boolean met) {
        return met ? PracticeAttempt.Outcome.COMPLETE : PracticeAttempt.Outcome.RETRY;
    }
    /**
     * TrucoPractice.result gives null while the exercise is undecided, which maps to READY;
     * otherwise its verdict maps through result.
     */
    static PracticeAttempt.Outcome truco(int exercise, GameState after) {
        var result = TrucoPractice.result(exercise, after);
        return result == null ? PracticeAttempt.Outcome.READY : result(result);
    }
    /**
     * Same summing as the course goals: countAt over the playable squares owned by p.
     */
    private static int count(GameState s, Player p) {
        int n = 0;
        for (int i = 0; i < s.rules().squareCount(); i++) if (s.rules().isPlayable(i)
                && s.pieceAt(i) != null && s.pieceAt(i).owner() == p) n += s.countAt(i);
        return n;
    }
}
