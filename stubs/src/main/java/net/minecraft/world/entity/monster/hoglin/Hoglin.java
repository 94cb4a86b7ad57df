// Stand-in for the host's net.minecraft.world.entity.monster.hoglin.Hoglin: holds only what the mod uses.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal implements Enemy {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        setHealth(getMaxHealth());
    }
}
