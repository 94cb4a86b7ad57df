/*
 * Network payload naming one of three actions, START, PRIME or CANCEL, sent as the enum ordinal in
 * a single byte under the belvotor:brace_action id.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BraceActionPayload(Action action) implements CustomPacketPayload {
    public static final Type<BraceActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("belvotor", "brace_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BraceActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeByte(payload.action.ordinal()),
            buffer -> {
                // The id is read unsigned, so it lies in 0..255. An id past the last constant is
                // clamped to that constant, so a byte of 7 decodes as CANCEL instead of throwing.
                int actionId = buffer.readUnsignedByte();
                Action[] values = Action.values();
                return new BraceActionPayload(values[Math.min(actionId, values.length - 1)]);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The wire value is the ordinal, so reordering or inserting constants changes which action
     * each byte decodes to on both ends.
     */
    public enum Action {
        START,
        PRIME,
        CANCEL
    }
}
