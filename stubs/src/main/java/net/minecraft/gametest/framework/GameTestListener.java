// Stand-in for the game's net.minecraft.gametest.framework.GameTestListener (not served by any registry).
package net.minecraft.gametest.framework;

/** Told about one test's progress. */
public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);

    void testPassed(GameTestInfo info, GameTestRunner runner);

    void testFailed(GameTestInfo info, GameTestRunner runner);

    void testAddedForRerun(GameTestInfo original, GameTestInfo rerun, GameTestRunner runner);
}
