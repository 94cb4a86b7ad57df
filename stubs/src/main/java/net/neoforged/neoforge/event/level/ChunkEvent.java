// Stand-in for the host's net.neoforged.neoforge.event.level.ChunkEvent: holds only what the mod uses.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** Posted when a chunk is loaded into a level; newChunk when it was just generated. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, Level level, boolean newChunk) {
            super(chunk, level);
            this.newChunk = newChunk;
        }
    }
}
