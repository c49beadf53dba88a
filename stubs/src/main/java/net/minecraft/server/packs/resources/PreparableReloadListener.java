// Stand-in for the game's net.minecraft.server.packs.resources.PreparableReloadListener (not served by any registry).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Takes part in a resource reload: prepares in the background, waits at the barrier, then applies. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState state, Executor backgroundExecutor, PreparationBarrier barrier,
            Executor gameExecutor);

    /** Runs before any listener reloads, to put shared data in the state. */
    default void prepareSharedState(SharedState state) {
    }

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Where every listener waits until all have prepared. */
    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }

    /** What one reload shares between its listeners: the resource manager. */
    final class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
