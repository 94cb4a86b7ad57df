// Stand-in for the host's net.minecraft.world.entity.ExperienceOrb: holds only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An orb holding an amount of experience. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Drops the amount as one orb at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount > 0) {
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        value = tag.getInt("Value");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Value", value);
    }
}
