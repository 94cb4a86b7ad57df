// Stand-in for the host's net.minecraft.world.level.block.SoundType: holds only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;

public class SoundType {
    /**
     * Only break, step and hit sounds are kept; the game's sound types also carry place and fall
     * sounds.
     */
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, sound("block.stone.break"), sound("block.stone.step"), sound("block.stone.hit"));
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, sound("block.grass.break"), sound("block.grass.step"), sound("block.grass.hit"));

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent hitSound;

    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.hitSound = hitSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
