// Stand-in for the host's net.minecraft.advancements.Advancement: holds only what the mod uses.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** An advancement as its data file gives it: its parent, its criteria (name to trigger id) and its requirements. */
public record Advancement(Optional<ResourceLocation> parent, Map<String, String> criteria, AdvancementRequirements requirements) {
    public static Advancement fromJson(JsonObject json) {
        // Only the parent, criteria and requirements are read in this stub; the game's advancement
        // also reads display and rewards.
        Optional<ResourceLocation> parent = json.has("parent")
                ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        Map<String, String> criteria = new LinkedHashMap<>();
        if (json.has("criteria")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("criteria").entrySet()) {
                JsonObject criterion = entry.getValue().getAsJsonObject();
                // A criterion with no trigger is kept in this stub, unlike the game, whose
                // decoding fails on it.
                criteria.put(entry.getKey(), criterion.has("trigger") ? criterion.get("trigger").getAsString() : "");
            }
        }
        AdvancementRequirements requirements;
        if (json.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                group.getAsJsonArray().forEach(name -> names.add(name.getAsString()));
                groups.add(names);
            }
            requirements = new AdvancementRequirements(groups);
        } else {
            requirements = AdvancementRequirements.allOf(criteria.keySet());
        }
        return new Advancement(parent, Map.copyOf(criteria), requirements);
    }
}
