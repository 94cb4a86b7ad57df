// Stand-in for the host's net.minecraft.world.entity.decoration.ArmorStand: holds only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    /** A marker stand has no hitbox and is not meant to be interacted with. */
    public boolean isMarker() {
        return marker;
    }

    @Override
    public float getBbWidth() {
        return marker ? 0.0F : super.getBbWidth();
    }

    @Override
    public float getBbHeight() {
        return marker ? 0.0F : super.getBbHeight();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        marker = tag.getBoolean("Marker");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("Marker", marker);
    }
}
