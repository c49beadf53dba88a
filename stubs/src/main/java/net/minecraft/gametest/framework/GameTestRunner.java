// Stand-in for the game's net.minecraft.gametest.framework.GameTestRunner (not served by any registry).
package net.minecraft.gametest.framework;

import java.util.List;

/** Runs a batch of game tests: starts them, then ticks the unfinished ones once per server tick. */
public final class GameTestRunner {
    private final List<GameTestInfo> tests;

    public GameTestRunner(List<GameTestInfo> tests) {
        this.tests = List.copyOf(tests);
    }

    public void start() {
        for (GameTestInfo test : tests) test.startTest(this);
    }

    /** Called once per server tick. */
    public void tick() {
        for (GameTestInfo test : tests) test.tick();
    }

    public boolean isDone() {
        return tests.stream().allMatch(GameTestInfo::isDone);
    }

    public List<GameTestInfo> getTests() {
        return tests;
    }
}
