/*
 * Defines the Fire Resistance variant of the shared shovel upgrade. The base recipe accepts
 * exactly one shovel and one qualifying potion, rejects a shovel that is already lava-proof, and
 * sets the lava-proof flag on a one-item copy.
 */
package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorRecipes;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Shovel + potion of Fire Resistance (normal or long): the shovel becomes lava-proof and can
 * bounce on lava.
 *
 * Only a drinkable potion counts, not splash or lingering ones.
 */
public class FireResistanceBindingRecipe extends ShovelUpgradeRecipe {
    public FireResistanceBindingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    boolean isIngredient(ItemStack stack) {
        // A potion item without potion contents falls back to PotionContents.EMPTY, which matches
        // neither potion, so it is simply not an ingredient.
        return stack.is(Items.POTION) && isFireResistance(stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    }

    @Override
    boolean hasUpgrade(ItemStack shovel) {
        return BelvotorUpgradeData.isLavaProof(shovel);
    }

    @Override
    void applyUpgrade(ItemStack result) {
        BelvotorUpgradeData.setLavaProof(result, true);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return BelvotorRecipes.FIRE_RESISTANCE_BINDING.get();
    }

    private static boolean isFireResistance(PotionContents contents) {
        // Either registered potion passes, but contents that carry only custom effects and no base
        // potion do not.
        return contents.is(Potions.FIRE_RESISTANCE) || contents.is(Potions.LONG_FIRE_RESISTANCE);
    }
}
