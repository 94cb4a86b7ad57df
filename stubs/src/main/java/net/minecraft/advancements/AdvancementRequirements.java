// Stand-in for the host's net.minecraft.advancements.AdvancementRequirements: holds only what the mod uses.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Groups of criterion names: every group needs at least one of its criteria done. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public AdvancementRequirements {
        requirements = requirements.stream().map(List::copyOf).toList();
    }

    public static AdvancementRequirements allOf(Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) {
            return false;
        }
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(done)) {
                return false;
            }
        }
        return true;
    }
}
