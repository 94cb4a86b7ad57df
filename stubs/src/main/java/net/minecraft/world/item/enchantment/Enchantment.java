// Stand-in for the host's net.minecraft.world.item.enchantment.Enchantment: holds only what the mod uses.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A data-driven enchantment, read from its data file (data/NS/enchantment/PATH.json on the class path):
 * its description, its maximum level and its raw effect components.
 */
public record Enchantment(Component description, int maxLevel, JsonObject effects) {
    /** Reads the enchantment with this id from the class path, or empty when no data file holds it. */
    public static Optional<Enchantment> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/enchantment/" + id.getPath() + ".json";
        try (InputStream in = Enchantment.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read enchantment " + path, e);
        }
    }

    /**
     * Reads every enchantment data file on the class path (data/NS/enchantment/PATH.json, in directories
     * and jars), by id, for the host to fill the enchantment registry with.
     */
    public static Map<ResourceLocation, Enchantment> loadAll() {
        Map<ResourceLocation, Enchantment> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = Enchantment.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            addEntry(out, data.relativize(file).toString().replace('\\', '/'));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    String jarPath = root.getPath().substring("file:".length(), root.getPath().indexOf('!'));
                    try (JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, StandardCharsets.UTF_8))) {
                        jar.stream().map(JarEntry::getName).filter(name -> name.startsWith("data/"))
                                .forEach(name -> addEntry(out, name.substring("data/".length())));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list enchantment data", e);
        }
        return out;
    }

    /** Adds the enchantment a data-relative path (NS/enchantment/PATH.json) names, if it is one. */
    private static void addEntry(Map<ResourceLocation, Enchantment> out, String relative) {
        String marker = "/enchantment/";
        int at = relative.indexOf(marker);
        if (at <= 0 || relative.indexOf('/') != at || !relative.endsWith(".json")) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(relative.substring(0, at),
                relative.substring(at + marker.length(), relative.length() - ".json".length()));
        if (!out.containsKey(id)) {
            load(id).ifPresent(enchantment -> out.put(id, enchantment));
        }
    }

    public static Enchantment fromJson(JsonObject json) {
        // Only a plain string or an object's translate or text key is read; arguments, styles,
        // extra parts and arrays are dropped, unlike the game's full text components.
        Component description = Component.empty();
        JsonElement desc = json.get("description");
        if (desc != null && desc.isJsonPrimitive()) {
            description = Component.literal(desc.getAsString());
        } else if (desc != null && desc.isJsonObject()) {
            JsonObject object = desc.getAsJsonObject();
            description = object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                    : Component.literal(object.has("text") ? object.get("text").getAsString() : "");
        }
        // A missing max_level gives 1 and no range is checked, where the game requires it between
        // 1 and 255.
        int maxLevel = json.has("max_level") ? json.get("max_level").getAsInt() : 1;
        // Effects stay raw JSON and fields such as weight or supported items go unread, so files
        // the game refuses still load.
        JsonObject effects = json.has("effects") ? json.getAsJsonObject("effects") : new JsonObject();
        return new Enchantment(description, maxLevel, effects);
    }
}
