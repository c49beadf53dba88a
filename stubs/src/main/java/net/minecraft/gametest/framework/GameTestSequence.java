// Stand-in for the game's net.minecraft.gametest.framework.GameTestSequence (not served by any registry).
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/** Steps a test runs one after another, with idle ticks between them where asked. */
public final class GameTestSequence {
    private final GameTestInfo test;
    private final Deque<Step> steps = new ArrayDeque<>();
    private int idle;

    GameTestSequence(GameTestInfo test) {
        this.test = test;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(0, action));
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(ticks, null));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(0, test::succeed));
    }

    /** Runs the steps that are due, stopping at the next idle wait. */
    void tick() {
        if (idle > 0) {
            idle--;
            return;
        }
        while (!steps.isEmpty() && !test.isDone()) {
            Step step = steps.poll();
            if (step.action() == null) {
                idle = step.idleTicks() - 1;
                return;
            }
            step.action().run();
        }
    }

    private record Step(int idleTicks, Runnable action) {
    }
}
