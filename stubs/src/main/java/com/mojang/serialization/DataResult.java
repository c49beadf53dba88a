// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult (not served by any registry).
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value, or an error message with perhaps a partial value. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, Objects.requireNonNull(message));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, Objects.requireNonNull(message));
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    /** The value when this is a success. */
    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, Optional.ofNullable(value))) : Optional.empty();
    }

    public Optional<R> resultOrPartial() {
        return Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(message.get());
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public R orElse(R other) {
        return isSuccess() ? value : other;
    }

    public R orElseGet(Supplier<? extends R> other) {
        return isSuccess() ? value : other.get();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (isSuccess()) return success(function.apply(value));
        return new DataResult<>(value == null ? null : function.apply(value), message);
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (isSuccess()) return function.apply(value);
        if (value == null) return (DataResult<T>) this;
        DataResult<T> next = function.apply(value);
        Supplier<String> first = message;
        return next.isSuccess() ? new DataResult<>(next.value, first)
                : new DataResult<>(next.value, () -> first.get() + "; " + next.message.get());
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (isSuccess()) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, () -> function.apply(old.get()));
    }

    @Override
    public String toString() {
        // An error prints only its message in this stub, whereas DataFixerUpper also appends any
        // partial value after a colon.
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    /** The error side: a message and perhaps a partial value. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
