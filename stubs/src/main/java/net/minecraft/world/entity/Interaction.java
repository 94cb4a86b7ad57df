// Stand-in for the host's net.minecraft.world.entity.Interaction: holds only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** An invisible hitbox of a set width and height; "response" makes hits on it answer as a success. */
public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;

    public Interaction(EntityType<? extends Interaction> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    public float getBbWidth() {
        return width;
    }

    @Override
    public float getBbHeight() {
        return height;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("width")) {
            width = tag.getFloat("width");
        }
        if (tag.contains("height")) {
            height = tag.getFloat("height");
        }
        response = tag.getBoolean("response");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("width", width);
        tag.putFloat("height", height);
        tag.putBoolean("response", response);
    }
}
