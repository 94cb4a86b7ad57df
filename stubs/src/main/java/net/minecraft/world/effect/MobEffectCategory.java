// Stand-in for the host's net.minecraft.world.effect.MobEffectCategory: holds only what the mod uses.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
