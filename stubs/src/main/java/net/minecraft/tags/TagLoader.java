// Stand-in for the host's net.minecraft.tags.TagLoader: holds only what the mod uses.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads tag files (data/NS/tags/REGISTRY/PATH.json) from the class path, as a data pack load does:
 * the host's own vanilla pack (under vanilla/, so that it stays apart from the mod's files of the
 * same path) first, then the mod's.
 */
public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new HashMap<>();

    private TagLoader() {
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return entries(tag).contains(id);
    }

    public static synchronized Set<ResourceLocation> entries(TagKey<?> tag) {
        Set<ResourceLocation> cached = CACHE.get(tag);
        if (cached != null) {
            return cached;
        }
        Set<ResourceLocation> out = new HashSet<>();
        CACHE.put(tag, out);
        String folder = tag.registry().location().getPath();
        String path = "data/" + tag.location().getNamespace() + "/tags/" + folder + "/" + tag.location().getPath() + ".json";
        try {
            // Every data pack on the class path may add to the same tag (the mod's and the host's
            // own files); a file with "replace": true drops what the files before it added.
            java.util.List<java.net.URL> files = new java.util.ArrayList<>();
            files.addAll(java.util.Collections.list(TagLoader.class.getClassLoader().getResources("vanilla/" + path)));
            files.addAll(java.util.Collections.list(TagLoader.class.getClassLoader().getResources(path)));
            for (java.net.URL file : files) {
                try (InputStream in = file.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        out.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (entry.startsWith("#")) {
                            out.addAll(entries(TagKey.create(tag.registry(), ResourceLocation.parse(entry.substring(1)))));
                        } else {
                            out.add(ResourceLocation.parse(entry));
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read tag " + path, e);
        }
        return out;
    }
}
