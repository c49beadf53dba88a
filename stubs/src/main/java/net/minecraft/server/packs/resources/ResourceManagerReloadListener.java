// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManagerReloadListener (not served by any registry).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A reload listener that does all its work on the game executor after the barrier. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(SharedState state, Executor backgroundExecutor, PreparationBarrier barrier,
            Executor gameExecutor) {
        return barrier.wait((Void) null).thenRunAsync(() -> onResourceManagerReload(state.resourceManager()), gameExecutor);
    }
}
