/*
 * Tells the client about a shovel stuck at a block position. Each message has an action code, and
 * SPAWN and UPDATE also carry the item stack to show. It is sent as belvotor:stuck_shovel and
 * handed to ClientFeedbackState.pushStuckShovel.
 */
package com.belvotor.belvotor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record StuckShovelPayload(int action, int x, int y, int z, ItemStack shovel) implements CustomPacketPayload {
    public static final int SPAWN = 0;
    public static final int SHAKE = 1;
    public static final int DROP = 2;
    public static final int UPDATE = 3;

    public static final Type<StuckShovelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("belvotor", "stuck_shovel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StuckShovelPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeVarInt(payload.action());
                        buf.writeInt(payload.x());
                        buf.writeInt(payload.y());
                        buf.writeInt(payload.z());
                        // Only SPAWN and UPDATE write a stack, while SHAKE and DROP send just the
                        // action and position. The reader applies the same test to decide whether
                        // to decode a stack, so the two conditions must stay identical or every
                        // later byte is misread.
                        if (payload.action() == SPAWN || payload.action() == UPDATE) {
                            // ItemStack.STREAM_CODEC does not accept an empty stack, so SPAWN and
                            // UPDATE need a non-empty shovel. It also needs the registry-aware
                            // buffer this codec is typed for.
                            ItemStack.STREAM_CODEC.encode(buf, payload.shovel());
                        }
                    },
                    buf -> {
                        int action = buf.readVarInt();
                        int x = buf.readInt();
                        int y = buf.readInt();
                        int z = buf.readInt();
                        // SHAKE, DROP and any unknown action code get ItemStack.EMPTY, so a
                        // decoded record holds an empty stack rather than null.
                        ItemStack shovel = action == SPAWN || action == UPDATE
                                ? ItemStack.STREAM_CODEC.decode(buf)
                                : ItemStack.EMPTY;
                        return new StuckShovelPayload(action, x, y, z, shovel);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
