/*
 * Judges a move made in a practice-course stage above 0, using the positions before and after it.
 * Each lesson has one condition for the final stage (PracticeCourse.SIZE - 1) and another for
 * earlier stages. A met condition gives COMPLETE and a miss gives RETRY. Only Truco's unfinished
 * exercises and Yahtzee hold moves in earlier stages yield READY. count, distance and hasThirdSide
 * supply the board measurements that some conditions need.
 */
package com.obvora.core.practice;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

final class PracticeCourseGoals {
    private PracticeCourseGoals() {}

    static PracticeAttempt.Outcome evaluate(PracticeLesson lesson, int stage, GameState before,
            Move m, GameState after) {
        var last = stage == PracticeCourse.SIZE - 1;
        // Truco returns early with TrucoPractice's verdict, which is READY while the exercise is
        // still undecided.
        if (lesson == PracticeLesson.TRUCO) return PracticeGoals.truco(stage, after);
        boolean met = switch (lesson) {
            // The final chess stage needs a promotion that leaves a non-pawn on the target square.
            // Earlier stages need a king move whose from and to indices differ by exactly 2.
            case CHESS -> last ? m.promotion() != null && after.pieceAt(m.to()) != null
                    && !after.pieceAt(m.to()).type().equals("pawn")
                : before.pieceAt(m.from()) != null && before.pieceAt(m.from()).type().equals("king")
                    && Math.abs(m.to() - m.from()) == 2;
            case CONNECT_FOUR -> after.status().winner().orElse(null) == Player.ONE;
            case CRAZY_EIGHTS -> last ? after.status().winner().orElse(null) == Player.ONE
                : !m.path().isEmpty() && com.obvora.core.cards.Card.of(m.to()).rank() == com.obvora.core.crazyeights.CrazyEightsState.EIGHT
                    && "hearts".equals(m.promotion());
            case CHECKERS -> last ? after.pieceAt(m.to()) != null && after.pieceAt(m.to()).type().equals("king")
                : count(before, Player.TWO) - count(after, Player.TWO) == 2;
            case REVERSI -> last ? after.status().winner().orElse(null) == Player.ONE : m.to() == 0;
            case GO, GO_13, GO_19 -> last ? m.isPass() && after.status().isOver()
                : count(before, Player.TWO) - count(after, Player.TWO) == 2;
            case MORRIS -> last ? m.from() == 0 && m.to() == 40 : m.from() != m.to() && !m.path().isEmpty();
            case MANCALA -> last ? after.status().isOver() : after.countAt(com.obvora.core.mancala.MancalaState.ONE_STORE) - before.countAt(com.obvora.core.mancala.MancalaState.ONE_STORE) > 1;
            case BACKGAMMON -> last
                ? after.countAt(com.obvora.core.backgammon.BackgammonState.trayOf(Player.ONE))
                    > before.countAt(com.obvora.core.backgammon.BackgammonState.trayOf(Player.ONE))
                : before.countAt(com.obvora.core.backgammon.BackgammonState.barOf(Player.ONE))
                    > after.countAt(com.obvora.core.backgammon.BackgammonState.barOf(Player.ONE));
            // The final stage wants an ask that received 0 cards; earlier stages want Player.ONE's
            // number of books to grow.
            case GO_FISH -> last ? ((com.obvora.core.gofish.GoFishState) after).lastAsk() != null
                    && ((com.obvora.core.gofish.GoFishState) after).lastAsk().received() == 0
                : ((com.obvora.core.gofish.GoFishState) after).books(Player.ONE).size()
                    > ((com.obvora.core.gofish.GoFishState) before).books(Player.ONE).size();
            case HEARTS -> last ? m.to() == 40 : ((com.obvora.core.hearts.HeartsState) after).handSize(Player.ONE) == 10;
            case DOMINOES -> last ? m.isDraw() : m.to() == 27;
            case LUDO -> last ? after.status().winner().orElse(null) == Player.ONE
                : ((com.obvora.core.ludo.LudoState) after).tokenProgress(Player.TWO, 0) == -1;
            case GIN_RUMMY -> (last ? "knock" : "gin").equals(m.promotion());
            // The final stage wants a card matching the rank of the last pegged card. Earlier
            // stages want the running total plus the card's value to make exactly 15, e.g. a total
            // of 10 plus a card worth 5.
            case CRIBBAGE -> last ? !m.path().isEmpty() && com.obvora.core.cards.Card.of(m.to()).rank()
                    == ((com.obvora.core.cribbage.CribbageState) before)
                        .pegging().get(((com.obvora.core.cribbage.CribbageState) before).pegging().size() - 1).rank()
                : ((com.obvora.core.cribbage.CribbageState) before).runningTotal()
                    + com.obvora.core.cribbage.CribbageState.value(com.obvora.core.cards.Card.of(m.to())) == 15;
            case SPADES -> "play".equals(m.promotion()) && (!last
                    || com.obvora.core.cards.Card.of(m.to()).suit() == com.obvora.core.cards.Suit.SPADES);
            case GOMOKU -> last ? after.status().winner().orElse(null) == Player.ONE : m.to() == 113;
            // The same index must be both the move's target and a hit recorded for Player.ONE
            // afterwards.
            case SEA_BATTLE -> ((com.obvora.core.seabattle.SeaBattleState) after)
                    .isHit(Player.ONE, last ? 41 : 0) && m.to() == (last ? 41 : 0);
            case FARKLE -> "roll".equals(m.promotion()) && m.to() == (last ? 63 : 7);
            case KLONDIKE -> m.promotion() != null && (last ? m.promotion().equals("table:0")
                    && com.obvora.core.cards.Card.of(m.to()).rank() == 13
                : m.promotion().startsWith("foundation:"));
            case SHOGI -> last ? m.from() == com.obvora.core.shogi.ShogiState.dropCode("pawn") && m.to() == 40
                : ((com.obvora.core.shogi.ShogiState) after).handCount(Player.ONE, "pawn") == 1;
            case DOTS_BOXES -> last ? after.pieceAt(10) != null && after.pieceAt(12) != null : !hasThirdSide(after);
            case POKER -> (last ? "fold" : "check").equals(m.promotion());
            case BLACKJACK -> (last ? "double" : "hit").equals(m.promotion());
            case YAHTZEE -> last ? "score:large_straight".equals(m.promotion())
                : m.isRoll() && ((com.obvora.core.yahtzee.YahtzeeState) before).heldMask() == 3;
            case SPIDER -> last ? after.status().winner().orElse(null) == Player.ONE : m.isDraw();
            case CHINESE_CHECKERS -> last ? distance(m) >= 4 : distance(m) == 1;
            case PRESIDENT -> last ? m.isPass() : m.path().size() == 2;
            case MAHJONG -> last ? "riichi".equals(m.promotion())
                    && ((com.obvora.core.mahjong.MahjongState) after).riichi(Player.ONE) : m.isPass();
            case TRUCO -> false;
            // The earlier-stage shot needs a powerMilli between 700 and 800 inclusive and no foul;
            // 699 or 801 is a miss.
            case CARROM -> last ? ((com.obvora.core.carrom.CarromState) after).queenCovered()
                : ((com.obvora.core.carrom.CarromState) after).lastShot().shot().powerMilli() >= 700
                    && ((com.obvora.core.carrom.CarromState) after).lastShot().shot().powerMilli() <= 800
                    && !((com.obvora.core.carrom.CarromState) after).lastShot().foul();
        };
        // A Yahtzee hold move in an earlier stage returns READY whatever met says, so holding dice
        // never ends the attempt.
        return lesson == PracticeLesson.YAHTZEE && !last
                && m.promotion() != null && m.promotion().startsWith("hold:")
                ? PracticeAttempt.Outcome.READY : met ? PracticeAttempt.Outcome.COMPLETE : PracticeAttempt.Outcome.RETRY;
    }
    /**
     * Adds countAt for each playable square owned by p rather than 1 per square, so a square's
     * full count is included.
     */
    private static int count(GameState s, Player p) {
        int n = 0;
        for (int i = 0; i < s.rules().squareCount(); i++) if (s.rules().isPlayable(i)
                && s.pieceAt(i) != null && s.pieceAt(i).owner() == p) n += s.countAt(i);
        return n;
    }
    /**
     * Hex distance in axial coordinates, the largest of |dq|, |dr| and |dq + dr|. For example,
     * (0,0) to (2,-1) gives max(2, 1, 1) = 2, and a one-step move gives 1.
     */
    private static int distance(Move m) {
        var a = com.obvora.core.chinesecheckers.ChineseCheckersState.position(m.from());
        var b = com.obvora.core.chinesecheckers.ChineseCheckersState.position(m.to());
        return Math.max(Math.max(Math.abs(a.q() - b.q()), Math.abs(a.r() - b.r())),
                Math.abs(a.q() + a.r() - b.q() - b.r()));
    }
    /**
     * Scans odd (x, y) cells from 1 to 7 on a 9-wide grid and checks the four neighbours of each.
     * For example, x = 1, y = 1 gives p = 10 with neighbours 9, 11, 1 and 19. It returns true as
     * soon as any cell has exactly three occupied neighbours.
     */
    private static boolean hasThirdSide(GameState s) {
        for (int y = 1; y < 8; y += 2) for (int x = 1; x < 8; x += 2) {
            int p = y * 9 + x, n = 0;
            for (int e : new int[] {p - 1, p + 1, p - 9, p + 9}) if (s.pieceAt(e) != null) n++;
            if (n == 3) return true;
        }
        return false;
    }
}
