// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The title's fade-in, stay and fade-out times, in ticks. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
