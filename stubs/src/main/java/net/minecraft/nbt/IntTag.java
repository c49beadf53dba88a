// Stand-in for the game's net.minecraft.nbt.IntTag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A int tag. */
public final class IntTag implements NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * This stub builds a new tag on every call, unlike the game's IntTag.valueOf, which reuses
     * cached instances for small values near zero.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public int value() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag other && Integer.valueOf(value).equals(Integer.valueOf(other.value));
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
