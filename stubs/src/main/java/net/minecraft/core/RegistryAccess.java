// Stand-in for the game's net.minecraft.core.RegistryAccess (not served by any registry).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Access to a set of registries, looked up by their keys. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = fromRegistryOfRegistries(new MappedRegistry<>(ResourceKey.createRegistryKey(
            net.minecraft.resources.Identifier.withDefaultNamespace("empty"))));

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>lookup(registryKey)
                .orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey.identifier()));
    }

    /** The registries listed in a registry of registries (for example BuiltInRegistries.REGISTRY). */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
                return Optional.ofNullable((Registry<E>) registries.getValue(registryKey.identifier()));
            }
        };
    }
}
