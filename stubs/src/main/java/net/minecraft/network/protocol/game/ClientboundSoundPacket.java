// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSoundPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound played at a position for the receiving player. */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                     float volume, float pitch, long seed) implements Packet<ClientGamePacketListener> {
}
