// Stand-in for the host's net.minecraft.world.entity.projectile.LargeFireball: holds only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A ghast's fireball. */
public class LargeFireball extends Projectile {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }
}
