// Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's side of the game connection. */
public interface ClientGamePacketListener extends PacketListener {
}
