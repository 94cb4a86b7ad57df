// Stand-in for the host's net.minecraft.world.entity.animal.Cod: holds only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cod extends AbstractFish {
    public Cod(EntityType<? extends Cod> type, Level level) {
        super(type, level);
    }
}
