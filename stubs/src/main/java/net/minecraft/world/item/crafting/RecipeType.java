// Stand-in for the host's net.minecraft.world.item.crafting.RecipeType: holds only what the mod uses.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
