// Stand-in for the game's net.minecraft.nbt.ByteTag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte tag. */
public final class ByteTag implements NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * This stub builds a new tag on every call, unlike the game's ByteTag.valueOf, which hands
     * back one cached instance per byte value.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public byte value() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag other && Byte.valueOf(value).equals(Byte.valueOf(other.value));
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
