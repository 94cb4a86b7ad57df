/*
 * Network payload of four coin counts, a total, an incoming amount, an accepted portion and an
 * ejected amount, under the belvotor:coin_pouch id. ClientFeedbackState queues received ones in
 * arrival order.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CoinPouchPayload(
        int totalCoins,
        int incomingCoins,
        int acceptedIncomingCoins,
        int ejectedExistingCoins
) implements CustomPacketPayload {
    public static final Type<CoinPouchPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "coin_pouch")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CoinPouchPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // All four counts are var-ints: one byte for 0..127 and two bytes up to 16383. A
                // negative count always costs five bytes, so small non-negative values are the
                // cheapest to send.
                buffer.writeVarInt(payload.totalCoins);
                buffer.writeVarInt(payload.incomingCoins);
                buffer.writeVarInt(payload.acceptedIncomingCoins);
                buffer.writeVarInt(payload.ejectedExistingCoins);
            },
            buffer -> new CoinPouchPayload(
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
