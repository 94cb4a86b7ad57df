// Stand-in for the host's net.minecraft.server.MinecraftServer: holds only what the mod uses.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The integrated server: its levels by dimension. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }
}
