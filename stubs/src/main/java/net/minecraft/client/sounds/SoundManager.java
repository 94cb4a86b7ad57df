// Stand-in for the host's net.minecraft.client.sounds.SoundManager: holds only what the mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Keeps every sound the mod plays (played) and the ones still going (active); tick() ticks the
 * tickable ones and drops those that stopped, as the sound engine does each client tick.
 */
public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        active.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) {
                    tickable.tick();
                }
                if (tickable.isStopped()) {
                    active.remove(sound);
                }
            } else {
                active.remove(sound);
            }
        }
    }
}
