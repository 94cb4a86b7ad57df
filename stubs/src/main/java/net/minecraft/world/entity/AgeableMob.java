// Stand-in for the host's net.minecraft.world.entity.AgeableMob: holds only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that grows up from a baby. */
public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }
}
