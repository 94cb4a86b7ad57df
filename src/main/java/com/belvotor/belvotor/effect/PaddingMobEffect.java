/*
 * Declares a beneficial status effect with a fixed display color and no attribute modifiers.
 */
package com.belvotor.belvotor.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class PaddingMobEffect extends MobEffect {
    public PaddingMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xADD3EE);
    }
}
