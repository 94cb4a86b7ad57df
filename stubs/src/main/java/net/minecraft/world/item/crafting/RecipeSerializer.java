// Stand-in for the host's net.minecraft.world.item.crafting.RecipeSerializer: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

/** Reads a recipe of one type from the fields of its recipe file. */
public interface RecipeSerializer<T extends Recipe<?>> {
    MapCodec<T> codec();
}
