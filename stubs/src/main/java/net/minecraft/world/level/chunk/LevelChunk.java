// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk: holds only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A loaded chunk of a level; the blocks themselves stay in the level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos chunkPos) {
        super(chunkPos);
        this.level = level;
    }
}
