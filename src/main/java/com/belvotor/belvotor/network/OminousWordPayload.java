/*
 * Sends a word, a world position and a lifetime in ticks to the client as belvotor:ominous_word,
 * where it goes to ClientFeedbackState.pushOminousWord.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OminousWordPayload(double x, double y, double z, String word, int lifetimeTicks) implements CustomPacketPayload {
    public static final Type<OminousWordPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "ominous_word"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OminousWordPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The coordinates are doubles, so the position keeps its fractional part instead
                // of snapping to a block.
                buf.writeDouble(payload.x());
                buf.writeDouble(payload.y());
                buf.writeDouble(payload.z());
                // The 64-character bound applies on both sides: writeUtf fails to encode a longer
                // word, and readUtf(64) refuses a longer incoming one.
                buf.writeUtf(payload.word(), 64);
                buf.writeVarInt(payload.lifetimeTicks());
            },
            buf -> new OminousWordPayload(
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf(64), buf.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
