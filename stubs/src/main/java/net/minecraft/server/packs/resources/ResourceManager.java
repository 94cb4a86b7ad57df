// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager: holds only what the mod uses.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds a pack file by id; the stand-in's packs are the class path under a root ("assets" or "data"). */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    /** The class path as a pack: namespace:path is the file root/namespace/path. */
    static ResourceManager classPath(String root) {
        return location -> {
            String file = root + "/" + location.getNamespace() + "/" + location.getPath();
            ClassLoader loader = ResourceManager.class.getClassLoader();
            return loader.getResource(file) == null
                    ? Optional.empty()
                    : Optional.of(new Resource(() -> loader.getResourceAsStream(file)));
        };
    }
}
