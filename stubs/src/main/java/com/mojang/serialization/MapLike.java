// Stand-in for the host's com.mojang.serialization.MapLike: holds only what the mod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

/** Read access to a map-shaped value of some format. */
public interface MapLike<T> {
    T get(String key);

    Stream<Pair<T, T>> entries();
}
