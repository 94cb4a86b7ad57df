package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorRocketData;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shovel + firework rocket: the rocket is loaded into the shovel. A full shovel (MAX_ROCKETS)
 * takes no more.
 */
public class RocketLoadingRecipe extends CustomRecipe {
    public RocketLoadingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        ItemStack shovel = ShovelUpgradeGrid.findShovel(input, stack -> stack.is(Items.FIREWORK_ROCKET));
        return !shovel.isEmpty() && BelvotorRocketData.getLoadedRockets(shovel) < BelvotorRocketData.MAX_ROCKETS;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack shovel = ShovelUpgradeGrid.findShovel(input, stack -> stack.is(Items.FIREWORK_ROCKET));
        if (shovel.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack result = ShovelUpgradeGrid.resultCopy(shovel);
        // load returns 0 when the shovel is already full.
        return BelvotorRocketData.load(result, 1) > 0 ? result : ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return ShovelUpgradeGrid.fits(width, height);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.ROCKET_LOADING.get();
    }
}
