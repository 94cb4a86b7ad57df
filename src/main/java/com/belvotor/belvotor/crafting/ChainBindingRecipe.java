/*
 * Defines the chain variant of the shared shovel upgrade. The base recipe needs exactly one shovel
 * and one chain, refuses a shovel that is already chain-bound, and sets that flag on a one-item
 * copy in assemble.
 */
package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Shovel + chain: the shovel becomes chain-bound (5 chain jumps instead of 4).
 */
public class ChainBindingRecipe extends ShovelUpgradeRecipe {
    public ChainBindingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    boolean isIngredient(ItemStack stack) {
        return stack.is(Items.CHAIN);
    }

    @Override
    boolean hasUpgrade(ItemStack shovel) {
        // Checked in both matches and assemble, so a chain-bound shovel never yields a result.
        return BelvotorUpgradeData.hasChainBinding(shovel);
    }

    @Override
    void applyUpgrade(ItemStack result) {
        BelvotorUpgradeData.setChainBinding(result, true);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.CHAIN_BINDING.get();
    }
}
