// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a subtitle under the player's title. */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
