// Stand-in for the host's net.neoforged.neoforge.network.registration.PayloadRegistrar: holds only what the mod uses.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records payload types with their codec and the handler run on the receiving side. */
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Sent by the client, handled on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(NetworkRegistry.Direction.TO_SERVER, type, codec, handler, version);
        return this;
    }

    /** Sent by the server, handled on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(NetworkRegistry.Direction.TO_CLIENT, type, codec, handler, version);
        return this;
    }
}
