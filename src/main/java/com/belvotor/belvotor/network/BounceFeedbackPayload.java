/*
 * Network payload carrying a three-component velocity under the belvotor:bounce_feedback id.
 * ClientFeedbackState queues received ones in arrival order.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BounceFeedbackPayload(double velocityX, double velocityY, double velocityZ) implements CustomPacketPayload {
    public static final Type<BounceFeedbackPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "bounce_feedback")
    );

    /**
     * X, Y and Z are written as raw 8-byte doubles, 24 bytes in all, and read back in the same
     * order. The constructor evaluates its arguments left to right, so X, Y and Z land in the
     * right components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BounceFeedbackPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeDouble(payload.velocityX);
                buffer.writeDouble(payload.velocityY);
                buffer.writeDouble(payload.velocityZ);
            },
            buffer -> new BounceFeedbackPayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
