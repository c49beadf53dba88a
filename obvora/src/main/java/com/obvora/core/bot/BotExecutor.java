package com.obvora.core.bot;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A few daemon threads on which bots think, so a search never holds up the server thread. Work is
 * never left waiting: a submission while every thread is thinking is refused, and the caller
 * decides what to do instead.
 */
public final class BotExecutor {

    /** Numbers each executor, for its threads' names; set before {@link #SHARED} is made. */
    private static final AtomicInteger POOLS = new AtomicInteger();

    /** The threads every table shares: one, or two on a machine with four cores or more. */
    public static final BotExecutor SHARED =
            new BotExecutor(Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2)));

    private final int size;
    /** Thoughts submitted and not yet over; never more than {@link #size}. */
    private final AtomicInteger busy = new AtomicInteger();
    private final ThreadPoolExecutor threads;

    BotExecutor(int size) {
        this.size = size;
        int pool = POOLS.incrementAndGet();
        AtomicInteger count = new AtomicInteger();
        this.threads = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                work -> {
                    Thread thread = new Thread(work, "obvora-bot-" + pool + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    // Bots should never slow the server's own threads.
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                });
        threads.allowCoreThreadTimeOut(true);
    }

    /** Starts {@code thought} on a free bot thread; null when every thread is thinking. */
    public Job submit(Supplier<Bots.Choice> thought) {
        // Counting the thoughts in flight, rather than asking the pool, keeps a thread that is
        // just finishing from refusing the next thought.
        if (busy.incrementAndGet() > size) {
            busy.decrementAndGet();
            return null;
        }
        Job job = new Job(thought);
        try {
            threads.execute(() -> {
                try {
                    job.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        } catch (RuntimeException refused) {
            busy.decrementAndGet();
            return null;
        }
        return job;
    }

    /** One thought in flight: timed from its submission, and collected once when done. */
    public static final class Job {
        private final Supplier<Bots.Choice> thought;
        private final long started = System.nanoTime();
        /** The thread thinking right now, so a cancel can interrupt it; null before and after. */
        private Thread runner;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile Bots.Choice result;
        private volatile Throwable failure;

        private Job(Supplier<Bots.Choice> thought) {
            this.thought = thought;
        }

        private void run() {
            synchronized (this) {
                if (cancelled) {
                    finished = true;
                    return;
                }
                runner = Thread.currentThread();
            }
            try {
                result = thought.get();
            } catch (Throwable fault) {
                failure = fault;
            } finally {
                synchronized (this) {
                    runner = null;
                    finished = true;
                }
            }
        }

        /** Whether the thought has finished, with or without an answer, or was cancelled. */
        public boolean done() {
            return finished || cancelled;
        }

        /**
         * Whether the thought has run too long: past the level's deadline plus the grace for
         * delivering it, and in any case past the ceiling (all in milliseconds since submission).
         */
        public boolean overdue(long levelDeadlineMs, long graceMs, long ceilingMs) {
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            return elapsedMs > Math.min(levelDeadlineMs + graceMs, ceilingMs);
        }

        /** The answer; null while thinking, after a failure, when none came, or once cancelled. */
        public Bots.Choice result() {
            return cancelled || !finished ? null : result;
        }

        /** What the thought threw, or null. */
        public Throwable failure() {
            return failure;
        }

        /**
         * Drops the thought: a thread still thinking is interrupted, so a search stops early, and
         * the answer is never handed out.
         */
        public void cancel() {
            synchronized (this) {
                cancelled = true;
                if (runner != null) {
                    runner.interrupt();
                }
            }
        }
    }
}
