// Stand-in for the host's net.minecraft.world.entity.monster.Zombie: holds only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.ZOMBIE, level);
    }

    /**
     * Only stores the flag; the game also adds a speed modifier.
     */
    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ZOMBIE_AMBIENT;
    }
}
