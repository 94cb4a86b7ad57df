// Stand-in for the host's net.minecraft.world.entity.decoration.HangingEntity: holds only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Something hung on a wall: it covers a width x height patch of blocks in front of the wall, starting
 * at its block position and running to the left (seen from the front) and up.
 */
public abstract class HangingEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.pos = pos.immutable();
    }

    /** Width and height in blocks. */
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void playPlacementSound();

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    protected void setDirection(Direction direction) {
        this.direction = direction;
        setYRot(direction.toYRot());
        recalculateBoundingBox();
    }

    /** Puts the entity at the middle of its patch, against the wall. */
    protected void recalculateBoundingBox() {
        Direction left = direction.getCounterClockWise();
        double across = (getWidth() - 1) / 2.0;
        double up = (getHeight() - 1) / 2.0;
        double x = pos.getX() + 0.5 + left.getStepX() * across - direction.getStepX() * 0.46875;
        double y = pos.getY() + 0.5 + up;
        double z = pos.getZ() + 0.5 + left.getStepZ() * across - direction.getStepZ() * 0.46875;
        setPos(x, y, z);
    }

    @Override
    public AABB getBoundingBox() {
        double halfW = getWidth() / 2.0;
        double halfH = getHeight() / 2.0;
        double depth = 0.0625 / 2.0;
        double halfX = direction.getAxis() == Direction.Axis.X ? depth : halfW;
        double halfZ = direction.getAxis() == Direction.Axis.Z ? depth : halfW;
        return new AABB(getX() - halfX, getY() - halfH, getZ() - halfZ, getX() + halfX, getY() + halfH, getZ() + halfZ);
    }

    /** True when every block of the patch is free, every block behind it is solid, and nothing else hangs there. */
    public boolean survives() {
        Direction left = direction.getCounterClockWise();
        for (int w = 0; w < getWidth(); w++) {
            for (int h = 0; h < getHeight(); h++) {
                BlockPos spot = pos.relative(left, w).above(h);
                BlockPos wall = spot.relative(direction.getOpposite());
                BlockState wallState = level().getBlockState(wall);
                if (!level().getBlockState(spot).isAir() || wallState.isAir() || !wallState.isCollisionShapeFullBlock(level(), wall)) {
                    return false;
                }
            }
        }
        AABB box = getBoundingBox().inflate(-0.01);
        return level().getEntitiesOfClass(HangingEntity.class, box, other -> other != this).isEmpty();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("TileX", pos.getX());
        tag.putInt("TileY", pos.getY());
        tag.putInt("TileZ", pos.getZ());
    }
}
