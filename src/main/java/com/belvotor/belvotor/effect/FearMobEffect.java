/*
 * Declares a harmful status effect that, while active, lowers the affected entity's attack damage
 * attribute by a flat amount.
 */
package com.belvotor.belvotor.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class FearMobEffect extends MobEffect {
    public FearMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x59406D);
        // ADD_VALUE subtracts a flat 4 from attack damage; the namespaced id keeps this modifier
        // distinct from any others on the same attribute.
        addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("belvotor", "fear_attack_damage"),
                -4.0D,
                AttributeModifier.Operation.ADD_VALUE
        );
    }
}
