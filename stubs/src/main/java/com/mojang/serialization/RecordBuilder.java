// Stand-in for DataFixerUpper's com.mojang.serialization.RecordBuilder (not served by any registry).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** Collects the fields of a record, then builds the map. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E input, Codec<E> codec) {
        return add(key, codec.encodeStart(ops(), input));
    }

    /** Keeps the entries in order and the first error met. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private Supplier<String> error;

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        private void fail(Supplier<String> message) {
            Supplier<String> old = error;
            error = old == null ? message : () -> old.get() + "; " + message.get();
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(v -> entries.add(Pair.of(key, v)));
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            if (key.resultOrPartial().isPresent() && value.resultOrPartial().isPresent()) {
                entries.add(Pair.of(key.resultOrPartial().get(), value.resultOrPartial().get()));
            }
            withErrorsFrom(key);
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> fail(e.messageSupplier()));
            return this;
        }

        @Override
        public RecordBuilder<T> mapError(UnaryOperator<String> onError) {
            if (error != null) {
                Supplier<String> old = error;
                error = () -> onError.apply(old.get());
            }
            return this;
        }

        /**
         * Unlike DataFixerUpper's builder, which resets its entries and error after each build,
         * this stub keeps both, so a second build call repeats the earlier entries and any error.
         */
        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> built = ops.mergeToMap(prefix, MapLike.forMap(toMap(), ops));
            return error == null ? built : DataResult.error(error, built.resultOrPartial().orElse(null));
        }

        private java.util.Map<T, T> toMap() {
            java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return map;
        }
    }
}
