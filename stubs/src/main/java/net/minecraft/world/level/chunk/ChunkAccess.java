// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess: holds only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk of a level, known by its position. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }
}
