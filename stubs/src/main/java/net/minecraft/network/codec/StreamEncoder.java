// Stand-in for the game's net.minecraft.network.codec.StreamEncoder (not served by any registry).
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
