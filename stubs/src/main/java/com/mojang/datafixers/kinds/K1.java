// Stand-in for the host's com.mojang.datafixers.kinds.K1: holds only what the mod uses.
package com.mojang.datafixers.kinds;

/** Marker for a type constructor with one argument. */
public interface K1 {
}
