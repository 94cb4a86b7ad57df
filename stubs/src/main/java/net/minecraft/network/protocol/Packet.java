// Stand-in for the host's net.minecraft.network.protocol.Packet: holds only what the mod uses.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message over the connection, handled by listeners of type T; here plain records of their content. */
public interface Packet<T extends PacketListener> {
}
