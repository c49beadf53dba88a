// Stand-in for the game's net.minecraft.nbt.LongTag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A long tag. */
public final class LongTag implements NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * This stub builds a new tag on every call, unlike the game's LongTag.valueOf, which reuses
     * cached instances for small values near zero.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public long value() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag other && Long.valueOf(value).equals(Long.valueOf(other.value));
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
