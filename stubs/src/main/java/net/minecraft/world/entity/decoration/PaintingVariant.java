// Stand-in for the host's net.minecraft.world.entity.decoration.PaintingVariant: holds only what the mod uses.
package net.minecraft.world.entity.decoration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** A painting's size in blocks and the texture it shows. */
public record PaintingVariant(int width, int height, ResourceLocation assetId) {
    private static final Pattern FILE = Pattern.compile("data/([a-z0-9_.-]+)/painting_variant/([a-z0-9_./-]+)\\.json");

    /** Reads the variant with this id (data/NS/painting_variant/PATH.json on the class path), or empty when no file holds it. */
    public static Optional<PaintingVariant> load(ResourceLocation id) {
        // Unlike the game, which builds painting variants from data packs through its registry
        // loading, this reads one class-path file directly, with no codec.
        String path = "data/" + id.getNamespace() + "/painting_variant/" + id.getPath() + ".json";
        try (InputStream in = PaintingVariant.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return Optional.of(new PaintingVariant(json.get("width").getAsInt(), json.get("height").getAsInt(),
                    ResourceLocation.parse(json.get("asset_id").getAsString())));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read painting variant " + path, e);
        }
    }

    /**
     * Every painting variant data file on the class path (in directories and jars), by id, for the
     * host to fill the painting variant registry with, as it does the enchantments.
     */
    public static Map<ResourceLocation, PaintingVariant> loadAll() {
        List<String> names = new ArrayList<>();
        try {
            for (URL root : Collections.list(PaintingVariant.class.getClassLoader().getResources("data"))) {
                if ("file".equals(root.getProtocol())) {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        files.forEach(file -> names.add("data/" + data.relativize(file).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().forEach(entry -> names.add(entry.getName()));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list painting variant data", e);
        }
        Map<ResourceLocation, PaintingVariant> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (String name : names) {
            Matcher matcher = FILE.matcher(name);
            if (matcher.matches()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(matcher.group(1), matcher.group(2));
                if (!out.containsKey(id)) {
                    load(id).ifPresent(variant -> out.put(id, variant));
                }
            }
        }
        return out;
    }
}
