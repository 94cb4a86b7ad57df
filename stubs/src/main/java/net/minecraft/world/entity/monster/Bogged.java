// Stand-in for the host's net.minecraft.world.entity.monster.Bogged: holds only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Bogged extends Monster {
    public Bogged(EntityType<? extends Bogged> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(16.0);
        setHealth(getMaxHealth());
    }
}
