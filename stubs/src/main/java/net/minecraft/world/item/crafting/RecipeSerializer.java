// Stand-in for the host's net.minecraft.world.item.crafting.RecipeSerializer: holds only what the mod uses.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
