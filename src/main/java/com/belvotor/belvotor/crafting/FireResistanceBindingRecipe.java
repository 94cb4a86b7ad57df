package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shovel + potion of Fire Resistance (normal or long): the shovel becomes lava-proof and can
 * bounce on lava.
 */
public class FireResistanceBindingRecipe extends CustomRecipe {
    public FireResistanceBindingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        ItemStack shovel = ShovelUpgradeGrid.findShovel(input, FireResistanceBindingRecipe::isFireResistancePotion);
        return !shovel.isEmpty() && !BelvotorUpgradeData.isLavaProof(shovel);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack shovel = ShovelUpgradeGrid.findShovel(input, FireResistanceBindingRecipe::isFireResistancePotion);
        if (shovel.isEmpty() || BelvotorUpgradeData.isLavaProof(shovel)) {
            return ItemStack.EMPTY;
        }

        ItemStack result = ShovelUpgradeGrid.resultCopy(shovel);
        BelvotorUpgradeData.setLavaProof(result, true);
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return ShovelUpgradeGrid.fits(width, height);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.FIRE_RESISTANCE_BINDING.get();
    }

    /**
     * Only a drinkable potion counts, not splash or lingering ones.
     */
    private static boolean isFireResistancePotion(ItemStack stack) {
        if (!stack.is(Items.POTION)) {
            return false;
        }
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.is(Potions.FIRE_RESISTANCE) || contents.is(Potions.LONG_FIRE_RESISTANCE);
    }
}
