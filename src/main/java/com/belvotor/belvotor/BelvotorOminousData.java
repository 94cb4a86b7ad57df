/*
 * Reads and writes ominous shovel flags kept in the stack's custom data component, and resets its
 * other components. Every public method first checks that the stack is the ominous shovel,
 * directly or through isAwakened. Other stacks are left alone, or read as false or zero. awaken
 * sets the awakened flag, clears the other keys and applies the awakened stats. The charge helpers
 * keep a value from 0 to 5, and only on awakened shovels. sanitizeArtifact reapplies durability
 * and attributes according to the awakened flag.
 */
package com.belvotor.belvotor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

// Custom data flags and sanitization for the ominous shovel.
public final class BelvotorOminousData {
    private static final String AWAKENED_KEY = "belvotor_ominous_awakened";
    private static final String AGILITY_CLAIMED_KEY = "belvotor_agility_claimed";
    private static final String PERSISTANCE_ULT_CHARGE_KEY = "belvotor_persistance_ult_charge";
    /**
     * Upper bound for the charge in every getter and setter below.
     */
    public static final int PERSISTANCE_ULT_MAX_CHARGE = 5;
    private static final String CHAIN_BOUND_KEY = "belvotor_chain_bound";
    private static final String LAVA_PROOF_KEY = "belvotor_lava_proof";
    private static final String BOUNCE_KEY = "belvotor_bounce";
    private static final String ROCKET_COUNT_KEY = "belvotor_loaded_rockets";

    private BelvotorOminousData() {
    }

    public static boolean isAwakened(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(BelvotorItems.OMINOUS_SHOVEL.get())) {
            return false;
        }
        // A missing component reads as EMPTY, and getBoolean gives false for an absent key, so
        // shovels with no data are not awakened.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return !customData.isEmpty() && customData.copyTag().getBoolean(AWAKENED_KEY);
    }

    // marks the shovel awakened, clears its other data and gives it the awakened stats and name.
    public static void awaken(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(BelvotorItems.OMINOUS_SHOVEL.get())) {
            return;
        }

        // CustomData.update copies the tag, applies the lambda and writes the result back onto the
        // stack.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(AWAKENED_KEY, true);
            // With the charge key removed, a newly awakened shovel reads as agility unclaimed and
            // charge 0.
            tag.putBoolean(AGILITY_CLAIMED_KEY, false);
            tag.remove(PERSISTANCE_ULT_CHARGE_KEY);
            tag.remove(CHAIN_BOUND_KEY);
            tag.remove(LAVA_PROOF_KEY);
            tag.remove(BOUNCE_KEY);
            tag.remove(ROCKET_COUNT_KEY);
        });

        stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        stack.set(DataComponents.MAX_DAMAGE, 64);
        // Unbreakable(false) stops durability loss without showing the unbreakable line in the
        // tooltip.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        stack.setDamageValue(0);
        // Attack attributes come from the diamond-tier shovel builder, given 7.0 and -3.0.
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ShovelItem.createAttributes(Tiers.DIAMOND, 7.0F, -3.0F));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Persistance")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GREEN)));
    }

    public static boolean isAgilityClaimed(ItemStack stack) {
        if (!isAwakened(stack)) {
            return false;
        }
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return !customData.isEmpty() && customData.copyTag().getBoolean(AGILITY_CLAIMED_KEY);
    }

    public static void markAgilityClaimed(ItemStack stack) {
        // Does nothing on unawakened shovels, so the flag can only be set after awaken.
        if (!isAwakened(stack)) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
                tag.putBoolean(AGILITY_CLAIMED_KEY, true));
    }

    // persistance charge is clamped to 0–5.
    public static int getPersistanceUltCharge(ItemStack stack) {
        if (!isAwakened(stack)) return 0;
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        if (customData.isEmpty()) return 0;
        // getInt gives 0 for an absent key. A stored 9 reads as 5 and a stored -2 reads as 0.
        int stored = customData.copyTag().getInt(PERSISTANCE_ULT_CHARGE_KEY);
        return Math.max(0, Math.min(PERSISTANCE_ULT_MAX_CHARGE, stored));
    }

    public static int addPersistanceUltCharge(ItemStack stack) {
        if (!isAwakened(stack)) return 0;
        // A charge of 4 becomes 5, and 5 stays 5. The new value is returned; an unawakened stack
        // returns 0 and nothing is written.
        int next = Math.min(PERSISTANCE_ULT_MAX_CHARGE, getPersistanceUltCharge(stack) + 1);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(PERSISTANCE_ULT_CHARGE_KEY, next));
        return next;
    }

    public static void setPersistanceUltCharge(ItemStack stack, int charge) {
        if (!isAwakened(stack)) return;
        // Example: a charge of 7 is stored as 5.
        int clamped = Math.max(0, Math.min(PERSISTANCE_ULT_MAX_CHARGE, charge));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(PERSISTANCE_ULT_CHARGE_KEY, clamped));
    }

    public static void consumePersistanceUlt(ItemStack stack) {
        // Goes through setPersistanceUltCharge, so only awakened shovels are changed.
        setPersistanceUltCharge(stack, 0);
    }

    // strips enchantments and stray data. awakened shovels get their full stats back,
    // unawakened ones become a 1.5 damage tool.
    public static void sanitizeArtifact(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(BelvotorItems.OMINOUS_SHOVEL.get())) {
            return;
        }

        // Max damage is reset to 64 whether or not the shovel is awakened.
        stack.set(DataComponents.MAX_DAMAGE, 64);
        if (stack.isEnchanted()) {
            stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        }
        stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);

        // The awakened flag, the agility flag and the charge stay. Only these four keys are
        // removed.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(CHAIN_BOUND_KEY);
            tag.remove(LAVA_PROOF_KEY);
            tag.remove(BOUNCE_KEY);
            tag.remove(ROCKET_COUNT_KEY);
        });

        // The update above leaves the awakened key untouched, so this check sees the same state
        // the stack had on entry.
        if (isAwakened(stack)) {
            stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
            stack.setDamageValue(0);
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ShovelItem.createAttributes(Tiers.DIAMOND, 7.0F, -3.0F));
        } else {
            // Unawakened shovels lose the unbreakable component and get the same builder with 1.5
            // in place of 7.0.
            stack.remove(DataComponents.UNBREAKABLE);
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ShovelItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F));
        }
    }

    public static void sanitizeAwakened(ItemStack stack) {
        // Performs exactly the same work as sanitizeArtifact.
        sanitizeArtifact(stack);
    }
}
