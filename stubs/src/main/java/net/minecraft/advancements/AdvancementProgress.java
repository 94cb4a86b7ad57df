// Stand-in for the host's net.minecraft.advancements.AdvancementProgress: holds only what the mod uses.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** A player's progress in one advancement: the criteria granted so far. */
public class AdvancementProgress {
    private final AdvancementRequirements requirements;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    public boolean isDone() {
        return requirements.test(completed::contains);
    }

    /** Grants a criterion the advancement names; false when unknown or already granted. */
    public boolean grantProgress(String criterion) {
        boolean known = requirements.requirements().stream().anyMatch(group -> group.contains(criterion));
        return known && completed.add(criterion);
    }

    @Override
    public String toString() {
        return "AdvancementProgress{completed=" + completed + ", done=" + isDone() + "}";
    }
}
