/*
 * Sends a charge value and a usedOnce flag to the client as belvotor:persistance_ult, which
 * BelvotorNetworking hands to ClientFeedbackState.pushPersistanceUlt.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PersistanceUltPayload(int charge, boolean usedOnce) implements CustomPacketPayload {
    public static final Type<PersistanceUltPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "persistance_ult"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PersistanceUltPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The charge is a VarInt, one byte for values up to 127, and the flag is a
                        // single byte; the reader takes them in the same order.
                        buf.writeVarInt(payload.charge());
                        buf.writeBoolean(payload.usedOnce());
                    },
                    buf -> new PersistanceUltPayload(
                            buf.readVarInt(),
                            buf.readBoolean()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
