// Stand-in for the host's net.minecraft.world.entity.animal.Sheep: holds only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(8.0);
        setHealth(getMaxHealth());
    }
}
