package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shovel + chain: the shovel becomes chain-bound (5 chain jumps instead of 4).
 */
public class ChainBindingRecipe extends CustomRecipe {
    public ChainBindingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        ItemStack shovel = ShovelUpgradeGrid.findShovel(input, stack -> stack.is(Items.CHAIN));
        return !shovel.isEmpty() && !BelvotorUpgradeData.hasChainBinding(shovel);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack shovel = ShovelUpgradeGrid.findShovel(input, stack -> stack.is(Items.CHAIN));
        if (shovel.isEmpty() || BelvotorUpgradeData.hasChainBinding(shovel)) {
            return ItemStack.EMPTY;
        }

        ItemStack result = ShovelUpgradeGrid.resultCopy(shovel);
        BelvotorUpgradeData.setChainBinding(result, true);
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return ShovelUpgradeGrid.fits(width, height);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.CHAIN_BINDING.get();
    }
}
