/*
 * Tests BotExecutor: the shared executor runs a thought off the caller's thread and reports either
 * its move or the exception it threw. A one-thread executor returns null from submit while its
 * thread is busy. A job can be judged overdue against deadline, grace and ceiling limits, and once
 * cancelled it ends with no result even if the thought answers. The await helper polls done()
 * rather than blocking.
 */
package com.obvora.core.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.game.Move;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Thoughts run off the caller's thread, are refused when no thread is free, and can be dropped. */
class BotExecutorTest {

    @Test
    void answersReportsFailuresAndRefusesWhenBusy() throws InterruptedException {
        BotExecutor.Job answer = BotExecutor.SHARED.submit(() -> new Bots.Choice(Move.PASS, null));
        assertNotNull(answer);
        await(answer);
        assertEquals(Move.PASS, answer.result().move());
        assertNull(answer.failure());

        BotExecutor.Job failing = BotExecutor.SHARED.submit(() -> {
            throw new IllegalStateException("no move");
        });
        await(failing);
        assertNull(failing.result());
        assertTrue(failing.failure() instanceof IllegalStateException);

        // With one thread held by the latch, the second submit must return null instead of
        // queueing.
        BotExecutor one = new BotExecutor(1);
        CountDownLatch release = new CountDownLatch(1);
        BotExecutor.Job blocking = one.submit(() -> {
            try {
                release.await();
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
            return new Bots.Choice(Move.PASS, null);
        });
        assertNotNull(blocking);
        assertNull(one.submit(() -> new Bots.Choice(Move.PASS, null)), "a busy executor took more work");
        // Releasing the latch lets the blocking thought return so the executor's thread finishes.
        release.countDown();
        await(blocking);
    }

    @Test
    void aCancelledOrOverdueThoughtIsNeverCollected() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        BotExecutor.Job slow = new BotExecutor(1).submit(() -> {
            started.countDown();
            try {
                finish.await();
            } catch (InterruptedException stop) {
                // Answers anyway, as a careless bot would; the answer must still be dropped.
            }
            return new Bots.Choice(Move.PASS, null);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // The short sleep puts the elapsed time past the limits of 0 plus 1 and 1 used below,
        // while 10_000 plus 1_000 and 20_000 stay far off.
        Thread.sleep(5);
        assertFalse(slow.done());
        assertFalse(slow.overdue(10_000, 1_000, 20_000));
        assertTrue(slow.overdue(0, 1, 20_000), "past its deadline and grace");
        assertTrue(slow.overdue(10_000, 1_000, 1), "past the ceiling");
        // Cancelling before the latch is released means the thought's later answer must be
        // discarded.
        slow.cancel();
        finish.countDown();
        // This gives the thought time to return, so done() becomes true while result() stays null.
        Thread.sleep(20);
        assertTrue(slow.done());
        assertNull(slow.result(), "a dropped thought was collected");
    }

    /**
     * This gives a job up to five seconds, checking done() every millisecond, before the test
     * fails.
     */
    private static void await(BotExecutor.Job job) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!job.done() && System.nanoTime() < deadline) {
            Thread.sleep(1);
        }
        assertTrue(job.done(), "the thought never finished");
    }
}
