// Stand-in for the game's net.minecraft.resources.ResourceKey (not served by any registry).
package net.minecraft.resources;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** A registry name plus an entry id; equal keys are the same object. */
public final class ResourceKey<T> {
    /**
     * Interned keys are held strongly here and never dropped, where the game's interner holds them
     * weakly; the string key joins both ids with " / ", which cannot clash because ids hold no
     * spaces.
     */
    private static final ConcurrentHashMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) intern(registry.identifier, id);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<Registry<T>>) intern(ROOT, id);
    }

    private static ResourceKey<?> intern(Identifier registryName, Identifier id) {
        return VALUES.computeIfAbsent(registryName + " / " + id, k -> new ResourceKey<>(registryName, id));
    }

    public Identifier identifier() {
        return identifier;
    }

    /** The older accessor name. */
    public ResourceLocation location() {
        return ResourceLocation.of(identifier);
    }

    public Identifier registry() {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
        return registryName.equals(registry.identifier());
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
