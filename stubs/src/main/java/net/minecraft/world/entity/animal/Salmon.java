// Stand-in for the host's net.minecraft.world.entity.animal.Salmon: holds only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Salmon extends AbstractFish {
    public Salmon(EntityType<? extends Salmon> type, Level level) {
        super(type, level);
    }
}
