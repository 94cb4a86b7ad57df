/*
 * Sends a progress value and a strike flag to the client as belvotor:ritual_focus, which are
 * handed to ClientFeedbackState.pushRitualFocus.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RitualFocusPayload(float progress, boolean strike) implements CustomPacketPayload {
    public static final Type<RitualFocusPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "ritual_focus"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RitualFocusPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Progress goes as a raw 4-byte float with no clamping or scaling, so the
                        // client receives exactly the value the server set; the strike flag
                        // follows as one byte.
                        buf.writeFloat(payload.progress());
                        buf.writeBoolean(payload.strike());
                    },
                    buf -> new RitualFocusPayload(
                            buf.readFloat(),
                            buf.readBoolean()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
