// Stand-in for the host's com.mojang.serialization.codecs.RecordCodecBuilder: holds only what the mod uses.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One part of a record codec: a way to decode a value F from a map and to write the part of an
 * object O that it covers. Fields come from MapCodec.forGetter; Instance.group(...).apply joins them.
 */
public abstract class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    private RecordCodecBuilder() {
    }

    public abstract <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> DataResult<Map<T, T>> encodeFrom(O object, DynamicOps<T> ops, Map<T, T> out);

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>() {
            @Override
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) {
                return codec.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<T, T>> encodeFrom(O object, DynamicOps<T> ops, Map<T, T> out) {
                return codec.encode(getter.apply(object), ops, out);
            }
        };
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return record.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(O input, DynamicOps<T> ops, Map<T, T> out) {
                return record.encodeFrom(input, ops, out);
            }

            @Override
            public String toString() {
                return "RecordCodec";
            }
        };
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4,
                App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        /** Decodes every part in order and passes the values to the function; encodes every part. */
        @Override
        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<? extends App<RecordCodecBuilder.Mu<O>, ?>> parts,
                                                            Function<Object[], R> function) {
            List<RecordCodecBuilder<O, ?>> builders = new ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> part : parts) {
                builders.add((RecordCodecBuilder<O, ?>) part);
            }
            return new RecordCodecBuilder<O, R>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    Object[] values = new Object[builders.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> decoded = builders.get(i).decode(ops, input);
                        // Stops at the first failing field, while the library decodes every field
                        // and joins all their error messages.
                        if (decoded.isError()) {
                            return DataResult.error(decoded.error().get().messageSupplier());
                        }
                        values[i] = decoded.getOrThrow();
                    }
                    return DataResult.success(function.apply(values));
                }

                @Override
                public <T> DataResult<Map<T, T>> encodeFrom(O object, DynamicOps<T> ops, Map<T, T> out) {
                    for (RecordCodecBuilder<O, ?> builder : builders) {
                        DataResult<Map<T, T>> written = builder.encodeFrom(object, ops, out);
                        // Returns at the first failing field, with the earlier fields already
                        // written into out, while the library's record builder goes on and merges
                        // the errors.
                        if (written.isError()) {
                            return written;
                        }
                    }
                    return DataResult.success(out);
                }
            };
        }
    }
}
