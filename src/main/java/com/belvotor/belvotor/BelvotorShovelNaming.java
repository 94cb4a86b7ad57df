/*
 * Builds a display name for an upgraded shovel from its stored upgrade flags, its loaded rockets
 * and three of the mod's enchantments. It returns null when the stack should keep its normal name.
 * Prefixes go in a fixed order before the item's own name, and lava-proofing adds a suffix after
 * it.
 */
package com.belvotor.belvotor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class BelvotorShovelNaming {
    private BelvotorShovelNaming() {
    }

    public static Component dynamicName(ItemStack stack) {
        // Null is returned for every case that should not be renamed: non-shovels, the ominous
        // shovel, stacks with a custom name, and shovels with none of the seven features checked
        // below.
        if (stack == null || stack.isEmpty() || !stack.is(ItemTags.SHOVELS)) {
            return null;
        }
        if (stack.is(BelvotorItems.OMINOUS_SHOVEL.get())) {
            return null;
        }
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            return null;
        }

        boolean bounce = BelvotorUpgradeData.hasBounce(stack);
        boolean rocket = BelvotorRocketData.getLoadedRockets(stack) > 0;
        boolean chain = BelvotorUpgradeData.hasChainBinding(stack);
        boolean lavaProof = BelvotorUpgradeData.isLavaProof(stack);

        boolean gust = hasEnchantment(stack, BelvotorEnchantments.WIND_GHUST);
        boolean elegance = hasEnchantment(stack, BelvotorEnchantments.ELEGANCE);
        boolean padding = hasEnchantment(stack, BelvotorEnchantments.PADDING);

        if (!bounce && !rocket && !chain && !lavaProof && !gust && !elegance && !padding) {
            return null;
        }

        // The order of these checks sets the word order; for example bounce, padding and chain
        // give "Slimed, Padded, Chain-Bound <name>".
        List<String> prefixes = new ArrayList<>();

        if (bounce) {
            prefixes.add("Slimed");
        }
        if (rocket) {
            prefixes.add("Rocket-Powered");
        }
        if (gust) {
            prefixes.add("Gusting");
        }
        if (elegance) {
            prefixes.add("Elegant");
        }
        if (padding) {
            prefixes.add("Padded");
        }
        if (chain) {
            prefixes.add("Chain-Bound");
        }

        MutableComponent result = Component.empty();

        // A stack whose only feature is lava-proofing reaches here with no prefixes, so no leading
        // space is added and the result is "<name>, Fire-Resistant".
        if (!prefixes.isEmpty()) {
            result.append(Component.literal(String.join(", ", prefixes)));
            result.append(Component.literal(" "));
        }

        result.append(stack.getItem().getName(stack).copy());

        if (lavaProof) {
            result.append(Component.literal(", Fire-Resistant"));
        }

        return result;
    }

    /**
     * Reads the enchantments component, treating a stack without it as unenchanted, and matches by
     * key at any level.
     */
    private static boolean hasEnchantment(ItemStack stack, ResourceKey<Enchantment> key) {
        ItemEnchantments enchantments = stack.getOrDefault(
                DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY
        );

        return enchantments.keySet().stream().anyMatch(holder -> holder.is(key));
    }
}
