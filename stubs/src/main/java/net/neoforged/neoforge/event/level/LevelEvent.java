// Stand-in for the host's net.neoforged.neoforge.event.level.LevelEvent: holds only what the mod uses.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
