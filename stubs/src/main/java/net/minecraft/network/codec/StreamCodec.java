// Stand-in for the host's net.minecraft.network.codec.StreamCodec: holds only what the mod uses.
package net.minecraft.network.codec;

/** Writes a value to a buffer and reads it back, field by field in the same order. */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }
}
