// Stand-in for the Fabric API's net.fabricmc.fabric.api.event.Event (not served by any registry).
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * Listeners of one kind, kept per phase. {@link #invoker()} calls every listener, phase by phase in
 * the order the phase orderings give (phases with no ordering between them in the order they were
 * first named), and within a phase in registration order.
 */
public final class Event<T> {
    /** The phase plain {@link #register(Object)} uses. */
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Object lock = new Object();
    /** Listeners by phase, in the order the phases were first named. */
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    /** For each phase, the phases that must run after it. */
    private final Map<Identifier, Set<Identifier>> later = new LinkedHashMap<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phase(DEFAULT_PHASE);
        rebuild();
    }

    /** Calls all listeners. */
    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public void register(Identifier phase, T listener) {
        if (phase == null || listener == null) {
            throw new NullPointerException("Tried to register a listener or phase that is null");
        }
        synchronized (lock) {
            phase(phase).add(listener);
            rebuild();
        }
    }

    /** Makes the listeners of {@code firstPhase} run before those of {@code secondPhase}. */
    public void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
        if (firstPhase == null || secondPhase == null) {
            throw new NullPointerException("Tried to add an ordering for a null phase");
        }
        if (firstPhase.equals(secondPhase)) {
            throw new IllegalArgumentException("Tried to add a phase that depends on itself");
        }
        synchronized (lock) {
            phase(firstPhase);
            phase(secondPhase);
            later.get(firstPhase).add(secondPhase);
            rebuild();
        }
    }

    private List<T> phase(Identifier id) {
        later.computeIfAbsent(id, key -> new LinkedHashSet<>());
        return phases.computeIfAbsent(id, key -> new ArrayList<>());
    }

    /** Orders the phases and makes a new invoker over all listeners in that order. */
    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> ordered = new ArrayList<>();
        for (Identifier phase : sortedPhases()) {
            ordered.addAll(phases.get(phase));
        }
        T[] listeners = (T[]) Array.newInstance(type, ordered.size());
        invoker = invokerFactory.apply(ordered.toArray(listeners));
    }

    /**
     * The phases in an order that keeps every ordering: each time, the first-named phase with no
     * earlier phase left. Phases caught in a cycle of orderings follow, in the order first named.
     */
    private List<Identifier> sortedPhases() {
        Map<Identifier, Integer> before = new LinkedHashMap<>();
        for (Identifier phase : phases.keySet()) {
            before.put(phase, 0);
        }
        for (Set<Identifier> seconds : later.values()) {
            for (Identifier second : seconds) {
                before.merge(second, 1, Integer::sum);
            }
        }
        List<Identifier> sorted = new ArrayList<>();
        Set<Identifier> left = new LinkedHashSet<>(phases.keySet());
        boolean progress = true;
        while (!left.isEmpty() && progress) {
            progress = false;
            for (Identifier phase : left) {
                if (before.get(phase) == 0) {
                    sorted.add(phase);
                    left.remove(phase);
                    for (Identifier second : later.get(phase)) {
                        before.merge(second, -1, Integer::sum);
                    }
                    progress = true;
                    break;
                }
            }
        }
        sorted.addAll(left);
        return sorted;
    }
}
