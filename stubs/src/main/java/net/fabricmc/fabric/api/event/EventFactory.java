// Stand-in for the Fabric API's net.fabricmc.fabric.api.event.EventFactory (not served by any registry).
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** Makes events whose invoker is built from the array of their listeners. */
public final class EventFactory {
    private EventFactory() {
    }

    /**
     * An event whose invoker is {@code invokerFactory} applied to its listeners, in order; it is
     * rebuilt each time a listener or a phase ordering is added.
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }

    /** As {@link #createArrayBacked(Class, Function)}, with the given phases ordered one after another. */
    public static <T> Event<T> createWithPhases(Class<? super T> type, Function<T[], T> invokerFactory,
            Identifier... defaultPhases) {
        boolean hasDefault = false;
        for (Identifier phase : defaultPhases) {
            hasDefault |= Event.DEFAULT_PHASE.equals(phase);
        }
        if (!hasDefault) {
            throw new IllegalArgumentException("The default phases must include Event.DEFAULT_PHASE");
        }
        Event<T> event = new Event<>(type, invokerFactory);
        for (int i = 1; i < defaultPhases.length; i++) {
            event.addPhaseOrdering(defaultPhases[i - 1], defaultPhases[i]);
        }
        return event;
    }
}
