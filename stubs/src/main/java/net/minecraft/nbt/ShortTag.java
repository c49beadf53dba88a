// Stand-in for the game's net.minecraft.nbt.ShortTag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A short tag. */
public final class ShortTag implements NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /**
     * Always allocates a new tag in this stub, while the game's ShortTag.valueOf hands back shared
     * cached instances for small values.
     */
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    public short value() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShortTag other && Short.valueOf(value).equals(Short.valueOf(other.value));
    }

    @Override
    public int hashCode() {
        return Short.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
