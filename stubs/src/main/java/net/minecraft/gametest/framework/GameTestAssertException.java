// Stand-in for the game's net.minecraft.gametest.framework.GameTestAssertException (not served by any registry).
package net.minecraft.gametest.framework;

/** A failed game-test assertion; it fails the running test. */
public final class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
