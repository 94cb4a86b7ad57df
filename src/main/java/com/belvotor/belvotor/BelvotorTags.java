package com.belvotor.belvotor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BelvotorTags {
    private BelvotorTags() {
    }

    public static final TagKey<Block> NO_BOUNCE_SURFACES = blockTag("no_bounce_surfaces");
    public static final TagKey<Block> THIN_METAL = blockTag("thin_metal");
    public static final TagKey<Block> FRAGILE_GLASS = blockTag("fragile_glass");
    public static final TagKey<Block> PRECISION_SURFACES = blockTag("precision_surfaces");

    /**
     * Only names the tag. Membership comes from data pack JSON under the "belvotor" namespace,
     * and the tag is empty without it.
     */
    private static TagKey<Block> blockTag(String path) {
        return TagKey.create(
                Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("belvotor", path)
        );
    }
}
