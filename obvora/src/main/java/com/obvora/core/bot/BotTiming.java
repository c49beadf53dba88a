package com.obvora.core.bot;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;

import java.util.Objects;

/**
 * How long a bot waits before answering, so its reply comes after the last move has been shown.
 * The wait follows what the last move changed: one piece slides (with any captures or flips) in a
 * moment, stones sown one by one take a step each, and a move that leaves the board as it was (a
 * card, a roll, a pass) is given the time a card or the dice take.
 */
public final class BotTiming {

    /** Milliseconds in a server tick. */
    private static final int TICK_MS = 50;

    /** The shortest wait: a short pause before any answer. */
    private static final int PAUSE_TICKS = 10;

    /** After the animation, a moment to see the result. */
    private static final int SETTLE_TICKS = 4;

    /** The longest wait, however much the last move changed. */
    private static final int MAX_TICKS = 40;

    /** One piece sliding, placed or flipped. */
    private static final int MOVE_MS = 280;

    /** Each further piece arriving, such as a sown stone. */
    private static final int STEP_MS = 160;

    /** A card played or drawn, when the board shows nothing of it: two phases of its flight. */
    private static final int CARD_MS = 1_300;

    /** A pass, draw or roll that reported no squares and moved nothing. */
    private static final int ROLL_MS = 650;

    private BotTiming() {}

    /**
     * The ticks to wait in {@code current}, reached from {@code before} (null when unknown) by a move
     * from {@code lastFrom} to {@code lastTo} (-1 where none was reported).
     */
    public static long delayTicks(GameState before, GameState current, int lastFrom, int lastTo) {
        if (before == null) {
            return PAUSE_TICKS;
        }
        int animationMs;
        int[] change = change(before, current);
        if (change[0] > 0) {
            // Captures and flips are shown together with the move; stones sown one by one are not.
            int steps = Math.max(1, change[1]);
            animationMs = MOVE_MS + STEP_MS * (steps - 1);
        } else {
            animationMs = lastFrom >= 0 || lastTo >= 0 ? CARD_MS : ROLL_MS;
        }
        long ticks = (animationMs + TICK_MS - 1) / TICK_MS + SETTLE_TICKS;
        return Math.max(PAUSE_TICKS, Math.min(MAX_TICKS, ticks));
    }

    /**
     * How many board squares changed between the two positions, and how many pieces arrived on
     * them; nothing when the boards cannot be compared.
     */
    private static int[] change(GameState before, GameState current) {
        int changed = 0;
        int arrived = 0;
        try {
            GameRules rules = current.rules();
            GameRules old = before.rules();
            if (!rules.id().equals(old.id()) || rules.squareCount() != old.squareCount()) {
                return new int[2];
            }
            for (int square = 0; square < rules.squareCount(); square++) {
                Piece was = before.pieceAt(square);
                Piece is = current.pieceAt(square);
                int wasCount = was == null ? 0 : before.countAt(square);
                int isCount = is == null ? 0 : current.countAt(square);
                if (!Objects.equals(was, is) || wasCount != isCount) {
                    changed++;
                    // A piece landing on an empty square, or more of the same on a pile, arrives;
                    // a piece changing hands in place (a capture, a flip) does not.
                    if (was == null) arrived += isCount;
                    else if (was.equals(is)) arrived += Math.max(0, isCount - wasCount);
                }
            }
        } catch (RuntimeException unreadable) {
            // A board the views cannot show is timed like a card.
            return new int[2];
        }
        return new int[] {changed, arrived};
    }
}
