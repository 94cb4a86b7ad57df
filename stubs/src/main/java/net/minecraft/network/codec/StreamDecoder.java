// Stand-in for the host's net.minecraft.network.codec.StreamDecoder: holds only what the mod uses.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
