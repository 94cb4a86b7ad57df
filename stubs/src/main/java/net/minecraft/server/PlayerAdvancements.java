// Stand-in for the host's net.minecraft.server.PlayerAdvancements: holds only what the mod uses.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** One player's advancement progress, and the criteria awarded in order ("id#criterion"). */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final List<String> awarded = new ArrayList<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, holder -> new AdvancementProgress(holder.value().requirements()));
    }

    /** Grants the criterion; true when it was newly granted. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        boolean granted = getOrStartProgress(advancement).grantProgress(criterion);
        if (granted) {
            awarded.add(advancement.id() + "#" + criterion);
        }
        return granted;
    }

    /** The criteria awarded so far, in order, as "advancement id#criterion". */
    public List<String> getAwarded() {
        return Collections.unmodifiableList(awarded);
    }
}
