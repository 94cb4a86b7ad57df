// Stand-in for the host's net.minecraft.world.effect.MobEffectInstance: holds only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    /** A duration that never runs out. */
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** Counts one tick down; false once it has run out (an infinite one never does). */
    public boolean tick() {
        return isInfiniteDuration() || --duration > 0;
    }
}
