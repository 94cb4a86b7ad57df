// Stand-in for the host's net.minecraft.world.entity.animal.Pig: holds only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(10.0);
        setHealth(getMaxHealth());
    }
}
