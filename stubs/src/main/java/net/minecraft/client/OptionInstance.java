// Stand-in for the game's net.minecraft.client.OptionInstance (not served by any registry).
package net.minecraft.client;

import java.util.Objects;

/** One settable option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = Objects.requireNonNull(initial, "initial");
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = Objects.requireNonNull(value, "value");
    }
}
