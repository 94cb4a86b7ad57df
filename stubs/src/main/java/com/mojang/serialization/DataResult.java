// Stand-in for the host's com.mojang.serialization.DataResult: holds only what the mod uses.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a decoded/encoded value or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message));
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public boolean isError() {
        return error != null;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        // An error keeps no value here, while the library's DataResult can carry a partial result
        // and maps it too.
        return error == null ? success(function.apply(value)) : new DataResult<>(null, new Error<>(error.messageSupplier()));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        return error == null ? function.apply(value) : new DataResult<>(null, new Error<>(error.messageSupplier()));
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (error != null) {
            throw exceptionSupplier.apply(error.message());
        }
        return value;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.message() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
