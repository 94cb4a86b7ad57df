// Stand-in for the host's net.minecraft.server.level.ServerChunkCache: holds only what the mod uses.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** Which chunks of a server level are loaded. Nothing generates: a chunk is loaded when asked for (its blocks stay in the level). */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> loaded = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if loaded, else null; never loads it. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(new ChunkPos(chunkX, chunkZ));
    }

    /** The chunk, loaded now if it was not; a fresh load is announced with ChunkEvent.Load on the game bus. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        LevelChunk chunk = loaded.get(pos);
        if (chunk == null) {
            chunk = new LevelChunk(level, pos);
            loaded.put(pos, chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
        }
        return chunk;
    }
}
