package com.belvotor.belvotor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BelvotorEvents {

    /**
     * Twelve points at a fixed 1.72 from the origin, alternating red and purple, with a witch
     * particle at i 0 and 6.
     */
    private static void spawnCorruptedWindGustMouthAccent(ServerLevel level, ActiveWindGust gust) {
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.92F, 0.06F, 0.10F), 1.05F);
        DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.46F, 0.04F, 0.72F), 1.10F);
        double distance = 1.72D;
        double radius = gustTubeRadius(distance) * 1.34D;
        // Phase counts ticks since the gust started, so the rotation is the same for every gust at
        // the same age.
        double phase = (level.getGameTime() - gust.startedTick) * 0.09D;

        for (int i = 0; i < 12; i++) {
            double angle = phase + i * (Math.PI / 6.0D);
            Vec3 point = gust.origin
                .add(gust.look.scale(distance))
                .add(gust.right.scale(Math.cos(angle) * radius))
                .add(gust.up.scale(Math.sin(angle) * radius));
            level.sendParticles((i & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.003D);
            if (i % 6 == 0) {
                level.sendParticles(ParticleTypes.WITCH, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.002D);
            }
        }
    }

    private static void spawnCorruptedTravelingGustTunnel(ServerLevel level, ActiveWindGust gust, double frontDistance, double progress) {
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.90F, 0.035F, 0.08F), 1.05F);
        DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.42F, 0.025F, 0.68F), 1.10F);
        BlockHitResult downwardFloorImpact = findDownwardGustFloorImpact(level, gust, frontDistance + 0.65D);
        // No floor hit gives infinity, so the floor comparisons below never cull a ring.
        double downwardFloorDistance = downwardFloorImpact == null ? Double.POSITIVE_INFINITY : downwardFloorImpact.getLocation().distanceTo(gust.origin);

        int ringCount = 3;
        // 18 points at progress 0, rising to 30 at full progress.
        int points = 18 + (int) Math.round(progress * 12.0D);
        double phase = (level.getGameTime() - gust.startedTick) * 0.095D;

        for (int ring = 0; ring < ringCount; ring++) {
            double distance = frontDistance - ring * 0.48D;
            // Rings nearer than 2.25 or more than 0.16 past the floor hit are not drawn.
            if (distance < 2.25D || distance > downwardFloorDistance + 0.16D) {
                continue;
            }
            double radius = gustTubeRadius(distance) * (1.08D + ring * 0.035D);
            for (int i = 0; i < points; i++) {
                double angle = phase + ring * 0.15D + i * (Math.PI * 2.0D / points);
                double wobble = Math.sin(level.getGameTime() * 0.19D + i * 0.67D + ring) * 0.11D;
                Vec3 point = gust.origin
                    .add(gust.look.scale(distance - Math.abs(wobble) * 0.10D))
                    .add(gust.right.scale(Math.cos(angle) * (radius + wobble)))
                    .add(gust.up.scale(Math.sin(angle) * (radius + wobble)));
                // + binds tighter than &, so this alternates on the parity of i + ring.
                level.sendParticles((i + ring & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.030D, 0.030D, 0.030D, 0.003D);
                if ((i + ring * 3) % 9 == 0) {
                    level.sendParticles(ParticleTypes.WITCH, point.x, point.y, point.z, 1, 0.040D, 0.040D, 0.040D, 0.003D);
                }
            }
        }

        if (frontDistance > 5.0D) {
            // The inner pair is centred no farther than the floor hit.
            Vec3 center = gust.origin.add(gust.look.scale(Math.min(frontDistance, downwardFloorDistance)));
            double innerRadius = gustTubeRadius(frontDistance) * 0.74D;
            for (int i = 0; i < 2; i++) {
                double angle = phase + i * Math.PI;
                Vec3 point = center
                    .add(gust.right.scale(Math.cos(angle) * innerRadius))
                    .add(gust.up.scale(Math.sin(angle) * innerRadius));
                level.sendParticles((i & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.018D, 0.018D, 0.018D, 0.001D);
            }
        }

        if (downwardFloorImpact != null && frontDistance > downwardFloorDistance + 0.05D) {
            Vec3 floor = downwardFloorImpact.getLocation().add(0.0D, 0.035D, 0.0D);
            // The floor ring widens 1.35 per block past the impact, kept between 0.8 and 9.
            double spread = Mth.clamp((frontDistance - downwardFloorDistance) * 1.35D, 0.8D, 9.0D);
            int floorPoints = 30;
            for (int i = 0; i < floorPoints; i++) {
                double angle = phase + i * (Math.PI * 2.0D / floorPoints);
                Vec3 point = floor.add(Math.cos(angle) * spread, 0.0D, Math.sin(angle) * spread);
                level.sendParticles((i & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.035D, 0.015D, 0.035D, 0.003D);
            }
        }
    }

    private static void spawnTravelingGustTunnel(ServerLevel level, ActiveWindGust gust, double frontDistance, double progress) {
        // A null gust draws nothing; corrupted gusts use their own tunnel.
        if (gust == null) {
            return;
        }
        if (gust.corrupted) {
            spawnCorruptedTravelingGustTunnel(level, gust, frontDistance, progress);
            return;
        }
        BlockHitResult downwardFloorImpact = findDownwardGustFloorImpact(level, gust, frontDistance + 0.65D);
        double downwardFloorDistance = downwardFloorImpact == null ? Double.POSITIVE_INFINITY : downwardFloorImpact.getLocation().distanceTo(gust.origin);

        // Two rings early, three mid-travel, two late. Late points per ring grow from 24 to 40;
        // progress 0.8 gives 24 + 8 = 32.
        int ringCount = progress < 0.18D ? 2 : progress < 0.72D ? 3 : 2;
        int pointsPerRing = progress < 0.18D ? 17 : progress < 0.60D ? 22 : 24 + (int) Math.round(((progress - 0.60D) / 0.40D) * 16.0D);
        double phaseBase = (level.getGameTime() - gust.startedTick) * 0.17D;

        for (int ringIndex = 0; ringIndex < ringCount; ringIndex++) {
            double distance = frontDistance - ringIndex * 0.78D;
            if (distance < 0.72D || distance > downwardFloorDistance + 0.18D) {
                continue;
            }
            double localProgress = Mth.clamp(distance / gust.maxRange, 0.0D, 1.0D);
            // Ranges from 2/3 at distance 1.45 or less up to 1 at 4.45. For example, distance 2.95
            // gives 2/3 + 0.5 * 1/3 = 5/6.
            double mouthVisibility = Mth.clamp(2.0D / 3.0D + Mth.clamp((distance - 1.45D) / 3.00D, 0.0D, 1.0D) * (1.0D / 3.0D), 2.0D / 3.0D, 1.0D);
            double radius = gustTubeRadius(distance);
            double phase = phaseBase + ringIndex * 0.24D;
            double spread = 0.008D + localProgress * 0.028D;
            // Stays at 1 until localProgress 0.45, then falls to 0.18 at full range. Below it,
            // whiteStride thins the gust puffs to every second or fourth point.
            double whitePresence = Mth.clamp(1.0D - Math.max(0.0D, localProgress - 0.45D) / 0.55D * 0.82D, 0.18D, 1.0D);
            float grey = (float) (0.72D - localProgress * 0.22D);
            DustParticleOptions dissipatingDust = new DustParticleOptions(new Vector3f(grey, grey + 0.025F, grey + 0.045F), (float) (0.72D - localProgress * 0.18D));

            for (int i = 0; i < pointsPerRing; i++) {
                // Close to the mouth, a fixed share of the ring's points is skipped to thin it out.
                if (mouthVisibility < 0.999D) {
                    // Deterministic thinning: points whose sample is at or above the kept share
                    // are dropped, and the same points drop every tick. With mouthVisibility 2/3
                    // the cutoff is 67, so i=2 on ring 0 (sample 74) is skipped.
                    int sample = Math.floorMod(i * 37 + ringIndex * 19, 100);
                    if (sample >= (int) Math.round(mouthVisibility * 100.0D)) {
                        continue;
                    }
                }
                double angle = phase + i * (Math.PI * 2.0D / pointsPerRing);
                Vec3 point = gust.origin
                    .add(gust.look.scale(distance))
                    .add(gust.right.scale(Math.cos(angle) * radius))
                    .add(gust.up.scale(Math.sin(angle) * radius));
                // Elegant gusts turn 11 of every 20 index residues into pastel dust instead of a
                // gust puff.
                boolean pastelPoint = gust.elegant && Math.floorMod(i * 7 + ringIndex * 3 + (int) Math.floor(distance * 2.0D), 20) < 11;
                int whiteStride = whitePresence > 0.72D ? 1 : whitePresence > 0.38D ? 2 : 4;
                if (pastelPoint) {
                    level.sendParticles(eleganceWindDust(i + ringIndex * 5, localProgress), point.x, point.y, point.z, 1, spread * 0.70D, spread * 0.70D, spread * 0.70D, 0.002D);
                } else if (((i + ringIndex) % whiteStride) == 0) {
                    level.sendParticles(ParticleTypes.SMALL_GUST, point.x, point.y, point.z, 1, spread, spread, spread, 0.006D);
                }
                // Grey dissipating dust appears only past 48% of range, on alternate points.
                if (!pastelPoint && localProgress > 0.48D && ((i + ringIndex) & 1) == 0) {
                    level.sendParticles(dissipatingDust, point.x, point.y, point.z, 1, spread * 0.55D, spread * 0.55D, spread * 0.55D, 0.002D);
                }
                // An inner ring, every third point, is drawn only in the middle of the range. Its
                // radius is never below 0.92.
                if (localProgress >= 0.20D && localProgress < 0.74D && (i % 3) == 0) {
                    double innerRadius = Math.max(0.92D, radius * 0.77D);
                    double innerAngle = angle + 0.11D;
                    Vec3 inner = gust.origin
                        .add(gust.look.scale(distance - 0.10D))
                        .add(gust.right.scale(Math.cos(innerAngle) * innerRadius))
                        .add(gust.up.scale(Math.sin(innerAngle) * innerRadius));
                    boolean pastelInner = gust.elegant && Math.floorMod(i * 3 + ringIndex * 7 + (int) Math.floor(distance), 20) < 11;
                    if (pastelInner) {
                        level.sendParticles(eleganceWindDust(i + 2, localProgress), inner.x, inner.y, inner.z, 1, spread * 0.62D, spread * 0.62D, spread * 0.62D, 0.002D);
                    } else {
                        level.sendParticles(ParticleTypes.SMALL_GUST, inner.x, inner.y, inner.z, 1, spread * 0.62D, spread * 0.62D, spread * 0.62D, 0.004D);
                    }
                }
            }
        }

        // The trailing roll is drawn only when no floor was hit, since the floor spread replaces
        // it.
        if (progress > 0.72D && downwardFloorImpact == null) {
            // Late in the gust's travel, draw a grey roll of dust bands trailing
            // behind the wavefront.
            double curl = Mth.clamp((progress - 0.72D) / 0.28D, 0.0D, 1.0D);
            int curlPoints = 28 + (int) Math.round(curl * 20.0D);
            double[] radiusMultipliers = new double[]{1.055D, 1.115D, 1.035D};
            double[] backOffsets = new double[]{0.25D, 0.90D, 1.75D};
            double phase = phaseBase + 0.38D;
            for (int band = 0; band < radiusMultipliers.length; band++) {
                // Back offsets scale with curl, so the bands start on the front and fan backward
                // as curl grows.
                double back = backOffsets[band] * curl;
                double distance = Math.max(0.75D, frontDistance - back);
                double localProgress = Mth.clamp(distance / gust.maxRange, 0.0D, 1.0D);
                double radius = gustTubeRadius(frontDistance) * Mth.lerp(curl, 1.0D, radiusMultipliers[band]);
                float grey = (float) (0.58D - curl * 0.13D + band * 0.025D);
                DustParticleOptions curlDust = new DustParticleOptions(new Vector3f(grey, grey + 0.020F, grey + 0.040F), (float) (0.58D - band * 0.055D));
                for (int i = 0; i < curlPoints; i++) {
                    double angle = phase + band * 0.17D + i * (Math.PI * 2.0D / curlPoints);
                    Vec3 point = gust.origin
                        .add(gust.look.scale(distance))
                        .add(gust.right.scale(Math.cos(angle) * radius))
                        .add(gust.up.scale(Math.sin(angle) * radius));
                    boolean pastel = gust.elegant && Math.floorMod(i * 5 + band * 7 + (int) Math.floor(distance), 20) < 11;
                    if (pastel) {
                        level.sendParticles(eleganceWindDust(i + band * 3, localProgress), point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0.001D);
                    } else if (((i + band) & 1) == 0) {
                        level.sendParticles(curlDust, point.x, point.y, point.z, 1, 0.012D, 0.012D, 0.012D, 0.001D);
                    }
                }
            }
        }

        if (downwardFloorImpact != null && frontDistance > downwardFloorDistance + 0.05D) {
            spawnDownwardFloorGust(level, gust, downwardFloorImpact, downwardFloorDistance, frontDistance);
        }
    }

    private static BlockHitResult findDownwardGustFloorImpact(ServerLevel level, ActiveWindGust gust, double maxDistance) {
        // Only gusts aimed downward (look.y below -0.10) can hit a floor. The clip also needs the
        // owner as an online ServerPlayer, otherwise there is no floor impact.
        if (gust == null || gust.look.y >= -0.10D || maxDistance <= 0.25D) {
            return null;
        }
        Player ownerPlayer = level.getPlayerByUUID(gust.ownerId);
        if (!(ownerPlayer instanceof ServerPlayer owner)) {
            return null;
        }
        Vec3 end = gust.origin.add(gust.look.scale(Math.min(gust.maxRange, maxDistance)));
        BlockHitResult hit = level.clip(new ClipContext(gust.origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // Only an upward-facing face counts as floor; walls and ceilings return null.
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP ? hit : null;
    }

    private static void spawnDownwardFloorGust(ServerLevel level, ActiveWindGust gust, BlockHitResult floorImpact, double impactDistance, double frontDistance) {
        Vec3 rawFlat = new Vec3(gust.look.x, 0.0D, gust.look.z);
        // A gust fired nearly straight down has almost no horizontal direction,
        // so it spreads outward radially instead.
        boolean radialSpread = rawFlat.lengthSqr() < 0.04D;
        Vec3 flat = radialSpread ? new Vec3(1.0D, 0.0D, 0.0D) : rawFlat.normalize();
        // flat rotated 90 degrees in the horizontal plane, giving the lane axis.
        Vec3 side = new Vec3(-flat.z, 0.0D, flat.x);
        Player ownerPlayer = level.getPlayerByUUID(gust.ownerId);
        if (!(ownerPlayer instanceof ServerPlayer owner)) {
            return;
        }

        // Only a band about 1.9 long behind the floor front is drawn, capped at 9 of floor travel.
        // For example, front 10 and impact 6 give travel 2.1 to 4; at floor travel 12 start and
        // end both clamp to 9.
        double floorTravel = Math.max(0.0D, frontDistance - impactDistance);
        double previousFloorTravel = Math.max(0.0D, floorTravel - 1.70D);
        double endTravel = Math.min(9.0D, floorTravel);
        double startTravel = Math.max(0.0D, Math.min(endTravel, previousFloorTravel - 0.20D));
        Vec3 impact = floorImpact.getLocation().add(0.0D, 0.035D, 0.0D);
        double shimmerTime = (level.getGameTime() - gust.startedTick) * 0.72D;
        DustParticleOptions floorDust = new DustParticleOptions(new Vector3f(0.76F, 0.79F, 0.82F), 0.60F);
        if (radialSpread) {
            int radialDirections = 12;
            // The small epsilon keeps the end step despite accumulated floating-point error in the
            // stepped loop.
            for (double travel = startTravel; travel <= endTravel + 0.00001D; travel += 0.32D) {
                for (int ray = 0; ray < radialDirections; ray++) {
                    double angle = ray * (Math.PI * 2.0D / radialDirections);
                    Vec3 rayDir = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                    Vec3 raySide = new Vec3(-rayDir.z, 0.0D, rayDir.x);
                    double shimmy = Math.sin(shimmerTime + travel * 2.85D + ray * 1.37D) * (0.055D + Math.min(0.075D, travel * 0.008D));
                    double pulse = Math.cos(shimmerTime * 0.77D + travel * 3.10D + ray * 0.61D) * 0.030D;
                    Vec3 guess = impact.add(rayDir.scale(travel + pulse)).add(raySide.scale(shimmy));
                    Vec3 floorPoint = findFloorPoint(level, owner, guess);
                    if (floorPoint == null) {
                        continue;
                    }
                    // A wall here skips only this ray at this step; later steps of the same ray
                    // are still tried.
                    BlockHitResult wallHit = level.clip(new ClipContext(floorPoint.add(0.0D, 0.16D, 0.0D), floorPoint.add(0.0D, 0.16D, 0.0D).add(rayDir.scale(0.30D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                    if (wallHit.getType() == HitResult.Type.BLOCK && wallHit.getDirection().getAxis().isHorizontal()) {
                        continue;
                    }
                    spawnFloorWindParticle(level, gust, floorDust, floorPoint, ray + (int) Math.round(travel * 6.0D), travel);
                }
            }
            return;
        }

        for (double travel = startTravel; travel <= endTravel + 0.00001D; travel += 0.30D) {
            // Five lanes across a front that widens as it travels; a wall ahead
            // stops the surge.
            double width = Math.min(2.15D, 0.34D + travel * 0.24D);
            Vec3 centreGuess = impact.add(flat.scale(travel));
            Vec3 centreFloor = findFloorPoint(level, owner, centreGuess);
            if (centreFloor == null) {
                continue;
            }
            BlockHitResult wallHit = level.clip(new ClipContext(centreFloor.add(0.0D, 0.18D, 0.0D), centreFloor.add(0.0D, 0.18D, 0.0D).add(flat.scale(0.62D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (wallHit.getType() == HitResult.Type.BLOCK && wallHit.getDirection().getAxis().isHorizontal()) {
                // Unlike the radial case, a wall ahead of the centre line ends the whole
                // directional spread, not just this step.
                return;
            }
            for (int lane = -2; lane <= 2; lane++) {
                double laneFactor = lane / 2.0D;
                // A small sinusoidal shimmy sideways and fore-aft.
                double shimmy = Math.sin(shimmerTime + travel * 3.05D + lane * 1.25D) * (0.065D + Math.abs(laneFactor) * 0.035D);
                double foreAft = Math.cos(shimmerTime * 0.81D + travel * 2.30D + lane * 0.74D) * 0.028D;
                Vec3 laneGuess = centreGuess.add(side.scale(laneFactor * width + shimmy)).add(flat.scale(foreAft));
                Vec3 floorPoint = findFloorPoint(level, owner, laneGuess);
                if (floorPoint == null) {
                    continue;
                }
                spawnFloorWindParticle(level, gust, floorDust, floorPoint, lane + (int) Math.round(travel * 5.0D), travel);
            }
        }
    }

    private static void spawnFloorWindParticle(ServerLevel level, ActiveWindGust gust, DustParticleOptions floorDust, Vec3 floorPoint, int index, double travel) {
        // index*7 mod 5 is below 2 only when index mod 5 is 0 or 3, so two in five floor points
        // are pastel on elegant gusts.
        boolean pastel = gust.elegant && Math.floorMod(index * 7, 5) < 2;
        if (pastel) {
            level.sendParticles(eleganceWindDust(index, 0.45D), floorPoint.x, floorPoint.y, floorPoint.z, 1, 0.040D, 0.012D, 0.040D, 0.005D);
        } else if ((index & 1) == 0) {
            level.sendParticles(ParticleTypes.SMALL_GUST, floorPoint.x, floorPoint.y, floorPoint.z, 1, 0.055D, 0.010D, 0.055D, 0.011D);
        } else {
            level.sendParticles(floorDust, floorPoint.x, floorPoint.y, floorPoint.z, 1, 0.038D, 0.008D, 0.038D, 0.004D);
        }
    }

    /**
     * Probes from 1.25 above to 2.25 below the guess. A drop deeper than that, or no upward-facing
     * face, gives null and the point is skipped.
     */
    private static Vec3 findFloorPoint(ServerLevel level, ServerPlayer owner, Vec3 guess) {
        Vec3 start = guess.add(0.0D, 1.25D, 0.0D);
        Vec3 end = guess.add(0.0D, -2.25D, 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP) {
            return hit.getLocation().add(0.0D, 0.045D, 0.0D);
        }
        return null;
    }

    private static DustParticleOptions eleganceWindDust(int index, double progress) {
        Vector3f[] palette = new Vector3f[]{
            new Vector3f(1.0F, 0.72F, 0.78F),
            new Vector3f(1.0F, 0.84F, 0.63F),
            new Vector3f(0.96F, 0.95F, 0.68F),
            new Vector3f(0.70F, 0.94F, 0.78F),
            new Vector3f(0.68F, 0.86F, 1.0F),
            new Vector3f(0.84F, 0.72F, 1.0F)
        };
        // floorMod keeps negative indices, such as lane -2 at travel 0, inside the palette; -2
        // maps to entry 4.
        Vector3f color = palette[Math.floorMod(index, palette.length)];
        // Scale shrinks from 0.88 to 0.76 over the clamped progress.
        float scale = (float) (0.88D - Mth.clamp(progress, 0.0D, 1.0D) * 0.12D);
        return new DustParticleOptions(color, scale);
    }

    private static void rumbleGustVegetationAtFront(ServerLevel level, ActiveWindGust gust, double previousFront, double currentFront, double progress) {
        // Caps each gust at 160 disturbed blocks. The check is repeated inside the loop because
        // the set grows while iterating.
        if (gust.disturbedVegetation.size() >= 160) {
            return;
        }

        Vec3 center = gust.origin.add(gust.look.scale(currentFront));
        int reach = (int) Math.ceil(gustTubeRadius(currentFront) + 1.15D);
        BlockPos centerPos = BlockPos.containing(center.x, center.y, center.z);
        for (BlockPos cursor : BlockPos.betweenClosed(
            centerPos.getX() - reach,
            centerPos.getY() - reach,
            centerPos.getZ() - reach,
            centerPos.getX() + reach,
            centerPos.getY() + reach,
            centerPos.getZ() + reach
        )) {
            if (gust.disturbedVegetation.size() >= 160) {
                break;
            }
            // betweenClosed hands out one reused mutable cursor, so the position must be copied
            // before it is stored in the set or used as a key.
            BlockPos pos = cursor.immutable();
            if (gust.disturbedVegetation.contains(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!isWindReactiveVegetation(state)) {
                continue;
            }

            Vec3 blockCenter = Vec3.atCenterOf(pos);
            Vec3 relative = blockCenter.subtract(gust.origin);
            double along = relative.dot(gust.look);
            // Covers the slab swept since the last tick plus a 1.15 margin, never closer than 0.15
            // to the origin. The set keeps overlapping slabs from hitting a block twice.
            if (along < Math.max(0.15D, previousFront - 1.15D) || along > currentFront + 1.15D) {
                continue;
            }
            Vec3 radialVector = relative.subtract(gust.look.scale(along));
            double radial = radialVector.length();
            // Only blocks within the tube radius plus 1.05 of the gust axis react.
            if (radial > gustTubeRadius(along) + 1.05D) {
                continue;
            }

            gust.disturbedVegetation.add(pos);
            // Velocity fades from 1 at launch to 0.42 at full progress.
            double fade = Mth.clamp(1.0D - progress * 0.58D, 0.42D, 1.0D);
            double px = pos.getX() + 0.5D;
            double py = pos.getY() + 0.55D;
            double pz = pos.getZ() + 0.5D;

            BlockParticleOption bits = new BlockParticleOption(ParticleTypes.BLOCK, state);
            // Leaves shed two debris particles before 45% progress, one after.
            int debris = state.is(BlockTags.LEAVES) ? (progress < 0.45D ? 2 : 1) : 1;
            level.sendParticles(bits, px, py, pz, debris, 0.18D, 0.12D, 0.18D, 0.03D * fade);
            level.sendParticles(ParticleTypes.SMALL_GUST, px, py, pz, 1, 0.12D, 0.10D, 0.12D, 0.005D);
            sendVegetationRumble(level, pos, (float) (0.72D + fade * 0.58D));
        }
    }

}
