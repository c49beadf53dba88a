// Stand-in for the game's net.minecraft.gametest.framework.GameTestInfo (not served by any registry).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * One run of one game test: where it runs, its scheduled work, its sequences and how it ended.
 * The runner ticks it once per server tick until it passes, fails or times out.
 */
public final class GameTestInfo {
    private final String testName;
    private final Consumer<GameTestHelper> function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<GameTestListener> listeners = new ArrayList<>();
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private GameTestRunner runner;
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestInfo(String testName, Consumer<GameTestHelper> function, ServerLevel level, BlockPos origin,
                        int timeoutTicks) {
        this.testName = testName;
        this.function = function;
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public void addListener(GameTestListener listener) {
        listeners.add(listener);
    }

    public String getTestName() {
        return testName;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The structure's origin, which relative positions are counted from. */
    public BlockPos getStructureBlockPos() {
        return origin;
    }

    /** Ticks since the test started. */
    public long getTick() {
        return tick;
    }

    /** Starts the test: tells the listeners the structure is there, then runs the test function. */
    void startTest(GameTestRunner runner) {
        this.runner = runner;
        for (GameTestListener listener : List.copyOf(listeners)) listener.testStructureLoaded(this);
        run(() -> function.accept(new GameTestHelper(this)));
    }

    /** Runs what is due this tick, then fails the test if its time is up. */
    void tick() {
        if (done) return;
        tick++;
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Scheduled> it = scheduled.iterator(); it.hasNext(); ) {
            Scheduled entry = it.next();
            if (entry.tick() <= tick) {
                due.add(entry.action());
                it.remove();
            }
        }
        for (Runnable action : due) {
            if (done) return;
            run(action);
        }
        for (GameTestSequence sequence : List.copyOf(sequences)) {
            if (done) return;
            run(sequence::tick);
        }
        if (!done && tick >= timeoutTicks)
            fail(new GameTestAssertException("Timed out after " + timeoutTicks + " ticks: " + testName));
    }

    void runAfterDelay(long delay, Runnable action) {
        scheduled.add(new Scheduled(tick + delay, action));
    }

    GameTestSequence createSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void succeed() {
        if (done) return;
        done = true;
        for (GameTestListener listener : List.copyOf(listeners)) listener.testPassed(this, runner);
    }

    public void fail(Throwable cause) {
        if (done) return;
        done = true;
        error = cause;
        for (GameTestListener listener : List.copyOf(listeners)) listener.testFailed(this, runner);
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasSucceeded() {
        return done && error == null;
    }

    /** Why the test failed, or null. */
    public Throwable getError() {
        return error;
    }

    private void run(Runnable action) {
        try {
            action.run();
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    private record Scheduled(long tick, Runnable action) {
    }
}
