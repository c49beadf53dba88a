// Stand-in for the Fabric API's net.fabricmc.fabric.api.resource.v1.ResourceLoader (not served by any registry).
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * The reload listeners mods add for one pack type, by id, in the order added; whoever reloads
 * that pack type's resources runs them after its own.
 */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, key -> new ResourceLoader());
    }

    /** Adds the listener under the id; each id once. */
    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("A reload listener " + id + " is already registered");
        }
    }

    /** The listeners added so far, by id, in order. */
    public synchronized Map<Identifier, PreparableReloadListener> listeners() {
        return new LinkedHashMap<>(listeners);
    }
}
