/*
 * Network payload summarizing one impact under the belvotor:impact_feedback id. It holds six
 * flags, a float overload, a three-double velocity and three integer counters. ClientFeedbackState
 * queues received ones in arrival order. canceled() supplies a neutral instance for callers that
 * need one.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ImpactFeedbackPayload(
        boolean bounced,
        boolean absorbing,
        float overload,
        boolean authoritativeVelocity,
        double velocityX,
        double velocityY,
        double velocityZ,
        boolean woodenChaos,
        boolean perfectJump,
        boolean rocketAssisted,
        int chainJumps,
        int lavaBouncesUsed,
        int persistanceUltCharge
) implements CustomPacketPayload {
    public static final Type<ImpactFeedbackPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "impact_feedback")
    );

    /**
     * The size is 6 one-byte booleans, plus a 4-byte float, plus 24 bytes of doubles, plus three
     * var-ints of 1 to 5 bytes each. An instance with counters in 0..127 is therefore 37 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactFeedbackPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.bounced);
                buffer.writeBoolean(payload.absorbing);
                buffer.writeFloat(payload.overload);
                buffer.writeBoolean(payload.authoritativeVelocity);
                buffer.writeDouble(payload.velocityX);
                buffer.writeDouble(payload.velocityY);
                buffer.writeDouble(payload.velocityZ);
                buffer.writeBoolean(payload.woodenChaos);
                buffer.writeBoolean(payload.perfectJump);
                buffer.writeBoolean(payload.rocketAssisted);
                buffer.writeVarInt(payload.chainJumps);
                buffer.writeVarInt(payload.lavaBouncesUsed);
                buffer.writeVarInt(payload.persistanceUltCharge);
            },
            buffer -> new ImpactFeedbackPayload(
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            )
    );

    /**
     * All flags are false, the velocity is zero with authoritativeVelocity false, and the first
     * two counters are 0. persistanceUltCharge is -1, which as a var-int takes 5 bytes, so this
     * payload encodes to 41 bytes.
     */
    public static ImpactFeedbackPayload canceled() {
        return new ImpactFeedbackPayload(false, false, 0.0F, false, 0.0D, 0.0D, 0.0D, false, false, false, 0, 0, -1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
