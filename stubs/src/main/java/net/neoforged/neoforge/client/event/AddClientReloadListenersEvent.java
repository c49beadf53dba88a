// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddClientReloadListenersEvent (not served by any registry).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus to collect the listeners run on every client resource reload. */
public final class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Duplicate client reload listener: " + id);
        }
    }

    /** The listeners added so far, in order, by id. */
    public Map<Identifier, PreparableReloadListener> listeners() {
        return Map.copyOf(listeners);
    }
}
