// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: holds only what the mod uses.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's game connection on the server; the packets sent down it are kept in order. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }
}
