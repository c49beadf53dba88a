// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent (not served by any registry).
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.neoforged.fml.ModContainer;

/**
 * A loading stage whose listeners may queue work for the main thread; the loader runs the queue
 * once every listener has seen the event.
 */
public abstract class ParallelDispatchEvent extends ModLifecycleEvent {
    private final List<Runnable> queue = new ArrayList<>();

    protected ParallelDispatchEvent(ModContainer container) {
        super(container);
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return enqueueWork(() -> {
            work.run();
            return null;
        });
    }

    public synchronized <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        queue.add(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /** Runs the queued work in queue order; called by the loader after posting the event. */
    public void runEnqueuedWork() {
        List<Runnable> work;
        synchronized (this) {
            work = new ArrayList<>(queue);
            queue.clear();
        }
        work.forEach(Runnable::run);
    }
}
