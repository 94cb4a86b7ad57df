// Stand-in for the host's net.minecraft.world.entity.animal.Cow: holds only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(10.0);
        setHealth(getMaxHealth());
    }
}
