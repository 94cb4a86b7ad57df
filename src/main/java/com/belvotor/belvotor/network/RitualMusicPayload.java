/*
 * Tells the client to start or fade one of two music cues at a block position, sent as
 * belvotor:ritual_music and handed to ClientFeedbackState.pushRitualMusic.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RitualMusicPayload(int action, int x, int y, int z) implements CustomPacketPayload {
    /**
     * The action travels as a plain VarInt, so sender and receiver must agree on these four codes;
     * QUICK_FADE_OMINOUS, for example, goes out as the single byte 3.
     */
    public static final int START_PERSISTANCE = 0;
    public static final int FADE_PERSISTANCE = 1;
    public static final int START_OMINOUS_TRIAL = 2;
    public static final int QUICK_FADE_OMINOUS = 3;

    public static final Type<RitualMusicPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "ritual_music"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RitualMusicPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeVarInt(payload.action());
                        // The position follows as three fixed 4-byte ints, and the reader takes
                        // action, x, y and z in the same order.
                        buf.writeInt(payload.x());
                        buf.writeInt(payload.y());
                        buf.writeInt(payload.z());
                    },
                    buf -> new RitualMusicPayload(
                            buf.readVarInt(),
                            buf.readInt(), buf.readInt(), buf.readInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
