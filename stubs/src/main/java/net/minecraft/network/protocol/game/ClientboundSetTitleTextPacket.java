// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a title on the player's screen. */
public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
