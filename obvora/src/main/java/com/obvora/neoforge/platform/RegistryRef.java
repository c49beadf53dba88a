package com.obvora.neoforge.platform;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** A registered value, lazily resolved through the loader's value supplier. */
public record RegistryRef<T>(Identifier id, Supplier<T> value) implements Supplier<T> {
    @Override
    public T get() {
        // Delegates on every call and does not cache the value.
        return value.get();
    }
}
