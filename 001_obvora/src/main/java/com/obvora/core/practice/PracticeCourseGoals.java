package com.obvora.core.practice;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.gofish.GoFishState;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.ludo.LudoState;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.seabattle.SeaBattleState;
import com.obvora.core.shogi.ShogiState;
import com.obvora.core.yahtzee.YahtzeeState;

/**
 * Explicit objectives for independent practice stages.
 *
 * <p>Stage two uses the advanced objective; any other stage uses the intermediate one.</p>
 */
final class PracticeCourseGoals {
    private PracticeCourseGoals() { }

    static PracticeAttempt.Outcome evaluate(final PracticeLesson lesson, final int stage,
            final GameState before, final Move move, final GameState after) {
        // Callers pass only stages 1 and 2, so stage 1 is the intermediate objective.
        final boolean advanced = stage == 2;
        final boolean goal = switch (lesson) {
            case GOMOKU -> advanced ? after.status().winner().orElse(null) == Player.ONE
                    : move.to() == 113;
            case CHESS -> advanced
                    ? move.promotion() != null && after.pieceAt(move.to()) != null
                    && !after.pieceAt(move.to()).type().equals("pawn")
                    : before.pieceAt(move.from()) != null
                    && before.pieceAt(move.from()).type().equals("king")
                    && Math.abs(move.to() - move.from()) == 2;
            case CHECKERS -> advanced ? after.pieceAt(move.to()) != null
                    && after.pieceAt(move.to()).type().equals("king")
                    : count(before, Player.TWO) - count(after, Player.TWO) == 2;
            case REVERSI -> advanced ? after.status().winner().orElse(null) == Player.ONE
                    : move.to() == 0;
            // Advanced requires a pass that ends the game.
            case GO, GO_13, GO_19 -> advanced ? move.isPass() && after.status().isOver()
                    : count(before, Player.TWO) - count(after, Player.TWO) == 2;
            // The advanced goal adds to Player.ONE's tray; the intermediate one takes a checker
            // off the bar.
            case BACKGAMMON -> advanced ? after.countAt(BackgammonState.trayOf(Player.ONE))
                    > before.countAt(BackgammonState.trayOf(Player.ONE))
                    : before.countAt(BackgammonState.barOf(Player.ONE))
                    > after.countAt(BackgammonState.barOf(Player.ONE));
            case SPADES -> "play".equals(move.promotion())
                    && (!advanced || Card.of(move.to()).suit() == Suit.SPADES);
            case SPIDER -> advanced ? after.status().winner().orElse(null) == Player.ONE
                    : move.isDraw();
            case CONNECT_FOUR -> after.status().winner().orElse(null) == Player.ONE;
            case CRAZY_EIGHTS -> advanced ? after.status().winner().orElse(null) == Player.ONE
                    : !move.path().isEmpty() && Card.of(move.to()).rank() == 8
                    && "hearts".equals(move.promotion());
            case MORRIS -> advanced ? move.from() == 0 && move.to() == 40
                    : move.from() != move.to() && !move.path().isEmpty();
            case MANCALA -> advanced ? after.status().isOver()
                    : after.countAt(7) - before.countAt(7) > 1;
            case GO_FISH -> advanced ? ((GoFishState) after).lastAsk() != null
                    && ((GoFishState) after).lastAsk().received() == 0
                    : ((GoFishState) after).books(Player.ONE).size()
                    > ((GoFishState) before).books(Player.ONE).size();
            // The advanced case pairs the last pegged card and assumes pegging() is non-empty. The
            // intermediate case brings the running total to exactly 15.
            case CRIBBAGE -> advanced ? !move.path().isEmpty()
                    && Card.of(move.to()).rank()
                    == ((CribbageState) before).pegging().get(
                            ((CribbageState) before).pegging().size() - 1).rank()
                    : ((CribbageState) before).runningTotal()
                    + CribbageState.value(Card.of(move.to())) == 15;
            case HEARTS -> advanced ? move.to() == 40
                    : ((HeartsState) after).handSize(Player.ONE) == 10;
            case DOMINOES -> advanced ? move.isDraw() : move.to() == 27;
            case LUDO -> advanced ? after.status().winner().orElse(null) == Player.ONE
                    : ((LudoState) after).tokenProgress(Player.TWO, 0) == -1;
            case SEA_BATTLE -> ((SeaBattleState) after).isHit(Player.ONE, advanced ? 41 : 0)
                    && move.to() == (advanced ? 41 : 0);
            case FARKLE -> "roll".equals(move.promotion())
                    && move.to() == (advanced ? 63 : 7);
            case MAHJONG -> advanced ? "riichi".equals(move.promotion())
                    && ((MahjongState) after).riichi(Player.ONE) : move.isPass();
            case YAHTZEE -> advanced ? "score:large_straight".equals(move.promotion())
                    : move.isRoll() && ((YahtzeeState) before).heldMask() == 3;
            case POKER -> (advanced ? "fold" : "check").equals(move.promotion());
            case BLACKJACK -> (advanced ? "double" : "hit").equals(move.promotion());
            case GIN_RUMMY -> (advanced ? "knock" : "gin").equals(move.promotion());
            case SHOGI -> advanced ? move.from() == ShogiState.dropCode("pawn")
                    && move.to() == 40
                    : ((ShogiState) after).handCount(Player.ONE, "pawn") == 1;
            case KLONDIKE -> move.promotion() != null && (advanced
                    ? move.promotion().equals("table:0") && Card.of(move.to()).rank() == 13
                    : move.promotion().startsWith("foundation:"));
            // Advanced requires both boxes at cells 10 and 12 to be marked.
            case DOTS_BOXES -> advanced ? after.pieceAt(10) != null && after.pieceAt(12) != null
                    : !hasThirdSide(after);
            case CHINESE_CHECKERS -> advanced ? distance(move) >= 4 : distance(move) == 1;
            case PRESIDENT -> advanced ? move.isPass() : move.path().size() == 2;
            // A clean shot with power between 700 and 800 milli, both inclusive.
            case CARROM -> advanced ? ((CarromState) after).queenCovered()
                    : ((CarromState) after).lastShot().shot().powerMilli() >= 700
                    && ((CarromState) after).lastShot().shot().powerMilli() <= 800
                    && !((CarromState) after).lastShot().foul();
        };
        // Holding dice is an intermediate step, not a judged move.
        if (lesson == PracticeLesson.YAHTZEE && !advanced && move.promotion() != null
                && move.promotion().startsWith("hold:")) {
            return PracticeAttempt.Outcome.READY;
        }
        // The switch has already run, so the casts above are evaluated even for hold moves.
        return goal ? PracticeAttempt.Outcome.COMPLETE : PracticeAttempt.Outcome.RETRY;
    }

    /**
     * Sums countAt over playable squares owned by owner, so stacked pieces count individually.
     */
    private static int count(final GameState state, final Player owner) {
        int count = 0;
        for (int p = 0; p < state.rules().squareCount(); p++) {
            if (state.rules().isPlayable(p) && state.pieceAt(p) != null
                    && state.pieceAt(p).owner() == owner) count += state.countAt(p);
        }
        return count;
    }

    /**
     * Hex distance in axial coordinates: the largest of |dq|, |dr| and |d(q+r)|. Example: (0,0) to
     * (2,-1) gives max(2, 1, 1) = 2.
     */
    private static int distance(final Move move) {
        final ChineseCheckersState.Position from = ChineseCheckersState.position(move.from());
        final ChineseCheckersState.Position to = ChineseCheckersState.position(move.to());
        return Math.max(Math.max(Math.abs(from.q() - to.q()), Math.abs(from.r() - to.r())),
                Math.abs((from.q() + from.r()) - (to.q() + to.r())));
    }

    /**
     * Box centres sit at odd x and y on a 9-wide grid, making a 4x4 grid of boxes. The edges are
     * at ±1 and ±9.
     */
    private static boolean hasThirdSide(final GameState state) {
        for (int y = 1; y < 8; y += 2) for (int x = 1; x < 8; x += 2) {
            final int cell = y * 9 + x; int lines = 0;
            for (final int line : new int[] {cell - 1, cell + 1, cell - 9, cell + 9}) {
                if (state.pieceAt(line) != null) lines++;
            }
            // Exactly three drawn sides means one more line would complete the box.
            if (lines == 3) return true;
        }
        return false;
    }
}
