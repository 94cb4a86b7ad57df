// Stand-in for the host's net.minecraft.server.level.ServerLevel: holds only what the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        setRegistryAccess(server.registryAccess());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The chunk, loaded now if it was not. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunk(chunkX, chunkZ);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The structures placed in this level; a test or the example adds them (nothing generates). */
    public StructureManager structureManager() {
        return structureManager;
    }

    /** Clear for clearTime ticks, or rain (and thunder) for rainTime ticks. The times are not counted down. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // Sets only the rain and thunder flags, while the game also stores clearTime and
        // weatherTime as weather timers.
        setWeather(raining, thundering);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        particles.add(new ShownParticles(null, options, x, y, z, count));
        // Counts every player in the level regardless of distance, while the game counts only
        // players in range.
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer viewer, T options, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        particles.add(new ShownParticles(viewer, options, x, y, z, count));
        // Always true, with longDistance ignored, while the game returns false when the viewer is
        // out of range.
        return true;
    }
}
