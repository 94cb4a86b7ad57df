/*
 * Sends a vegetation rumble to the client as belvotor:vegetation_rumble, with a block position, a
 * duration in ticks and a strength; BelvotorNetworking passes it to
 * ClientFeedbackState.pushVegetationRumble.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record VegetationRumblePayload(int x, int y, int z, int ticks, float strength) implements CustomPacketPayload {

    public static final Type<VegetationRumblePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "vegetation_rumble"));

    /**
     * The position uses fixed 4-byte ints, ticks a VarInt (one byte up to 127) and strength a raw
     * float. The reader relies on left-to-right argument evaluation to read the fields in the
     * written order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VegetationRumblePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeInt(payload.x());
                        buf.writeInt(payload.y());
                        buf.writeInt(payload.z());
                        buf.writeVarInt(payload.ticks());
                        buf.writeFloat(payload.strength());
                    },
                    buf -> new VegetationRumblePayload(
                            buf.readInt(), buf.readInt(), buf.readInt(),
                            buf.readVarInt(), buf.readFloat()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
