/*
 * Network payload of a block position, two step components and a lifetime in ticks, under the
 * belvotor:bounce_goo id, queued by ClientFeedbackState in arrival order.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BounceGooPayload(int x, int y, int z, int stepX, int stepZ, int lifetimeTicks) implements CustomPacketPayload {
    public static final Type<BounceGooPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "bounce_goo")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BounceGooPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeInt(payload.x);
                buffer.writeInt(payload.y);
                buffer.writeInt(payload.z);
                // stepX and stepZ travel as single bytes: writeByte keeps the low 8 bits and
                // readByte sign-extends. So only -128..127 survive unchanged; -1 round-trips, but
                // 200 reads back as -56.
                buffer.writeByte(payload.stepX);
                buffer.writeByte(payload.stepZ);
                // The lifetime is a var-int: one byte for 0..127 and two bytes up to 16383.
                buffer.writeVarInt(payload.lifetimeTicks);
            },
            buffer -> new BounceGooPayload(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readByte(),
                    buffer.readByte(),
                    buffer.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
