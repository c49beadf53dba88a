// Stand-in for NeoForge's net.neoforged.neoforge.event.AddServerReloadListenersEvent (not served by any registry).
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/**
 * Posted when the server gathers the listeners that reload its data packs; the server runs them,
 * in the order added, on every data reload.
 */
public final class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        Objects.requireNonNull(listener, "listener");
        if (listeners.putIfAbsent(Objects.requireNonNull(id, "id"), listener) != null)
            throw new IllegalArgumentException("A reload listener is already registered as " + id);
    }

    /** The listeners added, in order, for the server to run. */
    public Map<Identifier, PreparableReloadListener> getListeners() {
        return Collections.unmodifiableMap(listeners);
    }
}
