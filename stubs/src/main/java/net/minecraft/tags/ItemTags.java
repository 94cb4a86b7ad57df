// Stand-in for the host's net.minecraft.tags.ItemTags: holds only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Vanilla item tags the mod names; their entries come from data/minecraft/tags/item/*.json. */
public final class ItemTags {
    public static final TagKey<Item> SHOVELS = bind("shovels");

    private ItemTags() {
    }

    private static TagKey<Item> bind(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(path));
    }
}
