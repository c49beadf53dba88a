/*
 * Immutable tutorial attempt: every action returns a new record carrying the lesson, position,
 * outcome, a feedback key, the hint flag and the stage. start(lesson) begins from
 * PracticeLesson.initial, while start(lesson, stage), reset, next and previous rebuild from
 * PracticeCourse.initial for a stage. play is the only method that advances the position. At stage
 * 0 it judges through PracticeGoals or fixed rules for three lessons. At higher stages it judges
 * through PracticeCourse.afterMove and PracticeCourseGoals.
 */
package com.obvora.core.practice;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.truco.TrucoPractice;

import java.util.Objects;
import java.util.Set;

/** Pure deterministic tutorial state machine. */
public record PracticeAttempt(PracticeLesson lesson, GameState position, PracticeAttempt.Outcome outcome,
        String feedback, boolean hinted, int stage) {
    public PracticeAttempt(PracticeLesson lesson, GameState position, Outcome outcome,
            String feedback, boolean hinted) { this(lesson, position, outcome, feedback, hinted, 0); }
    public enum Outcome { READY, RETRY, COMPLETE }
    public static PracticeAttempt start(PracticeLesson lesson) {
        return new PracticeAttempt(lesson, lesson.initial(), Outcome.READY, "objective", false);
    }
    public static PracticeAttempt start(PracticeLesson lesson, int stage) {
        return new PracticeAttempt(lesson, PracticeCourse.initial(lesson, stage), Outcome.READY, "objective", false, stage);
    }
    /**
     * Rebuilds through PracticeCourse.initial even at stage 0, dropping any moves made, the
     * outcome and the hint flag.
     */
    public PracticeAttempt reset() { return start(lesson, stage); }
    /**
     * Advances only after COMPLETE and while stage + 1 < PracticeCourse.SIZE; otherwise it returns
     * this unchanged.
     */
    public PracticeAttempt next() { return outcome != Outcome.COMPLETE || stage + 1 >= PracticeCourse.SIZE ? this : start(lesson, stage + 1); }
    public PracticeAttempt previous() { return stage <= 0 ? this : start(lesson, stage - 1); }
    public GameState view() { return position.viewFor(Set.of(Player.ONE)); }
    public PracticeAttempt hint() {
        return new PracticeAttempt(lesson, position, outcome, feedback, true, stage);
    }
    /**
     * Returns this unless READY, so a COMPLETE or RETRY attempt needs reset or navigation before
     * playing again. An empty choice is treated as null, and a found move is kept only if its
     * promotion equals the choice or it has a path for it.
     */
    public PracticeAttempt play(int from, int to, String choice) {
        if (outcome != Outcome.READY) return this;
        var selected = choice == null || choice.isEmpty() ? null : choice;
        var legal = position.findMove(from, to, selected).filter(
                m -> Objects.equals(m.promotion(), selected) || m.hasPath(selected));
        // Rejected input keeps the position and outcome and only sets the feedback to invalid.
        if (legal.isEmpty()) return new PracticeAttempt(lesson, position, outcome, "invalid", hinted, stage);
        // The first Crazy Eights exercise requires playing a card, so a draw or a pass is refused
        // just like an illegal move.
        if (stage == 0 && lesson == PracticeLesson.CRAZY_EIGHTS
                && (legal.get().isDraw() || legal.get().isPass()))
            return new PracticeAttempt(lesson, position, outcome, "invalid", hinted, stage);
        if (position.toMove() != Player.ONE)
            throw new IllegalStateException("Practice must wait for the teaching seat");
        var after = position.apply(legal.get());
        // Truco's scripted reply is applied before any goal check, so the goals see the position
        // after both turns.
        if (lesson == PracticeLesson.TRUCO) after = TrucoPractice.opponentReply(after);
        if (stage > 0) {
            after = PracticeCourse.afterMove(lesson, stage, legal.get(), after);
            var result = PracticeCourseGoals.evaluate(lesson, stage, position, legal.get(), after);
            // A READY result must hand the turn back to Player.ONE; otherwise the course has no
            // script for the other seat.
            if (result == Outcome.READY && after.toMove() != Player.ONE)
                throw new IllegalStateException("Unscripted teaching turn");
            return new PracticeAttempt(lesson, after, result,
                result == Outcome.COMPLETE ? "complete" : result == Outcome.RETRY ? "missed" : "continue",
                hinted, stage);
        }
        if (lesson == PracticeLesson.CHESS || lesson == PracticeLesson.CONNECT_FOUR
                || lesson == PracticeLesson.CRAZY_EIGHTS) {
            // Any drop whose target is outside index 3 modulo 7 lets the opponent play the first
            // reply that wins for Player.TWO. orElseThrow fails if the position offers no such
            // reply.
            if (lesson == PracticeLesson.CONNECT_FOUR && legal.get().to() % 7 != 3) {
                var opponent = after;
                var reply = opponent.legalMoves().stream().filter(
                    m -> opponent.apply(m).status().winner().orElse(null) == Player.TWO).findFirst().orElseThrow();
                return new PracticeAttempt(lesson, after.apply(reply), Outcome.RETRY, "missed",
                    hinted, stage);
            }
            if (lesson == PracticeLesson.CRAZY_EIGHTS
                    && com.obvora.core.cards.Card.of(legal.get().to()).rank() == com.obvora.core.crazyeights.CrazyEightsState.EIGHT)
                return new PracticeAttempt(lesson, after, Outcome.COMPLETE, "complete_eight",
                    hinted, stage);
            return new PracticeAttempt(lesson, after, Outcome.COMPLETE, "complete", hinted, stage);
        }
        var result = PracticeGoals.evaluate(lesson, position, legal.get(), after);
        // Cribbage lets the opponent answer with its first legal move, so the turn check below
        // then passes.
        if (result == Outcome.READY && lesson == PracticeLesson.CRIBBAGE
                && after.toMove() != Player.ONE) after = after.apply(after.legalMoves().get(0));
        if (result == Outcome.READY && after.toMove() != Player.ONE)
            throw new IllegalStateException("Unscripted opponent in " + lesson);
        return new PracticeAttempt(lesson, after, result,
            result == Outcome.COMPLETE ? "complete" : result == Outcome.RETRY ? "missed" : "continue",
            hinted, stage);
    }
}
