// Stand-in for the host's net.minecraft.tags.StructureTags: holds only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Vanilla structure tags the mod names; their entries come from data/minecraft/tags/worldgen/structure/*.json. */
public final class StructureTags {
    private static final ResourceKey<Registry<Structure>> STRUCTURE = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/structure"));
    public static final TagKey<Structure> VILLAGE = TagKey.create(STRUCTURE, ResourceLocation.withDefaultNamespace("village"));

    private StructureTags() {
    }
}
