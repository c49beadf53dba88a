package com.obvora.core.practice;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Immutable lesson position plus the result of the learner's most recent action. */
public record PracticeAttempt(PracticeLesson lesson, GameState position,
        PracticeAttempt.Outcome outcome, String feedback, boolean hinted, int stage) {
    /** Five-argument form starts at stage zero. */
    public PracticeAttempt(final PracticeLesson lesson, final GameState position,
            final Outcome outcome, final String feedback, final boolean hinted) {
        // The five-argument form fixes the stage at 0.
        this(lesson, position, outcome, feedback, hinted, 0);
    }

    public enum Outcome { READY, RETRY, COMPLETE }

    public static PracticeAttempt start(final PracticeLesson lesson) {
        // Unlike start(lesson, 0), this form takes the position from lesson.initial() rather than
        // PracticeCourse.
        return new PracticeAttempt(lesson, lesson.initial(), Outcome.READY, "objective", false);
    }

    public static PracticeAttempt start(final PracticeLesson lesson, final int stage) {
        return new PracticeAttempt(lesson, PracticeCourse.initial(lesson, stage),
                Outcome.READY, "objective", false, stage);
    }

    public PracticeAttempt reset() { return start(lesson, stage); }

    /** Completion advances to the next of the three stages; unfinished lessons do not skip ahead. */
    public PracticeAttempt next() {
        // Stages are 0..2. Stage 2, or any unfinished attempt, returns this unchanged.
        return outcome == Outcome.COMPLETE && stage + 1 < 3
                ? start(lesson, stage + 1) : this;
    }

    public PracticeAttempt previous() {
        return stage > 0 ? start(lesson, stage - 1) : this;
    }

    public GameState view() { return position.viewFor(Set.of(Player.ONE)); }

    public PracticeAttempt hint() {
        return new PracticeAttempt(lesson, position, outcome, feedback, true, stage);
    }

    /** Applies the learner's move and judges it against the lesson objective. */
    public PracticeAttempt play(final int from, final int to, final String path) {
        // Only READY attempts accept moves; after RETRY or COMPLETE, call reset or next.
        if (outcome != Outcome.READY) return this;
        // An empty path is treated the same as no path.
        final String normalizedPath = path == null || path.isEmpty() ? null : path;
        // A candidate matches if its promotion equals the given string or its path matches it.
        final Optional<Move> move = position.findMove(from, to, normalizedPath).filter(
                candidate -> Objects.equals(candidate.promotion(), normalizedPath)
                        || candidate.hasPath(normalizedPath));
        if (move.isEmpty()) {
            return new PracticeAttempt(lesson, position, outcome, "invalid", hinted, stage);
        }
        // At stage 0 of Crazy Eights, drawing or passing is rejected without changing the
        // position.
        if (stage == 0 && lesson == PracticeLesson.CRAZY_EIGHTS
                && (move.get().isDraw() || move.get().isPass())) {
            return new PracticeAttempt(lesson, position, outcome, "invalid", hinted, stage);
        }
        // Unmatched moves return "invalid" before this seat check runs.
        if (position.toMove() != Player.ONE) {
            throw new IllegalStateException("Practice must wait for the teaching seat");
        }
        GameState result = position.apply(move.get());
        if (stage > 0) {
            // The course script may add replies before judging. The goal check still sees the
            // position from before the learner's move.
            result = PracticeCourse.afterMove(lesson, stage, move.get(), result);
            final PracticeAttempt.Outcome scriptedOutcome =
                    PracticeCourseGoals.evaluate(lesson, stage, position, move.get(), result);
            // A READY result must hand the turn back to Player.ONE.
            if (scriptedOutcome == Outcome.READY && result.toMove() != Player.ONE) {
                throw new IllegalStateException("Unscripted teaching turn");
            }
            return new PracticeAttempt(lesson, result, scriptedOutcome,
                    scriptedOutcome == Outcome.COMPLETE ? "complete"
                            : scriptedOutcome == Outcome.RETRY ? "missed" : "continue",
                    hinted, stage);
        }
        if (lesson != PracticeLesson.CHESS && lesson != PracticeLesson.CONNECT_FOUR
                && lesson != PracticeLesson.CRAZY_EIGHTS) {
            final Outcome scriptedOutcome =
                    PracticeGoals.evaluate(lesson, position, move.get(), result);
            if (scriptedOutcome == Outcome.READY && lesson == PracticeLesson.CRIBBAGE
                    && result.toMove() != Player.ONE) {
                // At Cribbage stage 0, the opponent's first legal move is played once so that the
                // learner is to move again.
                result = result.apply(result.legalMoves().get(0));
            }
            if (scriptedOutcome == Outcome.READY && result.toMove() != Player.ONE) {
                throw new IllegalStateException("Unscripted opponent in " + lesson);
            }
            return new PracticeAttempt(lesson, result, scriptedOutcome,
                    scriptedOutcome == Outcome.COMPLETE ? "complete" : scriptedOutcome == Outcome.RETRY ? "missed" : "continue", hinted, stage);
        }
        // Only a drop in column 3 (to % 7 == 3) completes this lesson. Otherwise the first reply
        // that wins for Player.TWO is applied, and orElseThrow fails if there is none.
        if (lesson == PracticeLesson.CONNECT_FOUR && move.get().to() % 7 != 3) {
            final GameState afterLearner = result;
            final Move blockingReply = afterLearner.legalMoves().stream().filter(
                    candidate -> afterLearner.apply(candidate).status().winner().orElse(null)
                            == Player.TWO).findFirst().orElseThrow();
            return new PracticeAttempt(lesson, result.apply(blockingReply), Outcome.RETRY,
                    "missed", hinted, stage);
        }
        // Playing a rank-8 card completes with its own feedback key.
        if (lesson == PracticeLesson.CRAZY_EIGHTS && Card.of(move.get().to()).rank() == 8) {
            return new PracticeAttempt(lesson, result, Outcome.COMPLETE, "complete_eight",
                    hinted, stage);
        }
        return new PracticeAttempt(lesson, result, Outcome.COMPLETE, "complete",
                hinted, stage);
    }
}
