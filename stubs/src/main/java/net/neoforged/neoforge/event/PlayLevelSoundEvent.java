// Stand-in for the host's net.neoforged.neoforge.event.PlayLevelSoundEvent: holds only what the mod uses.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a level plays a sound; listeners may change it or cancel it. */
public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    /**
     * The level and the original volume and pitch are stored here but have no getters, and sound,
     * source, volume and pitch have no setters. NeoForge's event offers both, so listeners here
     * can only read the values.
     */
    private final Level level;
    private final float originalVolume;
    private final float originalPitch;
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume;
    private float newPitch;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.originalVolume = volume;
        this.originalPitch = pitch;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public SoundSource getSource() {
        return source;
    }

    public float getNewVolume() {
        return newVolume;
    }

    public float getNewPitch() {
        return newPitch;
    }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(entity.level(), sound, source, volume, pitch);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
