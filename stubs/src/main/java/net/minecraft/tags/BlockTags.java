// Stand-in for the host's net.minecraft.tags.BlockTags: holds only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Vanilla block tags the mod names; their entries come from data/minecraft/tags/block/*.json. */
public final class BlockTags {
    public static final TagKey<Block> FLOWERS = bind("flowers");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> LOGS = bind("logs");
    public static final TagKey<Block> PLANKS = bind("planks");

    private BlockTags() {
    }

    private static TagKey<Block> bind(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path));
    }
}
