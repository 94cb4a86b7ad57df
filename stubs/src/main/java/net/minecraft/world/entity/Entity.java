// Stand-in for the host's net.minecraft.world.entity.Entity: holds only what the mod uses.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity's plain state: where it is, how it moves, its ids, tags and saved data. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean silent;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private boolean invulnerable;
    private boolean sprinting;
    private int remainingFireTicks;
    private Component customName;
    private boolean customNameVisible;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public int tickCount;
    public float fallDistance;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /**
     * Only counts ticks and burns down the fire timer; in Minecraft a burning entity also takes
     * fire damage, which this stub never deals.
     */
    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public EntityType<?> getType() {
        return type;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public Level level() {
        return level;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves by the given offset; blocks do not stop it (no collision is worked out). */
    public void move(MoverType type, Vec3 movement) {
        setPos(x + movement.x, y + movement.y, z + movement.z);
    }

    /** The block under the entity's feet. */
    public BlockPos getOnPos() {
        return BlockPos.containing(x, y - 0.2, z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
        hasImpulse = true;
    }

    public void lerpMotion(double dx, double dy, double dz) {
        setDeltaMovement(dx, dy, dz);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 getLookAngle() {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** An invulnerable entity takes only damage that bypasses invulnerability (e.g. the void, /kill). */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** A plain entity has no health: a hit only marks it; living entities override this. */
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    /**
     * A fixed 64-block range; Minecraft scales the range by the bounding-box size and a view
     * scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 64.0 * 64.0;
    }

    public boolean displayFireAnimation() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Always false here; in Minecraft it is true while the entity rides a vehicle.
     */
    public boolean isPassenger() {
        return false;
    }

    /**
     * Checks only the block at the entity's position; Minecraft answers from the fluid contact
     * found over the whole bounding box during the tick.
     */
    public boolean isInWater() {
        return level.getBlockState(blockPosition()).getFluidState().is(net.minecraft.tags.FluidTags.WATER);
    }

    /**
     * Always plays in the NEUTRAL category; Minecraft uses the entity's own sound source, which
     * hostile mobs, for instance, change.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) {
            level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
        }
    }

    /**
     * Reads only the subclass data; Minecraft's load first also restores position, motion,
     * rotation, UUID, name and tags from the tag.
     */
    public void load(CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    /**
     * Writes only the subclass data, without the position, motion, UUID and other base fields
     * Minecraft saves.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        addAdditionalSaveData(tag);
        return tag;
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
