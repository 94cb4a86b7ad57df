// Stand-in for the host's net.minecraft.world.item.crafting.RecipeHolder: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe with the id of the file it came from. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
