// Stand-in for the host's net.minecraft.world.entity.animal.AbstractFish: holds only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class AbstractFish extends PathfinderMob {
    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
        // The game registers this health as attribute defaults instead.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(3.0);
        setHealth(getMaxHealth());
    }
}
