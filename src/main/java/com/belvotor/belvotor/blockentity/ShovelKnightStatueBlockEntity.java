/*
 * Holds a statue's coin count and, once the deposit that fills it to 20 coins has finished its
 * coin-flight animation, switches the block's LIT property on for good, registers a contribution
 * of 1 with BelvotorWorldData and plays heart, firework and sound effects. depositCoins schedules
 * the ignition time; serverTick (or onLoad, after a reload) fires ignitePermanently when that time
 * arrives. While lit, serverTick steers ten heart particles toward the nearest players, draws
 * non-hostile mobs toward the statue for the first minute and emits ambient hearts for the first
 * hour. Every field change goes through sync, and clients receive the same tag that is saved to
 * disk.
 */
package com.belvotor.belvotor.blockentity;

import com.belvotor.belvotor.BelvotorBlockEntities;
import com.belvotor.belvotor.BelvotorWorldData;
import com.belvotor.belvotor.block.ShovelKnightStatueBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShovelKnightStatueBlockEntity extends BlockEntity {
    public static final int COINS_PER_HEART = 20;
    /**
     * The cap equals one heart's worth, so getHeartContribution can only be 0 (not yet full) or 1
     * (full).
     */
    public static final int MAX_DEPOSITED_COINS = COINS_PER_HEART;
    public static final int DEPOSIT_COIN_START_INTERVAL_TICKS = 6;
    public static final int DEPOSIT_COIN_FLIGHT_TICKS = 18;
    /**
     * 1000 ticks, which is 50 seconds at the standard 20 ticks per second.
     */
    public static final int EYE_GLOW_TICKS = 20 * 50;

    public static final int DISPLEASED_SHAKE_TICKS = 24;

    /**
     * depositCoins always reports globalHeartDelta as 0; localMilestonesCrossed is 1 only for the
     * deposit that reaches the cap.
     */
    public record DepositResult(int acceptedCoins, int globalHeartDelta, int localMilestonesCrossed) {}

    private int depositedCoins;
    private long glowUntilGameTime;
    /**
     * Long.MIN_VALUE marks "not set" for this and the other game-time fields below, and
     * loadAdditional restores that marker when a key is missing.
     */
    private long depositAnimationStartGameTime = Long.MIN_VALUE;
    private int recentDepositAmount;
    /**
     * The coin count before the latest deposit; with recentDepositAmount it tells which coin
     * indices the client should animate.
     */
    private int recentDepositBase;
    private long pendingLitGameTime = Long.MIN_VALUE;
    private long litSinceGameTime = Long.MIN_VALUE;
    private long displeasedUntilGameTime = Long.MIN_VALUE;
    /**
     * A random id for a fresh statue; loadAdditional replaces it with the saved one, so the
     * world-data contribution stays keyed to the same statue across reloads.
     */
    private UUID statueId = UUID.randomUUID();
    /**
     * -1 means no ignition heart animation is running; otherwise it counts ticks since ignition.
     */
    private int ignitionHeartAge = -1;
    /**
     * Slot i holds the player that heart i flies to; a null slot makes that heart drift straight
     * upward instead.
     */
    private final UUID[] ignitionHeartTargets = new UUID[10];

    public ShovelKnightStatueBlockEntity(BlockPos pos, BlockState state) {
        super(BelvotorBlockEntities.SHOVEL_KNIGHT_STATUE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();

        if (level instanceof ServerLevel serverLevel) {
            // Catches a full but unlit statue that was saved while waiting for its pending
            // ignition, or that never had one scheduled, and lights it as soon as it loads.
            if (getDepositedCoins() >= MAX_DEPOSITED_COINS
                    && !getBlockState().getValue(ShovelKnightStatueBlock.LIT)
                    && (pendingLitGameTime == Long.MIN_VALUE
                    || pendingLitGameTime <= serverLevel.getGameTime())) {
                ignitePermanently(serverLevel);
            }

            // Re-registers the contribution on every load of a lit statue, and fills in litSince
            // if it was never recorded.
            if (getBlockState().getValue(ShovelKnightStatueBlock.LIT) && getHeartContribution() > 0) {
                if (litSinceGameTime == Long.MIN_VALUE) {
                    litSinceGameTime = serverLevel.getGameTime();
                }

                BelvotorWorldData.get(serverLevel.getServer()).updateStatueContribution(
                        serverLevel.getServer(),
                        statueId,
                        1,
                        serverLevel,
                        worldPosition
                );
            }
        }
    }

    public DepositResult depositCoins(ServerLevel level, int requestedAmount) {
        if (requestedAmount <= 0) {
            return new DepositResult(0, 0, 0);
        }

        // Example: with 15 coins stored and 10 requested, room is 5 and accepted is 5, so the
        // count becomes 20 and the caller can see that 5 coins were not taken.
        int room = Math.max(0, MAX_DEPOSITED_COINS - depositedCoins);
        int accepted = Math.min(requestedAmount, room);

        if (accepted <= 0) {
            return new DepositResult(0, 0, 0);
        }

        int before = depositedCoins;
        depositedCoins = Math.min(MAX_DEPOSITED_COINS, before + accepted);
        recentDepositBase = before;
        recentDepositAmount = accepted;

        depositAnimationStartGameTime = level.getGameTime();

        if (before < MAX_DEPOSITED_COINS && depositedCoins >= MAX_DEPOSITED_COINS
                && !getBlockState().getValue(ShovelKnightStatueBlock.LIT)) {
            // Light up once the coin that fills the statue has finished its flight animation.
            int twentiethIndexInBatch = MAX_DEPOSITED_COINS - before - 1;
            // Example: with before = 15 the filling coin is index 4 in the batch, so it lights at
            // start + 4 * 6 + 18 = start + 42 ticks.
            pendingLitGameTime = depositAnimationStartGameTime
                    + twentiethIndexInBatch * DEPOSIT_COIN_START_INTERVAL_TICKS
                    + DEPOSIT_COIN_FLIGHT_TICKS;
        }

        // Sends the new count and animation start to clients, which animate the coins from
        // recentDepositBase onward.
        sync();

        return new DepositResult(
                accepted,
                0,
                before < MAX_DEPOSITED_COINS && depositedCoins >= MAX_DEPOSITED_COINS ? 1 : 0
        );
    }

    public void serverTick(ServerLevel level) {
        if (level == null) {
            return;
        }

        if (!getBlockState().getValue(ShovelKnightStatueBlock.LIT)) {
            // If the count has dropped below the cap, for example after debugResetDonations, any
            // scheduled ignition is cancelled.
            if (getDepositedCoins() < MAX_DEPOSITED_COINS) {
                pendingLitGameTime = Long.MIN_VALUE;
            } else if (pendingLitGameTime != Long.MIN_VALUE && level.getGameTime() >= pendingLitGameTime) {
                pendingLitGameTime = Long.MIN_VALUE;
                ignitePermanently(level);
            }
        }

        // The LIT state is read again because ignitePermanently may have just set it during this
        // same tick.
        if (getBlockState().getValue(ShovelKnightStatueBlock.LIT)) {
            if (litSinceGameTime == Long.MIN_VALUE) {
                litSinceGameTime = level.getGameTime();
            }

            tickIgnitionHearts(level);

            // Clamped at zero, so a litSince later than the current time counts as just lit.
            long litAge = Math.max(0L, level.getGameTime() - litSinceGameTime);

            // 1200 ticks, one minute at 20 ticks per second.
            if (litAge <= 60L * 20L) {
                tickFriendlyStatueVisitors(level);
            }

            // For 72000 ticks, one heart every 24 ticks; the position-based offset (floorMod,
            // since asLong can be negative) puts different statues on different ticks.
            if (litAge <= 60L * 60L * 20L
                    && level.getGameTime() % 24L == Math.floorMod(worldPosition.asLong(), 24L)) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
                double radius = 0.45D + level.getRandom().nextDouble() * 0.62D;
                level.sendParticles(
                        ParticleTypes.HEART,
                        worldPosition.getX() + 0.5D + Math.cos(angle) * radius,
                        worldPosition.getY() + 1.70D + level.getRandom().nextDouble() * 1.25D,
                        worldPosition.getZ() + 0.5D + Math.sin(angle) * radius,
                        1,
                        0.02D,
                        0.03D,
                        0.02D,
                        0.0D
                );
            }
        }
    }

    private void ignitePermanently(ServerLevel level) {
        // The LIT check makes repeated calls do nothing after the first.
        if (level == null || getBlockState().getValue(ShovelKnightStatueBlock.LIT)) {
            return;
        }

        pendingLitGameTime = Long.MIN_VALUE;
        // UPDATE_ALL triggers a block update and sends the change to clients.
        level.setBlock(worldPosition, getBlockState().setValue(ShovelKnightStatueBlock.LIT, true), Block.UPDATE_ALL);
        // Taking the maximum keeps an existing glow that would last longer.
        glowUntilGameTime = Math.max(glowUntilGameTime, level.getGameTime() + EYE_GLOW_TICKS);
        litSinceGameTime = level.getGameTime();

        BelvotorWorldData.get(level.getServer()).updateStatueContribution(
                level.getServer(),
                statueId,
                1,
                level,
                worldPosition
        );

        // Targets are chosen once, at the moment of ignition; players who arrive later do not
        // receive a heart.
        startIgnitionHearts(level);
        spawnHeartFirework(level);

        level.playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.05F, 0.78F);
        level.playSound(null, worldPosition, SoundEvents.TOTEM_USE, SoundSource.BLOCKS, 0.70F, 1.08F);

        setChanged();
        sync();
    }

    private void startIgnitionHearts(ServerLevel level) {
        ignitionHeartAge = 0;
        java.util.Arrays.fill(ignitionHeartTargets, null);

        Vec3 centre = Vec3.atCenterOf(worldPosition);

        List<ServerPlayer> nearby = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Only living non-spectators within 128 blocks of the block centre (compared squared)
            // are candidates.
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(centre) <= 128.0D * 128.0D) {
                nearby.add(player);
            }
        }

        // Sorted nearest first, so when there are more than ten candidates the closest ten are the
        // ones that get hearts.
        nearby.sort(Comparator.comparingDouble(player -> player.distanceToSqr(centre)));

        for (int i = 0; i < Math.min(ignitionHeartTargets.length, nearby.size()); i++) {
            ignitionHeartTargets[i] = nearby.get(i).getUUID();
        }
    }

    private void tickIgnitionHearts(ServerLevel level) {
        if (ignitionHeartAge < 0) {
            return;
        }

        ignitionHeartAge++;

        // Heart i starts 2 * i ticks late and lives for 54 ticks, so the last heart (i = 9)
        // finishes at 18 + 54 = 72, which is when the state is cleared.
        int totalDuration = 64 + 8;
        if (ignitionHeartAge > totalDuration) {
            ignitionHeartAge = -1;
            java.util.Arrays.fill(ignitionHeartTargets, null);
            return;
        }

        for (int i = 0; i < ignitionHeartTargets.length; i++) {
            int localAge = ignitionHeartAge - i * 2;
            // Only even local ages emit, giving each heart 28 particles across its 0 to 54 tick
            // life.
            if (localAge < 0 || localAge > 54 || (localAge & 1) != 0) {
                continue;
            }

            // t runs from 0 to 1 over a heart's life and drives every phase below.
            float t = localAge / 54.0F;
            // Ten hearts evenly spaced around a circle, rotated by 0.35 radians.
            double angle = i * (Math.PI * 2.0D / 10.0D) + 0.35D;

            Vec3 start = new Vec3(
                    worldPosition.getX() + 0.5D + Math.cos(angle) * 0.38D,
                    worldPosition.getY() + 1.65D,
                    worldPosition.getZ() + 0.5D + Math.sin(angle) * 0.38D
            );

            // The lift to 2.25 blocks up and 0.55 blocks outward completes in the first 34% of t
            // and then holds.
            float liftT = Math.min(1.0F, t / 0.34F);
            Vec3 lifted = start.add(
                    Math.cos(angle) * 0.55D * liftT,
                    2.25D * liftT,
                    Math.sin(angle) * 0.55D * liftT
            );

            UUID targetId = ignitionHeartTargets[i];
            Vec3 position;

            // After 30% of its life a heart starts moving toward its player; if the player has
            // died, changed level or moved beyond 128 blocks, it falls back to the rising path.
            if (targetId != null && t > 0.30F) {
                ServerPlayer target = level.getServer().getPlayerList().getPlayer(targetId);
                if (target != null && target.isAlive()
                        && target.level() == level
                        && target.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 128.0D * 128.0D) {
                    float seek = Mth.clamp((t - 0.30F) / 0.70F, 0.0F, 1.0F);
                    // Smoothstep easing: seek goes 0 to 1 as t goes 0.30 to 1, for example t =
                    // 0.65 gives 0.5, and after easing it is still 0.5, but it starts and ends
                    // more slowly.
                    seek = seek * seek * (3.0F - 2.0F * seek);

                    // Aims at 72% of the player's bounding-box height, roughly chest level.
                    Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.72D, 0.0D);
                    position = lifted.lerp(targetPos, seek);
                } else {
                    // Rises 6 blocks per unit of t after 0.30, so it ends 4.2 blocks above the
                    // lifted point at t = 1.
                    position = lifted.add(0.0D, Math.max(0.0D, t - 0.30D) * 6.0D, 0.0D);
                }
            } else {
                position = lifted.add(0.0D, Math.max(0.0D, t - 0.30D) * 6.0D, 0.0D);
            }

            level.sendParticles(
                    ParticleTypes.HEART,
                    position.x,
                    position.y,
                    position.z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private void spawnHeartFirework(ServerLevel level) {
        double cx = worldPosition.getX() + 0.5D;
        double cy = worldPosition.getY() + 4.15D;
        double cz = worldPosition.getZ() + 0.5D;

        // Trace a parametric heart curve in the X/Y plane above the statue.
        int points = 44;
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2.0D * i / points;
            // This parametric curve spans x from -16 to 16; scaled by 0.105 below, the heart is
            // about 3.4 blocks wide and centred 4.15 blocks above the block.
            double sx = 16.0D * Math.pow(Math.sin(a), 3.0D);
            double sy = 13.0D * Math.cos(a)
                    - 5.0D * Math.cos(2.0D * a)
                    - 2.0D * Math.cos(3.0D * a)
                    - Math.cos(4.0D * a);

            double x = cx + sx * 0.105D;
            double y = cy + sy * 0.105D;

            // All points share cz, so the heart is flat and faces along the Z axis.
            level.sendParticles(ParticleTypes.FIREWORK, x, y, cz, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }

        level.playSound(null, worldPosition, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.BLOCKS, 0.90F, 1.10F);
        level.playSound(null, worldPosition, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.78F, 1.32F);
    }

    private void tickFriendlyStatueVisitors(ServerLevel level) {
        long now = level.getGameTime();

        // Runs once every 20 ticks, on a tick offset by the statue's position in the same way as
        // the ambient hearts.
        if (now % 20L != Math.floorMod(worldPosition.asLong(), 20L)) {
            return;
        }

        Vec3 centre = Vec3.atCenterOf(worldPosition);
        // The search box reaches 32 blocks horizontally and 10 blocks vertically around the block,
        // and keeps only living mobs that are not Enemy.
        List<PathfinderMob> visitors = level.getEntitiesOfClass(
                PathfinderMob.class,
                new AABB(worldPosition).inflate(32.0D, 10.0D, 32.0D),
                mob -> mob.isAlive() && !(mob instanceof Enemy)
        );

        int handled = 0;
        for (PathfinderMob mob : visitors) {
            // handled is incremented before the check, so at most 32 mobs are processed per pulse.
            if (handled++ >= 32) {
                break;
            }

            double distance = mob.distanceToSqr(centre);
            // Only mobs farther than 3.2 blocks (compared squared) are sent toward the centre at
            // speed 0.78; closer mobs keep their current path.
            if (distance > 3.2D * 3.2D) {
                mob.getNavigation().moveTo(
                        worldPosition.getX() + 0.5D,
                        worldPosition.getY() + 0.5D,
                        worldPosition.getZ() + 0.5D,
                        0.78D
                );
            }

            // Each processed mob has a 52% chance of showing a heart on each pulse.
            if (level.getRandom().nextFloat() < 0.52F) {
                level.sendParticles(
                        ParticleTypes.HEART,
                        mob.getX(),
                        mob.getY() + mob.getBbHeight() * 0.78D,
                        mob.getZ(),
                        1,
                        0.12D,
                        0.10D,
                        0.12D,
                        0.0D
                );
            }
        }
    }

    public int removeHeartContribution(ServerLevel level) {
        return 0;
    }

    /**
     * Returns the statue to empty and unlit; with coins below the cap, serverTick then clears any
     * pending ignition.
     */
    public void debugResetDonations() {
        depositedCoins = 0;
        glowUntilGameTime = 0L;
        ignitionHeartAge = -1;
        java.util.Arrays.fill(ignitionHeartTargets, null);

        if (level instanceof ServerLevel serverLevel && getBlockState().getValue(ShovelKnightStatueBlock.LIT)) {
            // UPDATE_ALL is used so the unlit block state also reaches clients.
            serverLevel.setBlock(worldPosition, getBlockState().setValue(ShovelKnightStatueBlock.LIT, false), Block.UPDATE_ALL);
        }

        depositAnimationStartGameTime = Long.MIN_VALUE;
        recentDepositAmount = 0;
        recentDepositBase = 0;
        pendingLitGameTime = Long.MIN_VALUE;
        litSinceGameTime = Long.MIN_VALUE;

        sync();
    }

    public int getDepositedCoins() {
        // Clamped to 0 to 20, so callers never see a value outside the cap.
        return Math.max(0, Math.min(MAX_DEPOSITED_COINS, depositedCoins));
    }

    public int getHeartContribution() {
        return getDepositedCoins() / COINS_PER_HEART;
    }

    public int getCoinRoom() {
        return Math.max(0, MAX_DEPOSITED_COINS - getDepositedCoins());
    }

    public UUID getStatueId() {
        return statueId;
    }

    public long getGlowUntilGameTime() {
        return glowUntilGameTime;
    }

    public long getDepositAnimationStartGameTime() {
        return depositAnimationStartGameTime;
    }

    public int getRecentDepositAmount() {
        return Math.max(0, recentDepositAmount);
    }

    public int getRecentDepositBase() {
        return Math.max(0, recentDepositBase);
    }

    public boolean areEyesGlowing(long gameTime) {
        // Strictly before the stored time, so the glow ends exactly at glowUntilGameTime.
        return gameTime < glowUntilGameTime;
    }

    public void triggerDispleasure(ServerLevel level) {
        if (level == null) {
            return;
        }

        // Taking the maximum means repeated triggers extend the 24-tick shake but never shorten
        // it.
        displeasedUntilGameTime = Math.max(displeasedUntilGameTime, level.getGameTime() + DISPLEASED_SHAKE_TICKS);
        sync();
    }

    public boolean isDispleased(long gameTime) {
        return gameTime < displeasedUntilGameTime;
    }

    private void sync() {
        // setChanged marks the chunk for saving; the block update below is what pushes the data to
        // clients.
        setChanged();

        if (level != null) {
            BlockState state = getBlockState();
            // UPDATE_CLIENTS sends the block to clients, which then receive getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The ignition-heart fields are not written, so an animation in progress is not restored
        // after a reload.
        tag.putInt("DepositedCoins", getDepositedCoins());
        tag.putLong("GlowUntil", glowUntilGameTime);
        tag.putLong("DepositAnimStart", depositAnimationStartGameTime);
        tag.putInt("RecentDepositAmount", recentDepositAmount);
        tag.putInt("RecentDepositBase", recentDepositBase);
        tag.putLong("PendingLitAt", pendingLitGameTime);
        tag.putLong("LitSince", litSinceGameTime);
        tag.putLong("DispleasedUntil", displeasedUntilGameTime);
        tag.putString("StatueId", statueId.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // Clamped on load, just as the getter clamps on read.
        depositedCoins = Math.max(0, Math.min(MAX_DEPOSITED_COINS, tag.getInt("DepositedCoins")));
        glowUntilGameTime = tag.getLong("GlowUntil");
        depositAnimationStartGameTime = tag.contains("DepositAnimStart")
                ? tag.getLong("DepositAnimStart")
                : Long.MIN_VALUE;
        recentDepositAmount = Math.max(0, tag.getInt("RecentDepositAmount"));
        recentDepositBase = Math.max(0, tag.getInt("RecentDepositBase"));
        pendingLitGameTime = tag.contains("PendingLitAt")
                ? tag.getLong("PendingLitAt")
                : Long.MIN_VALUE;
        litSinceGameTime = tag.contains("LitSince")
                ? tag.getLong("LitSince")
                : Long.MIN_VALUE;
        displeasedUntilGameTime = tag.contains("DispleasedUntil")
                ? tag.getLong("DispleasedUntil")
                : Long.MIN_VALUE;

        if (tag.contains("StatueId")) {
            try {
                // A malformed id is replaced with a fresh random one; if the key is absent, the id
                // generated in the constructor is kept.
                statueId = UUID.fromString(tag.getString("StatueId"));
            } catch (IllegalArgumentException ignored) {
                statueId = UUID.randomUUID();
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the full saved field set, including the deposit, glow and
        // displeasure times that its getters read.
        return saveWithoutMetadata(registries);
    }
}
