// Stand-in for Forge's net.minecraftforge.event.AddReloadListenerEvent (not served by any registry).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted when the server gathers the listeners that reload its data packs; the server runs them,
 * in the order added, on every data reload.
 */
public final class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** The listeners added, in order, for the server to run. */
    public List<PreparableReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
