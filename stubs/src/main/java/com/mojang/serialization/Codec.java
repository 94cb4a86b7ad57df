// Stand-in for the host's com.mojang.serialization.Codec: holds only what the mod uses.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Turns values of type A into a data format and back (decoding JSON is what the host needs). */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float value) {
            return DataResult.success(ops.createFloat(value));
        }

        @Override
        public String toString() {
            return "Float";
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    /** The named field of a map, decoded with this codec. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out) {
                return self.encodeStart(ops, input).map(value -> {
                    out.put(ops.createString(name), value);
                    return out;
                });
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> decoded = self.parse(ops, element);
                        // Stops at the first bad element and keeps no partial list, while the
                        // library's list codec decodes every element and keeps the good ones as a
                        // partial result beside the error.
                        if (decoded.isError()) {
                            return DataResult.error(decoded.error().get().messageSupplier());
                        }
                        values.add(decoded.getOrThrow());
                    }
                    return DataResult.success(values);
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> encoded = new ArrayList<>();
                for (A element : value) {
                    DataResult<T> result = self.encodeStart(ops, element);
                    if (result.isError()) {
                        return result;
                    }
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }

            @Override
            public String toString() {
                return "List[" + self + "]";
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }
        };
    }

    /**
     * A map whose field typeKey, decoded with this codec, chooses the map codec that decodes the
     * rest of the same map.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) {
                        return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + map);
                    }
                    return self.parse(ops, typeValue).flatMap(key -> {
                        MapCodec<? extends E> valueCodec = codec.apply(key);
                        if (valueCodec == null) {
                            return DataResult.error(() -> "No codec for type " + key);
                        }
                        return valueCodec.decode(ops, map).map(value -> (E) value);
                    });
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E value) {
                A key = type.apply(value);
                MapCodec<E> valueCodec = (MapCodec<E>) codec.apply(key);
                Map<T, T> out = new LinkedHashMap<>();
                return self.encodeStart(ops, key).flatMap(encodedKey -> {
                    out.put(ops.createString(typeKey), encodedKey);
                    return valueCodec.encode(value, ops, out).map(ops::createMap);
                });
            }
        };
    }

    /** A codec built on first use, for codecs that refer to themselves or to later registries. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> delegate;

            private Codec<A> delegate() {
                if (delegate == null) {
                    delegate = supplier.get();
                }
                return delegate;
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return delegate().parse(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return delegate().encodeStart(ops, value);
            }
        };
    }
}
