// Stand-in for the host's net.minecraft.advancements.AdvancementHolder: holds only what the mod uses.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement with its id. */
public record AdvancementHolder(ResourceLocation id, Advancement value) {
    @Override
    public String toString() {
        return id.toString();
    }
}
