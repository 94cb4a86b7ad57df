/*
 * A custom network payload carrying a single boolean flag under the belvotor:wind_gust id. The
 * stream codec writes and reads that one boolean, and type() returns the shared TYPE so the
 * networking layer can route the packet.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WindGustPayload(boolean ultimateRequest) implements CustomPacketPayload {
    public static final Type<WindGustPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "wind_gust"));
    /**
     * The encoder and decoder must stay symmetric: one boolean written, then one boolean read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WindGustPayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeBoolean(payload.ultimateRequest()),
        buf -> new WindGustPayload(buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
