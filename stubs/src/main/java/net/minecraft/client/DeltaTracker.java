// Stand-in for the game's net.minecraft.client.DeltaTracker (not served by any registry).
package net.minecraft.client;

/** How far the current frame is between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {
    /** The fraction of a tick, 0 to 1; {@code runsNormally} asks for the value while the game is not frozen. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
