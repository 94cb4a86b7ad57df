/*
 * Keeps three on/off upgrades for an item stack as boolean keys in its custom data component, with
 * one getter and setter per upgrade routed through shared flag helpers. Null or empty stacks read
 * as false and ignore writes.
 */
package com.belvotor.belvotor;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class BelvotorUpgradeData {
    private static final String CHAIN_BOUND_KEY = "belvotor_chain_bound";
    private static final String LAVA_PROOF_KEY = "belvotor_lava_proof";
    private static final String BOUNCE_KEY = "belvotor_bounce";

    private BelvotorUpgradeData() {
    }

    public static boolean hasChainBinding(ItemStack stack) {
        return getFlag(stack, CHAIN_BOUND_KEY);
    }

    public static void setChainBinding(ItemStack stack, boolean value) {
        setFlag(stack, CHAIN_BOUND_KEY, value);
    }

    public static boolean isLavaProof(ItemStack stack) {
        return getFlag(stack, LAVA_PROOF_KEY);
    }

    public static boolean hasBounce(ItemStack stack) {
        return getFlag(stack, BOUNCE_KEY);
    }

    public static void setBounce(ItemStack stack, boolean value) {
        setFlag(stack, BOUNCE_KEY, value);
    }


    public static void setLavaProof(ItemStack stack, boolean value) {
        setFlag(stack, LAVA_PROOF_KEY, value);
    }

    public static int maxChainJumps(ItemStack stack) {
        // The ternary applies to the whole "||" expression: an awakened ominous stack or a
        // chain-bound one gets CHAIN_BOUND_MAX_JUMPS, and any other stack gets MAX_CHAIN_JUMPS.
        return BelvotorOminousData.isAwakened(stack) || hasChainBinding(stack) ? BelvotorRules.CHAIN_BOUND_MAX_JUMPS : BelvotorRules.MAX_CHAIN_JUMPS;
    }

    private static boolean getFlag(ItemStack stack, String key) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // An absent key reads as false, and the isEmpty check skips copying a compound that holds
        // nothing.
        return !data.isEmpty() && data.copyTag().getBoolean(key);
    }

    private static void setFlag(ItemStack stack, String key, boolean value) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // Turning a flag off removes its key instead of storing false, so a stack that never had
        // the upgrade and one that lost it carry the same data.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (value) {
                tag.putBoolean(key, true);
            } else {
                tag.remove(key);
            }
        });
    }
}
