// Stand-in for the game's net.minecraft.nbt.Tag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** One NBT value. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int MAX_DEPTH = 512;

    byte getId();

    Tag copy();

    /** Writes the payload (not the id byte). */
    void write(DataOutput out) throws IOException;

    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    default Optional<Integer> asInt() {
        return asNumber().map(Number::intValue);
    }

    default Optional<Long> asLong() {
        return asNumber().map(Number::longValue);
    }

    default Optional<Boolean> asBoolean() {
        return asNumber().map(n -> n.byteValue() != 0);
    }

    default Optional<CompoundTag> asCompound() {
        return Optional.empty();
    }

    default Optional<ListTag> asList() {
        return Optional.empty();
    }

    /** Reads the payload of a tag of the given id. */
    static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        // Only depth and array or list lengths (up to 1 << 24) are limited here, while the game's
        // reader also counts the bytes read against a quota, 2 MiB for network NBT, and fails once
        // it is passed.
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (id) {
            case TAG_END:
                return EndTag.INSTANCE;
            case TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case TAG_INT:
                return IntTag.valueOf(in.readInt());
            case TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case TAG_FLOAT:
                return FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[checkedLength(in.readInt())];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case TAG_LIST: {
                byte type = in.readByte();
                int count = checkedLength(in.readInt());
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) list.add(unwrapListElement(readPayload(type, in, depth + 1)));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != TAG_END) {
                    String key = in.readUTF();
                    tag.put(key, readPayload(type, in, depth + 1));
                }
                return tag;
            }
            case TAG_INT_ARRAY: {
                int[] ints = new int[checkedLength(in.readInt())];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new IntArrayTag(ints);
            }
            case TAG_LONG_ARRAY: {
                long[] longs = new long[checkedLength(in.readInt())];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new LongArrayTag(longs);
            }
            default:
                throw new IOException("Invalid tag id: " + id);
        }
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0 || length > 1 << 24) throw new IOException("Invalid NBT length " + length);
        return length;
    }

    /** Mixed lists are written with non-compound elements wrapped as {"": element}. */
    private static Tag unwrapListElement(Tag tag) {
        if (tag instanceof CompoundTag compound && compound.size() == 1 && compound.contains("")) {
            return compound.get("");
        }
        return tag;
    }
}
