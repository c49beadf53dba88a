// Stand-in for the game's net.minecraft.world.level.storage.ValueOutput (not served by any registry).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** Where saved data is written: named values, children and lists. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    /** Writes the value's fields beside this output's own. */
    <T> void store(MapCodec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    void discard(String key);

    boolean isEmpty();

    /** A list of child outputs. */
    interface ValueOutputList {
        ValueOutput addChild();

        boolean isEmpty();
    }

    /** A list of values of one codec. */
    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
