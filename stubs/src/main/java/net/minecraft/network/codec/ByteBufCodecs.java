// Stand-in for the game's net.minecraft.network.codec.ByteBufCodecs (not served by any registry).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

/** Stream codecs for plain values on a netty buffer. */
public final class ByteBufCodecs {
    public static final int MAX_INITIAL_COLLECTION_SIZE = 65536;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Byte> BYTE =
            StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Short> SHORT =
            StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarInt::writeLong, VarInt::readLong);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);
    /** A tag written as binary NBT: id byte, then payload (no name). */
    public static final StreamCodec<ByteBuf, Tag> TAG = new StreamCodec<>() {
        @Override
        public Tag decode(ByteBuf buffer) {
            try {
                // Reads with no size quota, unlike the game's TAG codec, which caps a tag's
                // accounted size at 2 MiB and fails beyond it.
                return NbtIo.readAnyTagUnnamed(new ByteBufInputStream(buffer));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void encode(ByteBuf buffer, Tag tag) {
            try {
                NbtIo.writeAnyTagUnnamed(tag, new ByteBufOutputStream(buffer));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(
            tag -> {
                if (tag instanceof CompoundTag compound) return compound;
                throw new IllegalStateException("Expected a compound tag, got " + tag);
            },
            tag -> tag);
    /**
     * Any tag that is not a compound decodes as empty here, whereas the game gives empty only for
     * an end tag and fails on other non-compound tags.
     */
    public static final StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = TAG.map(
            tag -> tag instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty(),
            tag -> tag.isPresent() ? tag.get() : net.minecraft.nbt.EndTag.INSTANCE);

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                return Utf8String.read(buffer, maxLength);
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                Utf8String.write(buffer, value, maxLength);
            }
        };
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(ByteBuf buffer) {
                int size = VarInt.read(buffer);
                if (size < 0 || size > maxSize) {
                    throw new IllegalStateException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
                }
                if (size > buffer.readableBytes()) {
                    throw new IllegalStateException("ByteArray with size " + size + " is longer than the buffer");
                }
                byte[] bytes = new byte[size];
                buffer.readBytes(bytes);
                return bytes;
            }

            @Override
            public void encode(ByteBuf buffer, byte[] value) {
                if (value.length > maxSize) {
                    throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxSize);
                }
                VarInt.write(buffer, value.length);
                buffer.writeBytes(value);
            }
        };
    }

    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(B buffer) {
                return buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty();
            }

            @Override
            public void encode(B buffer, Optional<V> value) {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buffer, v));
            }
        };
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                int size = VarInt.read(buffer);
                if (size < 0 || size > maxSize) {
                    throw new IllegalStateException(size + " elements exceeded max size of: " + maxSize);
                }
                C values = factory.apply(Math.min(size, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < size; i++) values.add(element.decode(buffer));
                return values;
            }

            @Override
            public void encode(B buffer, C values) {
                if (values.size() > maxSize) {
                    throw new IllegalStateException(values.size() + " elements exceeded max size of: " + maxSize);
                }
                VarInt.write(buffer, values.size());
                for (V v : values) element.encode(buffer, v);
            }
        };
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return collection(factory, element, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }
}
