/*
 * Defines the rocket variant of the shared shovel upgrade, where the upgrade is a count rather
 * than a flag.
 */
package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorRocketData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Shovel + firework rocket: the rocket is loaded into the shovel. A full shovel (MAX_ROCKETS)
 * takes no more.
 */
public class RocketLoadingRecipe extends ShovelUpgradeRecipe {
    public RocketLoadingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    boolean isIngredient(ItemStack stack) {
        return stack.is(Items.FIREWORK_ROCKET);
    }

    @Override
    boolean hasUpgrade(ItemStack shovel) {
        // Reporting the upgrade as present at the cap is what stops matching. Below the cap each
        // craft loads one rocket, so a shovel at MAX_ROCKETS - 1 reaches the cap and then stops
        // matching.
        return BelvotorRocketData.getLoadedRockets(shovel) >= BelvotorRocketData.MAX_ROCKETS;
    }

    @Override
    void applyUpgrade(ItemStack result) {
        BelvotorRocketData.load(result, 1);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.ROCKET_LOADING.get();
    }
}
