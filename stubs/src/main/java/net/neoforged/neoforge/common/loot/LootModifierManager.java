// Stand-in for the host's net.neoforged.neoforge.common.loot.LootModifierManager: holds only what the mod uses.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Loads the global loot modifiers from the data on the class path, as the game does:
 * data/neoforge/loot_modifiers/global_loot_modifiers.json lists modifier ids ("entries", with
 * "replace" to drop the lists before it), and each id names data/<ns>/loot_modifiers/<path>.json,
 * decoded with the codec its "type" names. apply runs them all on a roll's loot.
 */
public class LootModifierManager {
    private static final String LIST = "data/neoforge/loot_modifiers/global_loot_modifiers.json";
    private final Map<ResourceLocation, IGlobalLootModifier> modifiers = new LinkedHashMap<>();

    /**
     * Reads the list and modifier files only from the class path, in the order the class loader
     * returns them. NeoForge's manager instead gets these files from the resource manager on each
     * data reload, so there data packs can add to or replace them.
     */
    public void load(ClassLoader loader) {
        modifiers.clear();
        List<ResourceLocation> entries = new ArrayList<>();
        try {
            Enumeration<URL> lists = loader.getResources(LIST);
            while (lists.hasMoreElements()) {
                JsonObject list = read(lists.nextElement().openStream()).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) {
                    entries.clear();
                }
                JsonArray ids = list.getAsJsonArray("entries");
                for (JsonElement id : ids) {
                    ResourceLocation location = ResourceLocation.parse(id.getAsString());
                    if (!entries.contains(location)) {
                        entries.add(location);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ResourceLocation id : entries) {
            String path = "data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json";
            InputStream in = loader.getResourceAsStream(path);
            if (in == null) {
                throw new IllegalStateException("Missing global loot modifier " + id + " (" + path + ")");
            }
            JsonElement json = read(in);
            IGlobalLootModifier modifier = IGlobalLootModifier.DIRECT_CODEC.parse(JsonOps.INSTANCE, json)
                    .getOrThrow(message -> new IllegalStateException("Could not decode loot modifier " + id + ": " + message));
            modifiers.put(id, modifier);
        }
    }

    public ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ObjectArrayList<ItemStack> loot = generatedLoot;
        for (IGlobalLootModifier modifier : modifiers.values()) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }

    private static JsonElement read(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
