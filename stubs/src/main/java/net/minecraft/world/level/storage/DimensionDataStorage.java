// Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage: holds only what the mod uses.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data objects by name, kept in memory for the level's life. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> factory.constructor().get());
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        return (T) cache.get(name);
    }
}
