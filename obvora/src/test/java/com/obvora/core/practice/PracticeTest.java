/*
 * Drives a practice lesson the way the table screen does: every call on a PracticeAttempt returns
 * the attempt to show next, read for its outcome, feedback, hint flag and stage. A Connect Four
 * lesson is played through an invalid move, a hinted miss, a reset, the right move and the move
 * between stages, and every registered game must have a lesson whose first three stages start
 * ready with moves to play.
 */
package com.obvora.core.practice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.practice.PracticeAttempt.Outcome;

import org.junit.jupiter.api.Test;

/** A practice lesson as the table screen drives it: start, wrong and right moves, hint, reset, stages. */
class PracticeTest {

    private static PracticeAttempt drop(PracticeAttempt attempt, int column) {
        // Picks the first legal drop whose target square modulo 7 is the given column, on a board
        // seven columns wide.
        Move move = attempt.view().legalMoves().stream().filter(m -> m.to() % 7 == column).findFirst().orElseThrow();
        return attempt.play(move.from(), move.to(), null);
    }

    @Test
    void connectFourLessonRetriesMissesCompletesAndMovesOn() {
        PracticeLesson lesson = PracticeLesson.forGame("connect_four").orElseThrow();
        PracticeAttempt start = PracticeAttempt.start(lesson);
        assertEquals(Outcome.READY, start.outcome());

        // An off-board move leaves the attempt ready and only sets the feedback to "invalid".
        PracticeAttempt invalid = start.play(-1, 99, null);
        assertEquals(Outcome.READY, invalid.outcome());
        assertEquals("invalid", invalid.feedback());

        // A hint before the wrong drop in column 0 gives a retry that records the hint.
        PracticeAttempt missed = drop(start.hint(), 0);
        assertEquals(Outcome.RETRY, missed.outcome());
        assertTrue(missed.hinted());
        assertSame(missed, missed.play(-1, 3, null), "a finished attempt ignores further moves");

        PracticeAttempt again = missed.reset();
        assertEquals(Outcome.READY, again.outcome());
        // After the reset, the drop in column 3 completes the lesson.
        PracticeAttempt done = drop(again, 3);
        assertEquals(Outcome.COMPLETE, done.outcome());
        // next on an attempt that is not complete returns an equal attempt at the same stage.
        assertEquals(start.next(), start, "a lesson moves on only once complete");

        // From a complete attempt, next opens stage 1 ready to play, and previous goes back to
        // stage 0.
        PracticeAttempt stageOne = done.next();
        assertEquals(1, stageOne.stage());
        assertEquals(Outcome.READY, stageOne.outcome());
        assertEquals(0, stageOne.previous().stage());
    }

    @Test
    void everyGameHasALessonThatStartsReadyForTheTeachingSeat() {
        for (String id : Games.ids()) {
            PracticeLesson lesson = PracticeLesson.forGame(id).orElseThrow(() -> new AssertionError(id));
            // Stages 0 to 2 must each start ready with at least one legal move in view.
            for (int stage = 0; stage < 3; stage++) {
                PracticeAttempt attempt = PracticeAttempt.start(lesson, stage);
                assertEquals(Outcome.READY, attempt.outcome());
                assertTrue(!attempt.view().legalMoves().isEmpty(), id + " stage " + stage);
            }
        }
    }
}
