// Stand-in for the host's net.minecraft.world.item.crafting.CraftingRecipe: holds only what the mod uses.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    CraftingBookCategory category();
}
