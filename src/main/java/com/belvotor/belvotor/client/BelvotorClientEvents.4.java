package com.belvotor.belvotor.client;
import com.belvotor.belvotor.BelvotorEffects;
import com.belvotor.belvotor.BelvotorLeafPass;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRules;
import com.belvotor.belvotor.BelvotorTags;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private static boolean autoChainRequested;
    private static int normalFallSoundSuppressionTicks;
    private static float trackedFallDistance;
    private static float carriedFallDistance;
    private static double lastAirborneX;
    private static double lastAirborneY;
    private static double lastAirborneZ;
    private static boolean hasAirborneVelocity;
    private static double bankedHorizontalX;
    private static double bankedHorizontalZ;
    private static double peakHorizontalX;
    private static double peakHorizontalZ;
    private static double peakHorizontalSpeedSqr;
    private static boolean hasPeakHorizontalVelocity;
    private static double braceHighestY;
    private static boolean waterPlunging;
    private static int waterPlungeTicks;
    private static double waterStoredFallDistance;
    private static boolean clientChainActive;
    private static int clientChainJumpCount;
    private static int clientChainGroundedTicks;
    private static boolean chainFovActive;
    private static boolean predictedCrouchImpactFeedback;
    private static int slimeHudDelayTicks;
    private static int slimeHudFadeTicks;
    private static boolean clientRocketUsed;
    private static int clientWallBounceCount;
    private static int slimeHudShakeTicks;
    private static int clientLavaBouncesUsed;
    private static int lavaHudFlameTicks;
    private static int lavaHudAshTransitionTicks;
    private static int speedParticleTicks;

    private static void captureClientAirborne(LocalPlayer player) {
        braceHighestY = Math.max(braceHighestY, player.getY());
        double geometricDescent = Math.max(0.0D, braceHighestY - player.getY());
        // trackedFallDistance never shrinks during a flight. It takes the larger of vanilla
        // fallDistance and the drop from the highest Y seen. For example, a peak of 80 and a
        // current Y of 70 give 10 even if fallDistance reads 9.
        trackedFallDistance = Math.max(trackedFallDistance, (float)Math.max((double)player.fallDistance, geometricDescent));
        Vec3 movement = player.getDeltaMovement();
        lastAirborneX = movement.x;
        lastAirborneY = movement.y;
        lastAirborneZ = movement.z;
        hasAirborneVelocity = true;

        double planar = movement.x * movement.x + movement.z * movement.z;
        // The first sample is always stored, even at zero speed. Squared speeds are compared so no
        // square root is needed.
        if (!hasPeakHorizontalVelocity || planar > peakHorizontalSpeedSqr) {
            peakHorizontalSpeedSqr = planar;
            peakHorizontalX = movement.x;
            peakHorizontalZ = movement.z;
            hasPeakHorizontalVelocity = true;
        }
    }

    private static double effectiveClientFallDistance(LocalPlayer player) {
        double geometricDescent = Math.max(0.0D, braceHighestY - player.getY());
        double raw = Math.max(trackedFallDistance, Math.max((double)player.fallDistance, geometricDescent));
        // Leaf contacts subtract from carriedFallDistance, so it can go negative; the sum is
        // clamped. For example, a raw fall of 3 with -4 carried gives 0, not -1.
        return Math.max(0.0D, raw + carriedFallDistance);
    }

    private static boolean beginClientWaterPlunge(LocalPlayer player) {
        double downwardSpeed = hasAirborneVelocity ? lastAirborneY : player.getDeltaMovement().y;
        double stored = effectiveClientFallDistance(player);
        // A plunge needs at least 8 blocks of fall and a downward speed faster than 0.55 per tick.
        // Without an airborne sample, the current velocity is used instead.
        if (stored < 8.0D || downwardSpeed > -0.55D) {
            return false;
        }
        waterPlunging = true;
        waterPlungeTicks = 0;
        waterStoredFallDistance = stored;
        player.playSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.95F, 0.78F);
        startFovKick(7, -4.0F);
        spawnWaterPlungeParticles(player, 12);
        return true;
    }

    private static void tickClientWaterPlunge(LocalPlayer player) {
        if (!player.isInWater()) {
            resetLocal(true);
            clientChainActive = false;
            return;
        }

        if (player.onGround()) {
            if (BelvotorRules.isEnoughForBounce(waterStoredFallDistance)) {
                LandingPrediction result = predictWaterLanding(player);
                if (result == LandingPrediction.BOUNCE) {
                    // After a successful floor bounce the chain stays active. Every other exit
                    // from the plunge below also ends the chain.
                    resetLocal(false);
                    return;
                }
            }
            resetLocal(false);
            clientChainActive = false;
            return;
        }

        waterPlungeTicks++;
        // Each plunge tick drains 1.25 blocks of stored fall. For example, 20 stored drops to 10
        // after 8 ticks. The plunge stops after 18 ticks or once the rest is too small to bounce.
        waterStoredFallDistance = Math.max(0.0D, waterStoredFallDistance - 1.25D);
        if (waterPlungeTicks <= 18 && BelvotorRules.isEnoughForBounce(waterStoredFallDistance)) {
            Vec3 current = player.getDeltaMovement();
            double plungeY = BelvotorRules.waterPlungeSpeed(waterPlungeTicks);
            // Math.min only ever speeds the dive up. A player already sinking faster than the
            // plunge speed keeps that speed.
            player.setDeltaMovement(current.x, Math.min(current.y, plungeY), current.z);
            player.setOnGround(false);
            player.hasImpulse = true;
            spawnWaterPlungeParticles(player, 3);
            return;
        }

        resetLocal(true);
        clientChainActive = false;
    }

    private static LandingPrediction predictWaterLanding(LocalPlayer player) {
        BlockState landingState = player.level().getBlockState(player.getOnPos());

        if (landingState.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            return LandingPrediction.NONE;
        }

        if (player.isShiftKeyDown() && waterStoredFallDistance > 3.0D) {
            return LandingPrediction.NONE;
        }

        double launchY = BelvotorRules.launchVelocityForHeight(player, BelvotorRules.targetBounceHeight(waterStoredFallDistance));
        // Only the first bounce of a chain gets the 2.5× horizontal boost. Chained bounces keep
        // their speed as it is.
        double horizontalMultiplier = clientChainActive ? 1.0D : 2.5D;
        Vec3 current = player.getDeltaMovement();
        double waterSpeed = Math.sqrt(current.x * current.x + current.z * current.z) * horizontalMultiplier;
        double outX;
        double outZ;

        // A chained bounce keeps its speed but turns it to face the player's yaw, using -sin and
        // cos as the facing vector. Near-zero speed keeps the raw velocity instead.
        if (clientChainActive && waterSpeed > 1.0E-5D) {
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            outX = -Mth.sin(yawRadians) * waterSpeed;
            outZ = Mth.cos(yawRadians) * waterSpeed;
        } else {
            outX = current.x * horizontalMultiplier;
            outZ = current.z * horizontalMultiplier;
        }

        if (landingState.is(BelvotorTags.PRECISION_SURFACES)) {
            outX *= 2.0D;
            outZ *= 2.0D;
        }

        player.setDeltaMovement(outX, launchY, outZ);
        player.setOnGround(false);
        player.hasImpulse = true;
        player.resetFallDistance();
        chainFovActive = true;
        speedParticleTicks = clientChainActive ? 5 : 9;
        spawnLaunchBurst(player, clientChainActive ? 6 : 11);
        startImpactRecoil();
        BelvotorLeafPass.grantPostBounceGrace(player);

        clientChainActive = true;
        clientChainJumpCount++;
        triggerChainMilestoneFeedback(player, clientChainJumpCount - 1, clientChainJumpCount);
        restartClientAirborneSession(outX, outZ);
        // Auto-chaining stays on only while the use key is held and the jump cap has not been
        // reached.
        autoChainRequested = Minecraft.getInstance().options.keyUse.isDown()
                && clientChainJumpCount < clientMaxChainJumps(player);
        // Normal fall sounds are muted for 16 ticks after a bounce.
        normalFallSoundSuppressionTicks = 16;
        return LandingPrediction.BOUNCE;
    }

    private static void spawnWaterPlungeParticles(LocalPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            double x = player.getX() + (player.getRandom().nextDouble() - 0.5D) * 0.9D;
            // Bubbles spread 0.9 blocks wide, start 0.2 to 1.7 blocks above the feet, and rise at
            // 0.08 to 0.16.
            double y = player.getY() + 0.2D + player.getRandom().nextDouble() * 1.5D;
            double z = player.getZ() + (player.getRandom().nextDouble() - 0.5D) * 0.9D;
            player.level().addParticle(ParticleTypes.BUBBLE, x, y, z,
                    (player.getRandom().nextDouble() - 0.5D) * 0.06D,
                    0.08D + player.getRandom().nextDouble() * 0.08D,
                    (player.getRandom().nextDouble() - 0.5D) * 0.06D);
        }
    }

    private static void updateClientChainGrounding(LocalPlayer player) {
        // With no chain running, touching the ground refills the rocket visual and clears the
        // lava, wall-bounce and slime HUD state.
        if (clientChainJumpCount <= 0) {
            clientChainGroundedTicks = 0;
            if (player.onGround()) {
                replenishClientRocketVisual();
                clientLavaBouncesUsed = 0;
                lavaHudFlameTicks = 0;
                lavaHudAshTransitionTicks = 0;
                clientWallBounceCount = 0;
                slimeHudDelayTicks = 0;
                slimeHudFadeTicks = 0;
                slimeHudShakeTicks = 0;
            }
            return;
        }

        if (!player.onGround()) {
            // Leaving the ground after at least one grounded tick ends the chain, as a walk-off or
            // normal jump would. A bounce clears onGround before any grounded tick counts, so it
            // keeps the chain alive.
            if (clientChainGroundedTicks > 0) {
                clientChainActive = false;
                chainFovActive = false;
                autoChainRequested = false;
                clientChainJumpCount = 0;
                replenishClientRocketVisual();
                clientLavaBouncesUsed = 0;
                lavaHudFlameTicks = 0;
                lavaHudAshTransitionTicks = 0;
                clientWallBounceCount = 0;
                slimeHudDelayTicks = 0;
                slimeHudFadeTicks = 0;
                slimeHudShakeTicks = 0;

            }
            clientChainGroundedTicks = 0;
            return;
        }

        clientChainGroundedTicks++;
        // Five consecutive grounded ticks also end the chain and refill the per-chain counters and
        // HUD state.
        if (clientChainGroundedTicks >= 5) {
            clientChainActive = false;
            chainFovActive = false;
            autoChainRequested = false;
            clientChainJumpCount = 0;
            clientChainGroundedTicks = 0;
            replenishClientRocketVisual();
            clientLavaBouncesUsed = 0;
            lavaHudFlameTicks = 0;
            lavaHudAshTransitionTicks = 0;
            clientWallBounceCount = 0;
            slimeHudDelayTicks = 0;
            slimeHudFadeTicks = 0;
            slimeHudShakeTicks = 0;
        }
    }

    private static LandingPrediction predictLanding(LocalPlayer player) {
        // A normal landing reads the block under the feet and is never treated as a lava bounce.
        return predictLandingAt(player, player.getOnPos(), effectiveClientFallDistance(player), false);
    }

    private static LandingPrediction predictLandingAt(LocalPlayer player, BlockPos landingPos, double effectiveFall, boolean fromLava) {
        // The rocket assist needs sneaking off, no rocket used yet this chain, and a working
        // rocket in the main hand.
        boolean rocketAssisted = !player.isShiftKeyDown()
                && !clientRocketUsed
                && hasFunctionalRocket(player.getMainHandItem());
        // The extra rocket fires only on the last allowed jump, when the count is one below the
        // cap, and only while sneaking is off.
        boolean concordanceFinalRocket = !player.isShiftKeyDown()
                && BelvotorOminousData.isAwakened(player.getMainHandItem())
                && player.hasEffect(BelvotorEffects.CONCORDANCE)
                && clientChainJumpCount == clientMaxChainJumps(player) - 1;
        // A cursed shovel refuses a bounce above 16 blocks of fall unless the player is sneaking.
        if (!player.isShiftKeyDown()
                && isCursedRitualShovel(player.getMainHandItem())
                && effectiveFall > 16.0D) {
            return LandingPrediction.NONE;
        }
        if (!BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketAssisted, clientHasPaddingBounceWindow(player))) {
            return LandingPrediction.NONE;
        }
        // A lava bounce uses the lava state instead of the world block, so the snow, no-bounce and
        // precision checks below do not apply to it.
        BlockState landingState = fromLava ? Blocks.LAVA.defaultBlockState() : player.level().getBlockState(landingPos);
        // A snow layer takes the bounce surface from the block beneath it
        if (!fromLava && landingState.is(Blocks.SNOW)) {
            BlockPos supportPos = landingPos.below();
            landingState = player.level().getBlockState(supportPos);
        }
        if (!fromLava && landingState.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            clientChainActive = false;
            chainFovActive = false;
            return LandingPrediction.NONE;
        }
        // Sneaking cancels any fall above 3 blocks. The flag makes the crouch impact feedback play
        // only once until it is cleared.
        if (player.isShiftKeyDown() && effectiveFall > 3.0D) {
            clientChainActive = false;
            chainFovActive = false;
            if (!predictedCrouchImpactFeedback) {
                predictedCrouchImpactFeedback = true;
                predictCrouchImpactFeedback(player, landingPos, effectiveFall);
            }
            return LandingPrediction.NONE;
        }

        // An awakened shovel ignores the normal height rule: the fall is capped at 85 and divided
        // by 1.6, so a 100-block fall aims for 53.125 blocks and a 40-block fall for 25.
        double predictedTargetHeight = BelvotorOminousData.isAwakened(player.getMainHandItem())
                ? Math.min(effectiveFall, 85.0D) / 1.6D
                : BelvotorRules.targetBounceHeight(effectiveFall);
        double launchY = BelvotorRules.launchVelocityForHeight(player, predictedTargetHeight);
        double horizontalMultiplier = clientChainActive ? 1.0D : 2.5D;
        Vec3 current = player.getDeltaMovement();
        double directionX = hasAirborneVelocity ? lastAirborneX : current.x;
        double directionZ = hasAirborneVelocity ? lastAirborneZ : current.z;
        double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
        double bankedSpeed = Math.sqrt(bankedHorizontalX * bankedHorizontalX + bankedHorizontalZ * bankedHorizontalZ);

        if (clientChainActive) {
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            directionX = -Mth.sin(yawRadians);
            directionZ = Mth.cos(yawRadians);
            directionLength = 1.0D;
        } else if (directionLength < 0.035D) {
            if (bankedSpeed >= 0.035D) {
                directionX = bankedHorizontalX;
                directionZ = bankedHorizontalZ;
                directionLength = bankedSpeed;
            } else if (hasPeakHorizontalVelocity) {
                directionX = peakHorizontalX;
                directionZ = peakHorizontalZ;
                directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            }
        }

        double peakSpeed = hasPeakHorizontalVelocity ? Math.sqrt(peakHorizontalSpeedSqr) : 0.0D;
        // The launch keeps the faster of banked and peak speed. For example, banked 0.3 and peak
        // 0.5 give 0.5, which becomes 1.25 on the first bounce of a chain at ×2.5.
        double preservedSpeed = Math.max(bankedSpeed, peakSpeed);
        if (clientChainActive) {
            preservedSpeed = BelvotorRules.limitChainedHorizontalSpeed(preservedSpeed, launchY);
        }
        double baseHorizontalSpeed = preservedSpeed * horizontalMultiplier;
        double aimedHorizontalSpeed = BelvotorRules.aimedHorizontalSpeed(baseHorizontalSpeed, launchY, player.getXRot());
        double aimedVerticalSpeed = BelvotorRules.aimedVerticalSpeed(baseHorizontalSpeed, launchY, player.getXRot());
        float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
        double x = -Mth.sin(yawRadians) * aimedHorizontalSpeed;
        double z = Mth.cos(yawRadians) * aimedHorizontalSpeed;
        if (rocketAssisted) {
            double rocketBonus = BelvotorRules.rocketBonusVelocity(player);
            double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
            // The rocket bonus is split along the launch angle, so a steeper pitch turns more of
            // it into height.
            double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
            double rocketVertical = rocketBonus * Math.sin(rocketAngle);
            x += -Mth.sin(yawRadians) * rocketHorizontal;
            z += Mth.cos(yawRadians) * rocketHorizontal;
            aimedVerticalSpeed += rocketVertical;
        }
        if (concordanceFinalRocket) {
            double rocketBonus = BelvotorRules.concordanceFinalRocketBonusVelocity(player);
            double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
            double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
            double rocketVertical = rocketBonus * Math.sin(rocketAngle);
            x += -Mth.sin(yawRadians) * rocketHorizontal;
            z += Mth.cos(yawRadians) * rocketHorizontal;
            aimedVerticalSpeed += rocketVertical;
        }

        // Precision surfaces double the horizontal part only, and only after the rocket bonuses
        // are added.
        if (!fromLava && landingState.is(BelvotorTags.PRECISION_SURFACES)) {
            x *= 2.0D;
            z *= 2.0D;
        }

        // The cursed shovel throws the player in a random direction
        if (isCursedRitualShovel(player.getMainHandItem())) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            // The random throw keeps at least 0.34 horizontal speed and otherwise scales it by
            // 0.78 to 0.98. Vertical speed is scaled by 0.84 to 1.02.
            double horizontal = Math.max(0.34D, Math.hypot(x, z) * (0.78D + player.getRandom().nextDouble() * 0.2D));
            x = Math.cos(angle) * horizontal;
            z = Math.sin(angle) * horizontal;
            aimedVerticalSpeed *= 0.84D + player.getRandom().nextDouble() * 0.18D;
        }

        player.setDeltaMovement(x, aimedVerticalSpeed, z);
        player.setOnGround(false);
        player.hasImpulse = true;
        // Fall distance is cleared so the launch does not count as continuing the old fall.
        player.resetFallDistance();
        chainFovActive = true;
        speedParticleTicks = clientChainActive ? 4 : 7;
        spawnLaunchBurst(player, clientChainActive ? 5 : 9);
        startImpactRecoil();
        BelvotorLeafPass.grantPostBounceGrace(player);

        clientChainActive = true;
        clientChainJumpCount++;
        if (fromLava) {
            // Lava bounces are counted only up to 2.
            noteClientLavaBounce(Math.min(2, clientLavaBouncesUsed + 1));
        }
        triggerChainMilestoneFeedback(player, clientChainJumpCount - 1, clientChainJumpCount);
        restartClientAirborneSession(x, z);
        autoChainRequested = Minecraft.getInstance().options.keyUse.isDown()
                && clientChainJumpCount < clientMaxChainJumps(player);
        normalFallSoundSuppressionTicks = 16;
        return LandingPrediction.BOUNCE;
    }

    private static void handleLeafContacts(LocalPlayer player) {
        for (BelvotorLeafPass.ClientLeafContact contact : BelvotorLeafPass.drainClientContacts()) {
            if (contact.drainsEnergy()) {
                // Each energy-draining leaf contact takes 2 blocks off the carried fall. The clamp
                // in effectiveClientFallDistance keeps the total from going below zero.
                carriedFallDistance -= 2.0F;
            }
            playLeafRustle(player, contact.pos(), contact.state());
            spawnLeafRustleParticles(player, contact.pos(), contact.state());
        }
    }

    private static void playLeafRustle(LocalPlayer player, BlockPos pos, BlockState state) {
        SoundType soundType = state.getSoundType(player.level(), pos, player);
        // Volume never drops below 0.5, and the pitch is raised 8% above the block's step sound.
        player.playSound(soundType.getStepSound(), Math.max(0.5F, soundType.getVolume() * 0.9F), soundType.getPitch() * 1.08F);
    }

    private static void spawnLeafRustleParticles(LocalPlayer player, BlockPos pos, BlockState state) {
        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
        for (int i = 0; i < 10; i++) {
            // Particles start within the inner 0.7 of the block, inset 0.15 from each face.
            double px = pos.getX() + 0.15D + player.getRandom().nextDouble() * 0.7D;
            double py = pos.getY() + 0.15D + player.getRandom().nextDouble() * 0.7D;
            double pz = pos.getZ() + 0.15D + player.getRandom().nextDouble() * 0.7D;
            player.level().addParticle(particle, px, py, pz,
                    (player.getRandom().nextDouble() - 0.5D) * 0.1D,
                    (player.getRandom().nextDouble() - 0.25D) * 0.08D,
                    (player.getRandom().nextDouble() - 0.5D) * 0.1D);
        }
    }

    private enum LandingPrediction {
        NONE,
        BOUNCE
    }
}
