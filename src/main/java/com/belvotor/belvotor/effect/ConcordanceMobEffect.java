/*
 * Declares a beneficial status effect with a fixed display color and no attribute modifiers.
 */
package com.belvotor.belvotor.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class ConcordanceMobEffect extends MobEffect {
    public ConcordanceMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD9A441);
    }
}
