// Stand-in for the host's net.minecraft.world.item.crafting.CustomRecipe: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** A crafting recipe whose matching and result are code; its file holds only the type and category. */
public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;

    public CustomRecipe(CraftingBookCategory category) {
        this.category = category;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }
}
