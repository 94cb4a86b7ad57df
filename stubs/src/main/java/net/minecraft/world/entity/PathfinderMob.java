// Stand-in for the host's net.minecraft.world.entity.PathfinderMob: holds only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that walks to places by path finding. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
