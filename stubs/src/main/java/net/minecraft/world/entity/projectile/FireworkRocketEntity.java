// Stand-in for the host's net.minecraft.world.entity.projectile.FireworkRocketEntity: holds only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Entity {
    public static final EntityType<FireworkRocketEntity> TYPE =
            EntityType.Builder.<FireworkRocketEntity>of((type, level) -> null, MobCategory.MISC).sized(0.25F, 0.25F).build("firework_rocket");
    private final ItemStack stack;

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        this.stack = stack.copy();
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return stack;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
