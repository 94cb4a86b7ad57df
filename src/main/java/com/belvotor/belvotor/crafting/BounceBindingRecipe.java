/*
 * Defines the slime-ball variant of the shared shovel upgrade. ShovelUpgradeRecipe scans the grid
 * and calls these three hooks, so both matches and assemble reject a shovel whose bounce flag is
 * already set, and the one-item result copy gets the flag.
 */
package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Shovel + slime ball: the shovel is slimed and bounces off walls.
 */
public class BounceBindingRecipe extends ShovelUpgradeRecipe {
    public BounceBindingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    boolean isIngredient(ItemStack stack) {
        // Any slime ball counts, because its components are not checked.
        return stack.is(Items.SLIME_BALL);
    }

    @Override
    boolean hasUpgrade(ItemStack shovel) {
        return BelvotorUpgradeData.hasBounce(shovel);
    }

    @Override
    void applyUpgrade(ItemStack result) {
        BelvotorUpgradeData.setBounce(result, true);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.BOUNCE_BINDING.get();
    }
}
