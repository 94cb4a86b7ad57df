package com.belvotor.belvotor;
import com.belvotor.belvotor.network.BounceFeedbackPayload;
import com.belvotor.belvotor.network.BounceGooPayload;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.state.BelvotorState;
import com.belvotor.belvotor.state.BelvotorStateManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class BelvotorEvents {
    private static final Map<UUID, Vec3> LAST_WALL_BOUNCE_MOTION = new HashMap<>();
    private static final Map<UUID, BounceCollisionGrace> WALL_BOUNCE_GRACE = new HashMap<>();

    /**
     * A unit step along one horizontal axis, pointing from the player into the wall.
     */
    private record BounceDirection(int stepX, int stepZ) {}

    /**
     * The incoming motion captured at collision, the wall axis, and the last game tick on which
     * the bounce may still fire.
     */
    private record BounceCollisionGrace(Vec3 incoming, int stepX, int stepZ, long expiresTick) {}

    private record BounceWallHit(BlockPos gooPos, int stepX, int stepZ) {}

    private static final class WindCurlLift {
        final int entityId;
        final double totalLift;
        final int durationTicks;
        int age;

        WindCurlLift(int entityId, double totalLift, int durationTicks) {
            this.entityId = entityId;
            this.totalLift = totalLift;
            this.durationTicks = durationTicks;
        }
    }

    private static final class ActiveWindGust {
        final UUID ownerId;
        final Vec3 origin;
        final Vec3 look;
        final Vec3 right;
        final Vec3 up;
        final int knockbackLevel;
        final double maxRange;
        final double baseStrength;
        final double verticalStrength;
        final boolean elegant;
        final boolean corrupted;
        final long startedTick;
        final Set<Integer> hitEntityIds = new HashSet<>();
        final Set<Integer> rumbledEntityIds = new HashSet<>();
        final Set<BlockPos> disturbedVegetation = new HashSet<>();
        final Set<BlockPos> pushedLooseBlockPositions = new HashSet<>();
        final Map<Integer, WindCurlLift> curlLifts = new HashMap<>();
        double frontDistance;
        int pushedEntities;
        int pushedLooseBlocks;
        int coinsSpawned;
        boolean advancementAwarded;

        ActiveWindGust(UUID ownerId, Vec3 origin, Vec3 look, Vec3 right, Vec3 up,
                       int knockbackLevel, double maxRange, double baseStrength, double verticalStrength,
                       boolean elegant, boolean corrupted, long startedTick) {
            this.ownerId = ownerId;
            this.origin = origin;
            this.look = look;
            this.right = right;
            this.up = up;
            this.knockbackLevel = knockbackLevel;
            this.maxRange = maxRange;
            this.baseStrength = baseStrength;
            this.verticalStrength = verticalStrength;
            this.elegant = elegant;
            this.corrupted = corrupted;
            this.startedTick = startedTick;
        }
    }

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        if (state == null || state.phase != BelvotorState.Phase.PRIMED) return;
        if (state.waterPlunging) return;
        // The impact check runs only while actually descending, not when riding or fall-flying.
        if (player.isPassenger() || player.isFallFlying() || player.getDeltaMovement().y >= -0.01) {
            return;
        }

        PreImpactHit solidHit = findPreImpactSurface(player);
        PreImpactHit lavaHit = hasFunctionalLavaProof(player.getMainHandItem())
                && BelvotorStateManager.canUseLavaBounce(player.getUUID())
                ? findPreImpactLavaSurface(player) : null;
        // Lava wins ties with a solid surface.
        boolean lavaImpact = lavaHit != null && (solidHit == null || lavaHit.distance() <= solidHit.distance());
        PreImpactHit hit = lavaImpact ? lavaHit : solidHit;
        if (hit == null) return;

        // The snap to surface + 0.15 skips the remaining drop, so that gap is added to the fall. A
        // hit 0.9 below adds 0.75.
        double fallDistance = effectiveFallDistance(player, state, 0.0)
                + Math.max(0.0, hit.distance() - 0.15);
        // Above 16 blocks without sneaking, this shovel cancels the impact, clears the brace and
        // chain, and stops.
        if (!player.isShiftKeyDown()
                && isCursedRitualShovel(player.getMainHandItem())
                && fallDistance > 16.0) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled(), new CustomPacketPayload[0]);
            clearBraceAndChain(player);
            return;
        }
        boolean rocketStompAvailable = !player.isShiftKeyDown()
                && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                && hasFunctionalRocket(player.getMainHandItem());
        if (!BelvotorRules.isEnoughForAnyBounce(
                fallDistance,
                rocketStompAvailable,
                hasPaddingBounceWindow(player)
        )) {
            return;
        }

        BlockState support = lavaImpact
                ? Blocks.LAVA.defaultBlockState()
                : player.level().getBlockState(hit.pos());
        // The no-bounce tag applies only to solid hits, since lava uses a synthetic lava state.
        if (!lavaImpact && support.is(BelvotorTags.NO_BOUNCE_SURFACES)) return;

        // Snap onto the surface and resolve the impact this tick.
        double targetY = hit.surfaceY() + 0.15;
        player.setPos(player.getX(), targetY, player.getZ());
        resolveImpact(player, state, fallDistance, null, false, lavaImpact, hit.pos());
    }

    private static PreImpactHit findPreImpactSurface(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        // The ray covers this tick's fall plus a 0.25 margin, with a minimum of 0.2. For vy -0.8
        // it is 1.05 long.
        double scan = Math.max(0.2, -velocity.y + 0.15 + 0.1);
        // A 3x3 grid of rays sits just inside the player's 0.6-wide footprint, so ledges under a
        // corner are still found.
        double[] offsets = {-0.27, 0.00, 0.27};
        PreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                // Starting 0.001 above the feet lets a surface exactly flush with the feet
                // register.
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001, player.getZ() + oz);
                Vec3 end = start.add(0.0, -scan, 0.0);
                BlockHitResult hit = player.level().clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                double distance = Math.max(0.0, start.y - hit.getLocation().y);
                // velocity.y is negative, so this is the gap left after this tick's fall. With
                // distance 0.5 and vy -0.4 the result is 0.1 and the hit is kept. With vy -0.3 it
                // is 0.2 and the hit is skipped.
                double projectedDistance = distance + velocity.y;
                if (projectedDistance > 0.15) {
                    // The surface is not reached within this tick's motion.
                    continue;
                }
                // The shortest distance, meaning the highest surface under any of the nine rays,
                // wins.
                if (best == null || distance < best.distance()) {
                    best = new PreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    private static PreImpactHit findPreImpactLavaSurface(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        double scan = Math.max(0.2, -velocity.y + 0.15 + 0.1);
        double[] offsets = {-0.27, 0.00, 0.27};
        PreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001, player.getZ() + oz);
                Vec3 end = start.add(0.0, -scan, 0.0);
                // Fluid.ANY lets the ray stop at fluid surfaces; only lava hits are kept.
                BlockHitResult hit = player.level().clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                if (!player.level().getFluidState(hit.getBlockPos()).is(FluidTags.LAVA)) continue;
                double distance = Math.max(0.0, start.y - hit.getLocation().y);
                double projectedDistance = distance + velocity.y;
                if (projectedDistance > 0.15) continue;
                if (best == null || distance < best.distance()) {
                    best = new PreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    private record PreImpactHit(BlockPos pos, double surfaceY, double distance) {}

    // Horizontal wall bounce: a collision while moving fast enough opens a short grace
    // window; while it lasts, a sufficiently solid wall reflects the remembered incoming motion.
    private static void tryWallBounce(ServerPlayer player) {
        UUID id = player.getUUID();
        Vec3 current = player.getDeltaMovement();
        // This is last tick's final motion, so the speed into the wall survives even though this
        // tick's collision has cut it. The first call for a player falls back to the current
        // motion.
        Vec3 previousIncoming = LAST_WALL_BOUNCE_MOTION.getOrDefault(id, current);
        ServerLevel level = (ServerLevel) player.level();
        try {
            // Landing always drops a pending grace. The wall bounce count resets only once no
            // chain jump or active state remains.
            if (player.onGround()) {
                WALL_BOUNCE_GRACE.remove(id);
                if (BelvotorStateManager.getChainJumpCount(id) == 0
                        && BelvotorStateManager.get(id) == null) {
                    BelvotorStateManager.resetWallBounce(id);
                }
                return;
            }
            var shovel = player.getMainHandItem();
            // An awakened shovel allows two wall bounces before the count is reset.
            int wallBounceMax = BelvotorOminousData.isAwakened(shovel) ? 2 : 1;
            // Any failed precondition also discards a pending grace so it cannot fire on a later
            // tick.
            if (!shovel.is(ItemTags.SHOVELS)
                    || !hasFunctionalBounce(shovel)
                    || !BelvotorStateManager.canUseWallBounce(id, wallBounceMax)
                    || player.isPassenger()
                    || player.isFallFlying()) {
                WALL_BOUNCE_GRACE.remove(id);
                return;
            }
            long now = level.getGameTime();
            var grace = WALL_BOUNCE_GRACE.get(id);
            // A grace made at tick t expires at t+5 and is dropped at t+6, so it can fire on six
            // ticks, t through t+5.
            if (grace != null && now > grace.expiresTick()) {
                WALL_BOUNCE_GRACE.remove(id);
                grace = null;
            }
            if (player.horizontalCollision) {
                double freshSpeed = Math.hypot(previousIncoming.x, previousIncoming.z);
                if (freshSpeed >= 0.40) {
                    BounceDirection direction = detectBounceCollisionDirection(
                            level, player, previousIncoming, current);
                    if (direction != null) {
                        grace = new BounceCollisionGrace(previousIncoming,
                                direction.stepX(), direction.stepZ(), now + 5L);
                        WALL_BOUNCE_GRACE.put(id, grace);
                    }
                }
            }
            if (grace == null) return;
            Vec3 incoming = grace.incoming();
            double horizontalSpeed = Math.hypot(incoming.x, incoming.z);
            // The remembered incoming motion must itself meet the 0.40 speed threshold, because a
            // grace can outlive the collision tick.
            if (horizontalSpeed < 0.40) return;
            BounceDirection primary = new BounceDirection(grace.stepX(), grace.stepZ());
            BounceWallHit wall = findForgivingBounceWall(level, player, primary.stepX(), primary.stepZ());
            if (wall == null) {
                BounceDirection alternate = alternateBounceDirection(incoming, primary);
                if (alternate != null) {
                    wall = findForgivingBounceWall(level, player, alternate.stepX(), alternate.stepZ());
                }
            }
            if (wall == null) return;

            // Mirror the horizontal component across the wall's axis; vertical motion is kept.
            Vec3 reflected = wall.stepX() != 0
                    ? new Vec3(-incoming.x, current.y, incoming.z)
                    : new Vec3(incoming.x, current.y, -incoming.z);
            player.setDeltaMovement(reflected);
            // These flags make the replaced motion take effect and be sent to the client this
            // tick.
            player.hurtMarked = true;
            player.hasImpulse = true;
            player.setOnGround(false);
            BelvotorStateManager.markWallBounceUsed(id);
            BelvotorMomentumTracker.restartAfterBounce(player, reflected);
            WALL_BOUNCE_GRACE.remove(id);
            boolean persistanceBounce = BelvotorOminousData.isAwakened(shovel);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SLIME_BLOCK_HIT, SoundSource.PLAYERS, 0.95F,
                    persistanceBounce ? 0.88F : 1.08F);
            if (persistanceBounce) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                        0.34F, 0.68F);
            }
            level.sendParticles(ParticleTypes.ITEM_SLIME,
                    player.getX(), player.getY() + 0.9, player.getZ(),
                    10, 0.28, 0.42, 0.28, 0.08);

            BlockPos wallPos = wall.gooPos();
            // 0.515 from the block centre back toward the player puts the goo 0.015 outside the
            // wall face.
            double gooX = wallPos.getX() + 0.5 - wall.stepX() * 0.515;
            double gooY = wallPos.getY() + 0.5;
            double gooZ = wallPos.getZ() + 0.5 - wall.stepZ() * 0.515;
            // Spread is thin across the wall normal and wide along the face.
            double spreadX = wall.stepX() == 0 ? 1.18 : 0.025;
            double spreadZ = wall.stepZ() == 0 ? 1.18 : 0.025;
            level.sendParticles(ParticleTypes.ITEM_SLIME,
                    gooX, gooY, gooZ,
                    28, spreadX, 1.12, spreadZ, 0.024);
            DustParticleOptions gooDust = new DustParticleOptions(new Vector3f(0.44F, 0.82F, 0.36F), 0.85F);
            level.sendParticles(gooDust,
                    gooX, gooY, gooZ,
                    16, spreadX * 0.88, 0.98, spreadZ * 0.88, 0.004);
            BounceGooPayload gooPayload = new BounceGooPayload(
                    wallPos.getX(), wallPos.getY(), wallPos.getZ(),
                    wall.stepX(), wall.stepZ(), 600);
            for (ServerPlayer viewer : level.players()) {
                // Only players within 64 blocks of the wall block's centre receive the goo
                // payload, compared squared.
                if (viewer.distanceToSqr(Vec3.atCenterOf(wallPos)) <= 64.0 * 64.0) {
                    PacketDistributor.sendToPlayer(viewer, gooPayload, new CustomPacketPayload[0]);
                }
            }
            PacketDistributor.sendToPlayer(player, new BounceFeedbackPayload(
                    reflected.x, reflected.y, reflected.z), new CustomPacketPayload[0]);
        } finally {
            // Recording the post-tick motion in finally, on every exit path, makes next tick's
            // previousIncoming the velocity from before that tick's collision, after which the
            // blocked component has already been zeroed.
            LAST_WALL_BOUNCE_MOTION.put(id, player.getDeltaMovement());
        }
    }

    private static BounceDirection detectBounceCollisionDirection(
            ServerLevel level, ServerPlayer player, Vec3 incoming, Vec3 current) {
        Vec3 flat = new Vec3(incoming.x, 0.0, incoming.z);
        if (flat.lengthSqr() < 1.0E-6) return null;
        Vec3 direction = flat.normalize();
        Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x);
        double bestDistanceSqr = Double.MAX_VALUE;
        BounceDirection best = null;
        // Nine rays run 2.65 along the motion direction, at three body heights and three offsets
        // perpendicular to it. The closest valid side hit wins.
        double[] heights = {0.28, 0.9, 1.48};
        double[] lateralOffsets = {-0.22, 0.0, 0.22};
        for (double height : heights) {
            for (double lateralOffset : lateralOffsets) {
                Vec3 start = new Vec3(
                        player.getX() + lateral.x * lateralOffset,
                        player.getBoundingBox().minY + height,
                        player.getZ() + lateral.z * lateralOffset);
                Vec3 end = start.add(direction.scale(2.65));
                BlockHitResult hit = level.clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                Direction face = hit.getDirection();
                // Floor and ceiling faces are ignored, and only walls set a bounce axis.
                if (face.getAxis() != Direction.Axis.X && face.getAxis() != Direction.Axis.Z) continue;
                int stepX = -face.getStepX();
                int stepZ = -face.getStepZ();
                // Step points from the player into the wall (the negated face normal). Only hits
                // the player is moving toward, with a positive dot product, count.
                if (incoming.x * stepX + incoming.z * stepZ <= 0.0) continue;
                double distanceSqr = hit.getLocation().distanceToSqr(start);
                if (distanceSqr < bestDistanceSqr) {
                    bestDistanceSqr = distanceSqr;
                    best = new BounceDirection(stepX, stepZ);
                }
            }
        }
        if (best != null) return best;
        // If no ray finds a side face, the axis that lost more than 0.08 speed this tick is taken
        // as the wall axis. Otherwise the dominant axis of the incoming motion is used, so null is
        // returned only for near-zero horizontal motion.
        double xLoss = Math.abs(incoming.x) - Math.abs(current.x);
        double zLoss = Math.abs(incoming.z) - Math.abs(current.z);
        if (xLoss > 0.08 || zLoss > 0.08) {
            if (xLoss >= zLoss && Math.abs(incoming.x) > 0.05) {
                return new BounceDirection(incoming.x >= 0.0 ? 1 : -1, 0);
            }
            if (Math.abs(incoming.z) > 0.05) {
                return new BounceDirection(0, incoming.z >= 0.0 ? 1 : -1);
            }
        }
        return Math.abs(incoming.x) >= Math.abs(incoming.z)
                ? new BounceDirection(incoming.x >= 0.0 ? 1 : -1, 0)
                : new BounceDirection(0, incoming.z >= 0.0 ? 1 : -1);
    }

    private static BounceDirection alternateBounceDirection(Vec3 incoming, BounceDirection primary) {
        double total = Math.hypot(incoming.x, incoming.z);
        if (total < 1.0E-6) return null;
        // The other axis is tried when the off-axis speed is at least 28% of the horizontal speed.
        // For incoming (0.5, _, 0.2) the total is about 0.539, so the limit is about 0.151 and 0.2
        // passes, giving (0, 1).
        if (primary.stepX() != 0 && Math.abs(incoming.z) >= total * 0.28) {
            return new BounceDirection(0, incoming.z >= 0.0 ? 1 : -1);
        }
        if (primary.stepZ() != 0 && Math.abs(incoming.x) >= total * 0.28) {
            return new BounceDirection(incoming.x >= 0.0 ? 1 : -1, 0);
        }
        return null;
    }

    private static BounceWallHit findForgivingBounceWall(
            ServerLevel level, ServerPlayer player, int stepX, int stepZ) {
        // Exactly one of stepX and stepZ must be non-zero. Both zero or both set gives no wall.
        if ((stepX == 0) == (stepZ == 0)) return null;
        BlockPos feet = BlockPos.containing(player.getX(), player.getBoundingBox().minY + 0.15, player.getZ());
        for (int depth = 1; depth <= 2; depth++) {
            for (int centerShift = -1; centerShift <= 1; centerShift++) {
                // The anchor's y is feet + 1 + centerShift, so the patch is centred at feet level,
                // then one and two blocks higher.
                BlockPos anchor = feet.offset(stepX * depth, 1 + centerShift, stepZ * depth);
                int fullBlocks = 0;
                BlockPos bestGooPos = null;
                int bestGooScore = Integer.MAX_VALUE;
                for (int vertical = -1; vertical <= 1; vertical++) {
                    for (int lateral = -1; lateral <= 1; lateral++) {
                        BlockPos pos = stepX != 0
                                ? anchor.offset(0, vertical, lateral)
                                : anchor.offset(lateral, vertical, 0);
                        BlockState state = level.getBlockState(pos);
                        boolean full = !state.is(BlockTags.LEAVES)
                                && state.isCollisionShapeFullBlock(level, pos);
                        if (full) {
                            fullBlocks++;
                            // Goo goes on the full block nearest the patch centre, with vertical
                            // distance weighted double. The centre scores 0, the left and right
                            // neighbours 1, above and below 2, and corners 3.
                            int score = Math.abs(vertical) * 2 + Math.abs(lateral);
                            if (score < bestGooScore) {
                                bestGooScore = score;
                                bestGooPos = pos.immutable();
                            }
                        }
                    }
                }
                // A wall counts only if at least 7 of the 9 blocks in the 3x3 patch are full
                // collision blocks that are not leaves. Depth 1 is tried before depth 2, and lower
                // anchors before higher ones.
                if (fullBlocks >= 7 && bestGooPos != null) {
                    return new BounceWallHit(bestGooPos, stepX, stepZ);
                }
            }
        }
        return null;
    }

}
