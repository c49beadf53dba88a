// Stand-in for the game's net.minecraft.nbt.FloatTag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A float tag. */
public final class FloatTag implements NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /**
     * This stub always makes a new tag, unlike the game's FloatTag.valueOf, which returns a shared
     * zero tag for a zero value.
     */
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    public float value() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatTag other && Float.valueOf(value).equals(Float.valueOf(other.value));
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
