// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (not served by any registry).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Encodes values of type A into any data format, and decodes them back. */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(
                value -> value.orElse(defaultValue),
                value -> java.util.Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair ->
                        ((DataResult<S>) to.apply(pair.getFirst())).map(s -> Pair.of(s, pair.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                // This stub stops at the first element that fails to encode and returns that
                // element's result. DataFixerUpper encodes every element and joins the errors.
                List<T> encoded = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> one = element.encodeStart(ops, a);
                    if (one.isError()) return one;
                    encoded.add(one.result().orElseThrow());
                }
                return ops.mergeToList(prefix, encoded);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                // This stub stops at the first element that fails and returns its error with no
                // partial list. DataFixerUpper reads every element and keeps the ones that decoded
                // as a partial value beside the error.
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = element.parse(ops, t);
                        if (one.isError()) {
                            return DataResult.error(one.error().get().messageSupplier());
                        }
                        values.add(one.result().orElseThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(values), input));
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    /** A map whose keys encode as strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((k, v) -> builder.add(keyCodec.encodeStart(ops, k), valueCodec.encodeStart(ops, v)));
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                // This stub stops at the first entry whose key or value fails and returns that
                // error with no partial map; a failing key hides the value's error. DataFixerUpper
                // decodes the remaining entries and keeps the good ones as a partial value.
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> map = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = valueCodec.parse(ops, entry.getSecond());
                        if (key.isError()) return DataResult.error(key.error().get().messageSupplier());
                        if (value.isError()) return DataResult.error(value.error().get().messageSupplier());
                        map.put(key.result().orElseThrow(), value.result().orElseThrow());
                    }
                    return DataResult.success(Pair.of(Map.copyOf(map), input));
                });
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(
                v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"),
                v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    Codec<Boolean> BOOL = Primitive.of("Bool", DynamicOps::getBooleanValue, (ops, v) -> ops.createBoolean(v));
    Codec<Byte> BYTE = Primitive.of("Byte", (ops, t) -> ops.getNumberValue(t).map(Number::byteValue), (ops, v) -> ops.createByte(v));
    Codec<Short> SHORT = Primitive.of("Short", (ops, t) -> ops.getNumberValue(t).map(Number::shortValue), (ops, v) -> ops.createShort(v));
    Codec<Integer> INT = Primitive.of("Int", (ops, t) -> ops.getNumberValue(t).map(Number::intValue), (ops, v) -> ops.createInt(v));
    Codec<Long> LONG = Primitive.of("Long", (ops, t) -> ops.getNumberValue(t).map(Number::longValue), (ops, v) -> ops.createLong(v));
    Codec<Float> FLOAT = Primitive.of("Float", (ops, t) -> ops.getNumberValue(t).map(Number::floatValue), (ops, v) -> ops.createFloat(v));
    Codec<Double> DOUBLE = Primitive.of("Double", (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue), (ops, v) -> ops.createDouble(v));
    Codec<String> STRING = Primitive.of("String", DynamicOps::getStringValue, (ops, v) -> ops.createString(v));
    Codec<IntStream> INT_STREAM = Primitive.of("IntStream", DynamicOps::getIntStream, (ops, v) -> ops.createIntList(v));
    Codec<LongStream> LONG_STREAM = Primitive.of("LongStream", DynamicOps::getLongStream, (ops, v) -> ops.createLongList(v));

    /** A codec for one primitive kind of value; works on any format through its ops. */
    final class Primitive<A> implements Codec<A> {
        private final String name;
        private final java.util.function.BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader;
        private final java.util.function.BiFunction<DynamicOps<Object>, A, Object> writer;

        private Primitive(String name, java.util.function.BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
                java.util.function.BiFunction<DynamicOps<Object>, A, Object> writer) {
            this.name = name;
            this.reader = reader;
            this.writer = writer;
        }

        static <A> Primitive<A> of(String name, java.util.function.BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
                java.util.function.BiFunction<DynamicOps<Object>, A, Object> writer) {
            return new Primitive<>(name, reader, writer);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, (T) writer.apply((DynamicOps<Object>) ops, input));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return reader.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, ops.empty()));
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
