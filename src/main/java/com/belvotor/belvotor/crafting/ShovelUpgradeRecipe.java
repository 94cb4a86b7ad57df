package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.level.Level;

/**
 * What the four upgrade recipes share: the grid holds exactly one shovel and exactly one
 * ingredient, nothing else, and the result is a single copy of the shovel (keeping its damage,
 * name, enchantments and other upgrades) with the upgrade set. A shovel that already has the
 * upgrade does not match. The ominous shovel is not upgradable: sanitizeArtifact strips these
 * upgrades from it, and once awakened it counts as having all of them.
 */
abstract class ShovelUpgradeRecipe extends CustomRecipe {
    ShovelUpgradeRecipe(CraftingBookCategory category) {
        super(category);
    }

    abstract boolean isIngredient(ItemStack stack);

    abstract boolean hasUpgrade(ItemStack shovel);

    abstract void applyUpgrade(ItemStack result);

    @Override
    public boolean matches(CraftingInput input, Level level) {
        ItemStack shovel = findShovel(input);
        return !shovel.isEmpty() && !hasUpgrade(shovel);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack shovel = findShovel(input);
        if (shovel.isEmpty() || hasUpgrade(shovel)) {
            return ItemStack.EMPTY;
        }

        ItemStack result = shovel.copyWithCount(1);
        applyUpgrade(result);
        return result;
    }

    /**
     * Both stacks fill a 2-slot grid at least.
     */
    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 2;
    }

    /**
     * Returns the grid's shovel, or EMPTY when the grid holds anything but one shovel and one
     * ingredient.
     */
    private ItemStack findShovel(CraftingInput input) {
        ItemStack shovel = ItemStack.EMPTY;
        int ingredients = 0;

        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            if (stack.is(ItemTags.SHOVELS) && !stack.is(BelvotorItems.OMINOUS_SHOVEL.get())) {
                if (!shovel.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                shovel = stack;
            } else if (isIngredient(stack)) {
                ingredients++;
                if (ingredients > 1) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }
        }

        return ingredients == 1 ? shovel : ItemStack.EMPTY;
    }
}
