package com.obvora.vlib.common;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * A registered object seen from common code: the entry's id, and a supplier
 * that reads the entry itself.
 */
public record RegistryRef<T>(Identifier id, Supplier<T> supplier) implements Supplier<T> {

    @Override
    public T get() {
        // Reads through the supplier on every call and caches nothing, so the entry is looked up
        // each time.
        return supplier.get();
    }
}
