// Stand-in for the host's net.minecraft.world.item.crafting.RecipeManager: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The recipes of the data packs on the class path: every data/NS/recipe/PATH.json, read on first
 * use (after the serializers are registered) and built by the serializer its "type" names.
 */
public class RecipeManager {
    private static final Pattern RECIPE_FILE = Pattern.compile("data/([a-z0-9_.-]+)/recipe/([a-z0-9_./-]+)\\.json");

    private Map<ResourceLocation, RecipeHolder<?>> recipes;
    /** Recipe files that could not be built, with the reason; the game logs these and skips them. */
    public final List<String> loadErrors = new ArrayList<>();

    /** The first recipe of this type, in id order, that matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // Recipes are tried in id order, and an empty grid is still offered to each, where the
        // game finds no recipe for an empty input.
        for (RecipeHolder<?> holder : getRecipes()) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        load();
        return recipes.values();
    }

    /**
     * Recipes are read once, on the first query, and kept; the game rebuilds them on every data
     * pack reload.
     */
    private synchronized void load() {
        if (recipes != null) {
            return;
        }
        Map<String, URL> files = new TreeMap<>();
        try {
            Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                findRecipeFiles(roots.nextElement(), files);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list the recipe files", e);
        }
        Map<ResourceLocation, RecipeHolder<?>> loaded = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Map.Entry<String, URL> file : files.entrySet()) {
            Matcher matcher = RECIPE_FILE.matcher(file.getKey());
            if (matcher.matches()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(matcher.group(1), matcher.group(2));
                // The first data pack on the class path wins for an id, as the top pack does.
                if (!loaded.containsKey(id)) {
                    try {
                        loaded.put(id, new RecipeHolder<Recipe<?>>(id, read(id, file.getValue())));
                    } catch (IllegalStateException e) {
                        // Only IllegalStateException is recorded; malformed JSON or a file without
                        // "type" ends load with an exception, while the game logs and skips any
                        // file it cannot parse.
                        loadErrors.add(e.getMessage());
                    }
                }
            }
        }
        recipes = loaded;
    }

    /** Adds each data/.../recipe/....json under the "data" folder at root, keyed by its path. */
    private static void findRecipeFiles(URL root, Map<String, URL> out) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path data;
            try {
                data = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException("Bad class path folder " + root, e);
            }
            try (Stream<Path> walk = Files.walk(data)) {
                for (Path path : (Iterable<Path>) walk::iterator) {
                    String name = "data/" + data.relativize(path).toString().replace('\\', '/');
                    if (Files.isRegularFile(path) && RECIPE_FILE.matcher(name).matches()) {
                        out.putIfAbsent(name, path.toUri().toURL());
                    }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (RECIPE_FILE.matcher(name).matches()) {
                        out.putIfAbsent(name, new URL("jar:" + connection.getJarFileURL() + "!/" + name));
                    }
                }
            }
        }
    }

    private static Recipe<?> read(ResourceLocation id, URL file) {
        try (InputStream in = file.openStream()) {
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String type = json.getAsJsonObject().get("type").getAsString();
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(type));
            if (serializer == null) {
                throw new IllegalStateException("Recipe " + id + " names an unknown type " + type);
            }
            return serializer.codec().codec().parse(JsonOps.INSTANCE, json)
                    .getOrThrow(message -> new IllegalStateException("Recipe " + id + ": " + message));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read recipe " + id, e);
        }
    }
}
