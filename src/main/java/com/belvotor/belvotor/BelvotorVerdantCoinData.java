/*
 * Gives a coin stack a weighted random color variant from 0 to 4, recorded both in its custom data
 * and as its custom model data value. The variant is read back clamped to the valid range.
 */
package com.belvotor.belvotor;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public final class BelvotorVerdantCoinData {
    private static final String COLOR_VARIANT_KEY = "belvotor_verdant_coin_color";

    private BelvotorVerdantCoinData() {
    }

    public static void randomizeColor(ItemStack stack, RandomSource random) {
        if (stack == null || stack.isEmpty() || random == null) {
            return;
        }

        // With a roll in 0..99, the cutoffs give variant 0 for 42 rolls, 1 for 20, 2 for 17, 3 for
        // 16 and 4 for the last 5, so a roll of 80 yields 3.
        int roll = random.nextInt(100);
        int variant;

        if (roll < 42) {
            variant = 0;
        } else if (roll < 62) {
            variant = 1;
        } else if (roll < 79) {
            variant = 2;
        } else if (roll < 95) {
            variant = 3;
        } else {
            variant = 4;
        }

        // Variant 0 is not written to custom data, since a missing key already reads back as 0;
        // the model data is set for every variant.
        if (variant != 0) {
            CustomData.update(
                    DataComponents.CUSTOM_DATA,
                    stack,
                    tag -> tag.putInt(COLOR_VARIANT_KEY, variant)
            );
        }

        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(variant));
    }

    public static int getColorVariant(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Clamps the stored value into 0..4, so a stored 7 reads as 4 and a negative value reads
        // as 0.
        return Math.max(
                0,
                Math.min(
                        4,
                        data.copyTag().getInt(COLOR_VARIANT_KEY)
                )
        );
    }

    public static int tint(ItemStack stack) {
        return 0xFFFFFFFF;
    }
}
