// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSystemChatPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message for the receiving player: in chat, or over the hotbar when overlay is set. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
}
