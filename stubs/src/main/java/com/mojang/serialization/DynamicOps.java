// Stand-in for the host's com.mojang.serialization.DynamicOps: holds only what the mod uses.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes the values of one data format (JSON for this stand-in). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createFloat(float value) {
        return createNumeric(value);
    }

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);
}
