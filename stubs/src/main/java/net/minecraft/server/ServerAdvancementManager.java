// Stand-in for the host's net.minecraft.server.ServerAdvancementManager: holds only what the mod uses.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements, each read from data/NS/advancement/PATH.json on the class path when first asked for. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<AdvancementHolder>> advancements = new HashMap<>();

    /** The advancement with this id, or null when no data file holds it. */
    public synchronized AdvancementHolder get(ResourceLocation id) {
        return advancements.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<AdvancementHolder> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            Advancement advancement = Advancement.fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            return Optional.of(new AdvancementHolder(id, advancement));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read advancement " + path, e);
        }
    }
}
