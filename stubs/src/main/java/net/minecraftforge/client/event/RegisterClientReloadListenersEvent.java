// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent (not served by any registry).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted on each mod bus so mods add listeners the client runs on every resource reload. */
public final class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** The listeners added, in order, for the client to run. */
    public List<PreparableReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
