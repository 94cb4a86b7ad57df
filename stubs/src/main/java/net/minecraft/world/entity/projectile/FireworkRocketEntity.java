// Stand-in for the host's net.minecraft.world.entity.projectile.FireworkRocketEntity: holds only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A rocket: the firework stack it was made from, and whether it was shot at an angle. */
public class FireworkRocketEntity extends Projectile {
    private ItemStack stack = ItemStack.EMPTY;
    private boolean shotAtAngle;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        this.stack = stack.copy();
        setPos(x, y, z);
    }

    public FireworkRocketEntity(Level level, ItemStack stack, double x, double y, double z, boolean shotAtAngle) {
        this(level, x, y, z, stack);
        this.shotAtAngle = shotAtAngle;
    }
}
