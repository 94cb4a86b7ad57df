// Stand-in for the host's com.mojang.datafixers.kinds.Applicative: holds only what the mod uses.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/**
 * Combines several wrapped values into one. This replacement has a single primitive: the parts'
 * values, in order, are handed to the function as an array.
 */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
