// Stand-in for the game's net.minecraft.nbt.NbtIo (not served by any registry).
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes tags in the binary NBT form. */
public final class NbtIo {
    private NbtIo() {
    }

    /** The network form: id byte, then payload, with no name. */
    public static void writeAnyTagUnnamed(Tag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(data);
        data.flush();
    }

    public static Tag readAnyTagUnnamed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte id = data.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : Tag.readPayload(id, data, 0);
    }
}
