// Stand-in for the Fabric API's net.fabricmc.fabric.api.resource.ResourceManagerHelper (not served by any registry).
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;

/**
 * The reload listeners mods add for one pack type, in the order added; whoever reloads that
 * pack type's resources runs them after its own.
 */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, key -> new ResourceManagerHelper());
    }

    /** Adds the listener; a second listener with the same id is refused. */
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener added : listeners) {
            if (added.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reload listener "
                        + listener.getFabricId() + " twice");
            }
        }
        listeners.add(listener);
    }

    /** The listeners added so far, in order. */
    public synchronized List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
