/*
 * Network payload carrying a duration in ticks and a strength, under the belvotor:ground_shake id.
 * ClientFeedbackState keeps only one pending shake and merges newer ones by taking the maximum of
 * each field.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GroundShakePayload(int ticks, float strength) implements CustomPacketPayload {
    public static final Type<GroundShakePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "ground_shake")
    );

    /**
     * Encoded as a var-int followed by a 4-byte float, so a 20-tick shake takes 5 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GroundShakePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.ticks);
                buffer.writeFloat(payload.strength);
            },
            buffer -> new GroundShakePayload(buffer.readVarInt(), buffer.readFloat())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
