/*
 * Describes a block state sliding from a source to a target position over durationTicks. It is
 * sent server to client as belvotor:loose_block_slide and passed to
 * ClientFeedbackState.pushLooseBlockSlide.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LooseBlockSlidePayload(int sourceX, int sourceY, int sourceZ,
                                     int targetX, int targetY, int targetZ,
                                     int blockStateId, int durationTicks) implements CustomPacketPayload {

    public static final Type<LooseBlockSlidePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "loose_block_slide"));

    /**
     * Nothing in the stream labels the fields, so the reader must call readInt and readVarInt in
     * exactly the order the writer uses; the constructor's left-to-right argument evaluation keeps
     * these matched.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LooseBlockSlidePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Both positions use fixed 4-byte ints, six of them for 24 bytes, so any
                        // coordinate sign or size encodes at the same cost.
                        buf.writeInt(payload.sourceX());
                        buf.writeInt(payload.sourceY());
                        buf.writeInt(payload.sourceZ());
                        buf.writeInt(payload.targetX());
                        buf.writeInt(payload.targetY());
                        buf.writeInt(payload.targetZ());
                        // A VarInt is compact for small non-negative values; a negative id or
                        // duration still round-trips but takes five bytes.
                        buf.writeVarInt(payload.blockStateId());
                        buf.writeVarInt(payload.durationTicks());
                    },
                    buf -> new LooseBlockSlidePayload(
                            buf.readInt(), buf.readInt(), buf.readInt(),
                            buf.readInt(), buf.readInt(), buf.readInt(),
                            buf.readVarInt(), buf.readVarInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
