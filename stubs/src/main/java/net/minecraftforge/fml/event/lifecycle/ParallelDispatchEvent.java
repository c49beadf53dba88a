// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent (not served by any registry).
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/**
 * A loading stage whose listeners may queue work for the main thread; the loader runs the queue
 * once every listener has seen the event.
 */
public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> queue = new ArrayList<>();

    public synchronized CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        queue.add(() -> {
            try {
                work.run();
                result.complete(null);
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
