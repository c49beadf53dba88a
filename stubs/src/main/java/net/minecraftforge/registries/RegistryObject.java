// Stand-in for Forge's net.minecraftforge.registries.RegistryObject (not served by any registry).
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A registry entry named before it exists: it finds its value in the registry by key once the
 * registration event has put it there.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceKey<?> key;
    private T value;

    <R> RegistryObject(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        this.key = ResourceKey.create(registryKey, id);
    }

    @Override
    public T get() {
        T found = resolve();
        if (found == null) throw new NullPointerException("Registry Object not present: " + key.identifier());
        return found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized T resolve() {
        if (value == null) {
            Registry registry = BuiltInRegistries.REGISTRY.getValue(key.registry());
            if (registry != null) value = (T) registry.getValue((ResourceKey) key);
        }
        return value;
    }
}
