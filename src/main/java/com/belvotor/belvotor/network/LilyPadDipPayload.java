/*
 * Carries a lily pad dip to the client as belvotor:lily_pad_dip: a block position and three tick
 * counts for the down, hold and up phases, which BelvotorNetworking hands to
 * ClientFeedbackState.pushLilyPadDip.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LilyPadDipPayload(int x, int y, int z,
                                int downTicks, int holdTicks, int upTicks) implements CustomPacketPayload {

    public static final Type<LilyPadDipPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "lily_pad_dip"));

    /**
     * The position is written as three fixed 4-byte ints and the tick counts as VarInts, which
     * take one byte for values up to 127. The reader gets the written order because Java evaluates
     * constructor arguments left to right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LilyPadDipPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeInt(payload.x());
                        buf.writeInt(payload.y());
                        buf.writeInt(payload.z());
                        buf.writeVarInt(payload.downTicks());
                        buf.writeVarInt(payload.holdTicks());
                        buf.writeVarInt(payload.upTicks());
                    },
                    buf -> new LilyPadDipPayload(
                            buf.readInt(), buf.readInt(), buf.readInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
