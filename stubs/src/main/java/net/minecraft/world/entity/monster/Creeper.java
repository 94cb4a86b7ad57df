// Stand-in for the host's net.minecraft.world.entity.monster.Creeper: holds only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A creeper's fuse direction: 1 swelling towards the explosion, -1 calming down. */
public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }
}
