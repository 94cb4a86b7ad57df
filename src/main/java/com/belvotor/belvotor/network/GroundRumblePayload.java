/*
 * Network payload describing a rumble around a block position. It carries a duration in ticks, a
 * float strength and an inner and outer radius, under the belvotor:ground_rumble id.
 * ClientFeedbackState queues these separately, without merging.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GroundRumblePayload(
        int x,
        int y,
        int z,
        int ticks,
        float strength,
        int innerRadius,
        int outerRadius
) implements CustomPacketPayload {
    public static final Type<GroundRumblePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "ground_rumble")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, GroundRumblePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Coordinates are fixed 4-byte ints, which handle negative values at a constant
                // size. Ticks and radii are var-ints, one byte each up to 127.
                buffer.writeInt(payload.x);
                buffer.writeInt(payload.y);
                buffer.writeInt(payload.z);
                buffer.writeVarInt(payload.ticks);
                buffer.writeFloat(payload.strength);
                buffer.writeVarInt(payload.innerRadius);
                buffer.writeVarInt(payload.outerRadius);
            },
            buffer -> new GroundRumblePayload(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readVarInt(),
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
