// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSoundEntityPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** A sound played at an entity (following it), by the entity's id. */
public record ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, int entityId, float volume, float pitch, long seed)
        implements Packet<ClientGamePacketListener> {
    public ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity, float volume, float pitch, long seed) {
        this(sound, source, entity.getId(), volume, pitch, seed);
    }
}
