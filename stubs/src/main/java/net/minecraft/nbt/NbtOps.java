// Stand-in for the game's net.minecraft.nbt.NbtOps (not served by any registry).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Codecs' view of NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((ByteTag) input).value());
            case Tag.TAG_SHORT -> outOps.createShort(((ShortTag) input).value());
            case Tag.TAG_INT -> outOps.createInt(((IntTag) input).value());
            case Tag.TAG_LONG -> outOps.createLong(((LongTag) input).value());
            case Tag.TAG_FLOAT -> outOps.createFloat(((FloatTag) input).value());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((DoubleTag) input).value());
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).getAsArray()));
            case Tag.TAG_STRING -> outOps.createString(((StringTag) input).value());
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /**
     * Only an EndTag or a ListTag is accepted as the list here; a byte, int or long array tag gets
     * an error, unlike the game's NbtOps, which also appends to those array tags.
     */
    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list instanceof EndTag) {
            ListTag result = new ListTag();
            result.add(value);
            return DataResult.success(result);
        }
        if (list instanceof ListTag existing) {
            ListTag result = existing.copy();
            result.add(value);
            return DataResult.success(result);
        }
        return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        // The same check as the single-value form: array tags are refused here, unlike in the
        // game's NbtOps.
        if (!(list instanceof EndTag) && !(list instanceof ListTag)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        ListTag result = list instanceof ListTag existing ? existing.copy() : new ListTag();
        result.addAll(values);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag string)) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        CompoundTag result = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        result.put(string.value(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, MapLike<Tag> values) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag result = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        List<Tag> badKeys = new ArrayList<>();
        values.entries().forEach(entry -> {
            if (entry.getFirst() instanceof StringTag key) result.put(key.value(), entry.getSecond());
            else badKeys.add(entry.getFirst());
        });
        return badKeys.isEmpty() ? DataResult.success(result)
                : DataResult.error(() -> "some keys are not strings: " + badKeys, result);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.entrySet().stream()
                .map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())).toList().stream());
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return key instanceof StringTag string ? compound.get(string.value()) : null;
            }

            @Override
            public Tag get(String key) {
                return compound.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return compound.entrySet().stream()
                        .map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())).toList().stream();
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag result = new CompoundTag();
        entries.forEach(entry -> {
            if (!(entry.getFirst() instanceof StringTag key)) {
                throw new IllegalArgumentException("key is not a string: " + entry.getFirst());
            }
            result.put(key.value(), entry.getSecond());
        });
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(List.copyOf(list).stream());
        if (input instanceof IntArrayTag ints) return DataResult.success(Arrays.stream(ints.getAsArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag longs) return DataResult.success(Arrays.stream(longs.getAsArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag bytes) {
            List<Tag> list = new ArrayList<>();
            for (byte b : bytes.getAsArray()) list.add(ByteTag.valueOf(b));
            return DataResult.success(list.stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        return new ListTag(new ArrayList<>(input.toList()));
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag ints) return DataResult.success(Arrays.stream(ints.getAsArray()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag longs) return DataResult.success(Arrays.stream(longs.getAsArray()));
        return DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        if (input instanceof ByteArrayTag bytes) return DataResult.success(ByteBuffer.wrap(bytes.getAsArray().clone()));
        return DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        // This array is sized by the limit and filled from index 0, ignoring the position. For
        // example, a buffer with capacity 8, limit 5 and position 2 gives bytes 0 to 4 here, while
        // the game's NbtOps sizes the array by the capacity and copies all 8.
        byte[] bytes = new byte[input.limit()];
        copy.get(0, bytes, 0, bytes.length);
        return new ByteArrayTag(bytes);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag result = compound.copy();
            result.remove(key);
            return result;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
