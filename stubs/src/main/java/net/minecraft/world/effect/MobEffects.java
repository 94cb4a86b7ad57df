// Stand-in for the host's net.minecraft.world.effect.MobEffects: holds only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Vanilla effects the mod names, each registered under its minecraft: id. */
public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed",
            new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF).addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness",
            new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0).addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Haste is a plain effect with no modifiers here, while vanilla's haste also raises attack
     * speed by 10% per level.
     */
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043));
    /**
     * Regeneration is a plain MobEffect here, so nothing heals, while vanilla's regeneration is a
     * subclass whose tick restores health.
     */
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> WEAKNESS = register("weakness",
            new MobEffect(MobEffectCategory.HARMFUL, 0x484D48).addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    ResourceLocation.withDefaultNamespace("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String path, MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.withDefaultNamespace(path), effect));
    }
}
