// Stand-in for the host's net.neoforged.neoforge.network.PacketDistributor: holds only what the mod uses.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads over the local connection (see NetworkRegistry). */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.sendToServer(extra);
        }
    }

    /**
     * Extra payloads go out one by one here, where NeoForge bundles them into one clientbound
     * packet.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.sendToClient(player, extra);
        }
    }
}
