// Stand-in for the host's net.minecraft.network.PacketListener: holds only what the mod uses.
package net.minecraft.network;

/** The side that handles a connection's packets. */
public interface PacketListener {
}
