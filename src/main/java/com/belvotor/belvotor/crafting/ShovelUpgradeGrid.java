package com.belvotor.belvotor.crafting;

import com.belvotor.belvotor.BelvotorItems;

import java.util.function.Predicate;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * The grid shape the four upgrade recipes share: exactly one shovel and exactly one ingredient,
 * nothing else. The ominous shovel is not upgradable: sanitizeArtifact strips these upgrades from
 * it, and once awakened it counts as having all of them.
 */
final class ShovelUpgradeGrid {
    private ShovelUpgradeGrid() {
    }

    /**
     * Returns the grid's shovel, or EMPTY when the grid holds anything but one shovel and one
     * stack the ingredient accepts.
     */
    static ItemStack findShovel(CraftingInput input, Predicate<ItemStack> ingredient) {
        ItemStack shovel = ItemStack.EMPTY;
        int ingredients = 0;

        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            if (isUpgradableShovel(stack)) {
                if (!shovel.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                shovel = stack;
            } else if (ingredient.test(stack)) {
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

    /**
     * A single copy of the shovel, keeping its damage, name, enchantments and other upgrades.
     */
    static ItemStack resultCopy(ItemStack shovel) {
        return shovel.copyWithCount(1);
    }

    /**
     * Both stacks fill a 2-slot grid at least.
     */
    static boolean fits(int width, int height) {
        return width * height >= 2;
    }

    private static boolean isUpgradableShovel(ItemStack stack) {
        return stack.is(ItemTags.SHOVELS) && !stack.is(BelvotorItems.OMINOUS_SHOVEL.get());
    }
}
