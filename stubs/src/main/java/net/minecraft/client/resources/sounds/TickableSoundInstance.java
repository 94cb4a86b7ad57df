// Stand-in for the host's net.minecraft.client.resources.sounds.TickableSoundInstance: holds only what the mod uses.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
