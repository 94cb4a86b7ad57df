// Stand-in for the host's com.mojang.serialization.MapCodec: holds only what the mod uses.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Decodes a value from some fields of a map, and encodes it into fields of a map. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Adds this value's fields to out and returns it. */
    public abstract <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** The whole value as one map. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }
}
