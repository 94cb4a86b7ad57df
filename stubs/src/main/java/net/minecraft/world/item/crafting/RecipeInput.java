// Stand-in for the host's net.minecraft.world.item.crafting.RecipeInput: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** The stacks a recipe is matched against. */
public interface RecipeInput {
    ItemStack getItem(int index);

    int size();
}
