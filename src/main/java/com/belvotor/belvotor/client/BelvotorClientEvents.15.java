package com.belvotor.belvotor.client;
import com.belvotor.belvotor.BelvotorEffects;
import com.belvotor.belvotor.BelvotorEnchantments;
import com.belvotor.belvotor.BelvotorLeafPass;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRocketData;
import com.belvotor.belvotor.BelvotorUpgradeData;
import com.belvotor.belvotor.network.BraceActionPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side only. All state is static and tracks the single local player.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {

    private enum ClientPhase {
        IDLE,
        PRIMING,
        PRIMED
    }

    private static ClientPhase phase = ClientPhase.IDLE;
    private static int primeTicks;
    /**
     * -1 means no hotbar slot is held by a brace.
     */
    private static int hotbarSlot = -1;
    private static float anchorYaw;
    private static boolean suppressUseUntilRelease;
    private static int groundedGraceTicks;
    private static boolean autoChainRequested;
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
    private static boolean predictedImpact;
    private static boolean serverBounceConfirmed;
    private static double braceHighestY;
    /**
     * Starts true so the very first airborne tick opens a session.
     */
    private static boolean airWasGrounded = true;
    private static boolean airSessionActive;
    private static double airStartX;
    private static double airStartZ;
    private static double airPeakX;
    private static double airPeakZ;
    private static double airPeakSpeedSqr;
    private static boolean waterPlunging;
    private static int waterPlungeTicks;
    private static double waterStoredFallDistance;
    private static int clientChainJumpCount;
    private static int shakeTicks;
    private static int shakeDuration;
    private static float shakeStrength;
    private static boolean chainFovActive;
    private static int clientCooldownTicks;
    private static boolean predictedCrouchImpactFeedback;
    private static float bracePitchEaseStart = 70.0F;
    /**
     * Long.MIN_VALUE marks that no pitch ease is running.
     */
    private static long bracePitchEaseStartGameTime = Long.MIN_VALUE;

    private static final int BRACE_MAX_TICKS = 3;
    private static float braceVisualProgress = 0.0F;
    private static int braceSettleTicks = 0;
    private static boolean braceReadySoundPlayed = false;
    private static final float IMPACT_HOLD_FRACTION = 0.28F;
    private static final float IMPACT_RELEASE_FRACTION = 0.64F;
    private static final float IMPACT_RECOIL_AMOUNT = 0.14F;
    private static final int IMPACT_ANIMATION_TICKS = 2;
    private static final float IMPACT_ANIMATION_GUESSED_LENGTH_TICKS = 1.5F;
    private static int impactRecoilTicks = 0;
    private static int impactRecoilDuration = 0;

    private static void tickHighFallWind(LocalPlayer player) {
        if (!player.getMainHandItem().is(ItemTags.SHOVELS)
                || player.onGround()
                || player.getDeltaMovement().y >= -0.01D) {
            return;
        }

        float danger = highFallFeedbackIntensity(player);
        if (danger <= 0.0F) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        // With almost no motion the gusts assume a straight downward fall, so normalise never sees
        // a zero vector.
        Vec3 travel = motion.lengthSqr() > 1.0E-4D
                ? motion.normalize()
                : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 look = player.getLookAngle().normalize();
        // Horizontal perpendicular to the look direction. Looking straight down leaves it near
        // zero length, so a fixed X axis is used instead.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        if (right.lengthSqr() < 1.0E-4D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }

        Vec3 eye = player.getEyePosition();
        // Particle counts scale with danger. For example, danger 0.5 gives 3 + 2 = 5 screen gusts
        // and 1 + 0 = 1 body gust.
        int screenCount = 3 + (int) Math.floor(danger * 5.0D);
        for (int i = 0; i < screenCount; i++) {
            // Even indices go left and odd go right, so gusts frame both sides of the view. Their
            // velocity opposes travel so they stream past the player.
            double side = ((i % 2 == 0) ? -1.0D : 1.0D)
                    * (0.42D + player.getRandom().nextDouble() * (0.30D + danger * 0.22D));
            double vertical = -0.36D + player.getRandom().nextDouble() * 0.78D;
            Vec3 spawn = eye
                    .add(look.scale(0.55D + player.getRandom().nextDouble() * 0.30D))
                    .add(right.scale(side))
                    .add(0.0D, vertical, 0.0D);
            player.level().addParticle(
                    ParticleTypes.SMALL_GUST,
                    spawn.x,
                    spawn.y,
                    spawn.z,
                    -travel.x * (0.16D + danger * 0.18D),
                    0.02D - travel.y * (0.045D + danger * 0.020D),
                    -travel.z * (0.16D + danger * 0.18D));
        }

        int bodyCount = 1 + (int) Math.floor(danger * 1.5D);
        for (int i = 0; i < bodyCount; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 0.45D + player.getRandom().nextDouble() * (0.35D + danger * 0.22D);
            double px = player.getX() + Math.cos(angle) * radius;
            double py = player.getY() + 0.25D + player.getRandom().nextDouble() * 1.45D;
            double pz = player.getZ() + Math.sin(angle) * radius;
            player.level().addParticle(
                    ParticleTypes.SMALL_GUST,
                    px,
                    py,
                    pz,
                    -travel.x * (0.06D + danger * 0.09D),
                    -travel.y * 0.020D,
                    -travel.z * (0.06D + danger * 0.09D));
        }
    }

    private static void tickBraceVisual(LocalPlayer player, boolean useDown) {
        boolean wantsBrace = phase != ClientPhase.IDLE || (autoChainRequested && useDown);
        // Progress rises over 3 ticks and falls 1.35 times faster: 1, then 0.55, then 0.1, then 0.
        float step = 1.0F / Math.max(1, BRACE_MAX_TICKS);
        if (wantsBrace) {
            braceVisualProgress = Math.min(1.0F, braceVisualProgress + step);
        } else {
            braceVisualProgress = Math.max(0.0F, braceVisualProgress - step * 1.35F);
        }

        if (phase != ClientPhase.IDLE) {
            braceSettleTicks++;
            // The ready sound plays once per brace on its second ticking tick. beginPrime and
            // resetLocal clear the flag and counter so the next brace can play it again.
            if (!braceReadySoundPlayed && braceSettleTicks >= 2) {
                braceReadySoundPlayed = true;
                player.playSound(SoundEvents.CHAIN_PLACE, 0.48F, 1.38F);
            }
        }

        if (impactRecoilTicks > 0) {
            impactRecoilTicks--;
        }
    }

    private static void startImpactRecoil() {
        impactRecoilTicks = IMPACT_ANIMATION_TICKS;
        impactRecoilDuration = IMPACT_ANIMATION_TICKS;
    }

    private static float impactRecoilCurve(float partialTick) {
        if (impactRecoilTicks <= 0 || impactRecoilDuration <= 0) {
            return 0.0F;
        }

        // Elapsed time runs over the whole animation, so with the 2-tick duration the first tick
        // covers 0 to 1 and the second 1 to 2. Dividing by 1.5 clamps t at 1 halfway through the
        // second tick, leaving the pose at rest before the counter reaches zero.
        float elapsedTicks = ((float) impactRecoilDuration - (float) impactRecoilTicks)
                + Mth.clamp(partialTick, 0.0F, 1.0F);
        float t = Mth.clamp(elapsedTicks / IMPACT_ANIMATION_GUESSED_LENGTH_TICKS, 0.0F, 1.0F);

        // Smooth rise to full, swing past into a small recoil, then settle back to rest
        if (t < IMPACT_HOLD_FRACTION) {
            float x = t / IMPACT_HOLD_FRACTION;
            return x * x * (3.0F - 2.0F * x);
        }
        if (t < IMPACT_RELEASE_FRACTION) {
            float x = (t - IMPACT_HOLD_FRACTION) / (IMPACT_RELEASE_FRACTION - IMPACT_HOLD_FRACTION);
            float eased = x * x * (3.0F - 2.0F * x);
            return Mth.lerp(eased, 1.0F, -IMPACT_RECOIL_AMOUNT);
        }

        float x = (t - IMPACT_RELEASE_FRACTION) / (1.0F - IMPACT_RELEASE_FRACTION);
        float eased = Mth.clamp(x, 0.0F, 1.0F);
        eased = eased * eased * (3.0F - 2.0F * eased);
        return Mth.lerp(eased, -IMPACT_RECOIL_AMOUNT, 0.0F);
    }

    private static void trackClientAirborneSession(LocalPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        // Landing closes the session. The first airborne tick after that records take-off
        // velocity, and every later airborne tick only raises the peak.
        if (player.onGround()) {
            airWasGrounded = true;
            airSessionActive = false;
            return;
        } else if (!airWasGrounded && airSessionActive) {
            double planarSpeedSqr = motion.x * motion.x + motion.z * motion.z;
            if (planarSpeedSqr > airPeakSpeedSqr) {
                airPeakSpeedSqr = planarSpeedSqr;
                airPeakX = motion.x;
                airPeakZ = motion.z;
            }
            return;
        } else {
            airWasGrounded = false;
            airSessionActive = true;
            airStartX = motion.x;
            airStartZ = motion.z;
            airPeakX = motion.x;
            airPeakZ = motion.z;
            airPeakSpeedSqr = motion.x * motion.x + motion.z * motion.z;
            return;
        }
    }

    // Horizontal velocity to carry into a brace: the faster of take-off and peak air speed
    private static double[] currentAirborneBank(LocalPlayer player) {
        if (!airSessionActive) {
            Vec3 current = player.getDeltaMovement();
            return new double[]{current.x, current.z};
        }
        double startSqr = airStartX * airStartX + airStartZ * airStartZ;
        if (airPeakSpeedSqr > startSqr) {
            return new double[]{airPeakX, airPeakZ};
        }
        return new double[]{airStartX, airStartZ};
    }

    private static void restartClientAirborneSession(double vx, double vz) {
        airWasGrounded = false;
        airSessionActive = true;
        airStartX = vx;
        airStartZ = vz;
        airPeakX = vx;
        airPeakZ = vz;
        airPeakSpeedSqr = vx * vx + vz * vz;
    }

    private static void resetClientAirborneSession() {
        airWasGrounded = true;
        airSessionActive = false;
        airStartX = 0.0D;
        airStartZ = 0.0D;
        airPeakX = 0.0D;
        airPeakZ = 0.0D;
        airPeakSpeedSqr = 0.0D;
    }

    private static int clientMaxChainJumps(LocalPlayer player) {
        return BelvotorUpgradeData.maxChainJumps(player.getMainHandItem());
    }

    private static int clientWallBounceMax(LocalPlayer player) {
        // Awakened shovels allow two wall bounces, others one.
        return BelvotorOminousData.isAwakened(player.getMainHandItem()) ? 2 : 1;
    }

    private static void tickConcordanceAirSteering(LocalPlayer player) {
        if (!player.hasEffect(BelvotorEffects.CONCORDANCE)
                || player.onGround()
                || player.isPassenger()
                || player.isFallFlying()
                || player.isInWater()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        double forward = (mc.options.keyUp.isDown() ? 1.0D : 0.0D)
                - (mc.options.keyDown.isDown() ? 1.0D : 0.0D);
        double strafe = (mc.options.keyRight.isDown() ? 1.0D : 0.0D)
                - (mc.options.keyLeft.isDown() ? 1.0D : 0.0D);
        if (Math.abs(forward) < 0.01D && Math.abs(strafe) < 0.01D) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        double speed = Math.hypot(motion.x, motion.z);
        if (speed < 0.08D) {
            return;
        }

        float yaw = player.getYRot() * ((float) Math.PI / 180.0F);
        double forwardX = -Mth.sin(yaw);
        double forwardZ = Mth.cos(yaw);
        double rightX = -Mth.cos(yaw);
        double rightZ = -Mth.sin(yaw);

        double desiredX = forwardX * forward + rightX * strafe;
        double desiredZ = forwardZ * forward + rightZ * strafe;
        double desiredLength = Math.hypot(desiredX, desiredZ);
        if (desiredLength < 1.0E-5D) {
            return;
        }

        // Diagonal input is normalised first, so pressing two keys aims at the same speed as one.
        desiredX = desiredX / desiredLength * speed;
        desiredZ = desiredZ / desiredLength * speed;

        // Steering is stronger during a chain. For example, 0.18 moves a sixth of the way toward
        // the input direction per tick.
        double blend = clientChainJumpCount > 0 ? 0.18D : 0.13D;
        double steeredX = Mth.lerp(blend, motion.x, desiredX);
        double steeredZ = Mth.lerp(blend, motion.z, desiredZ);

        double steeredLength = Math.hypot(steeredX, steeredZ);
        if (steeredLength <= 1.0E-5D) {
            return;
        }

        // Interpolating between two vectors of equal length shortens the result, and opposite
        // directions can nearly cancel. Rescaling means steering only turns the motion and never
        // changes planar speed.
        steeredX = steeredX / steeredLength * speed;
        steeredZ = steeredZ / steeredLength * speed;
        player.setDeltaMovement(steeredX, motion.y, steeredZ);
        player.hasImpulse = true;
    }

    private static boolean canUseWindGustNearGround(LocalPlayer player) {
        if (player.onGround()) {
            return true;
        }
        double feetY = player.getBoundingBox().minY;
        // The ray starts 0.02 above the feet so a block the player is standing just on top of is
        // still hit. Fluids are ignored.
        Vec3 start = new Vec3(player.getX(), feetY + 0.02D, player.getZ());
        Vec3 end = start.add(0.0D, -1.52D, 0.0D);
        BlockHitResult hit = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        return hit.getType() == HitResult.Type.BLOCK && start.y - hit.getLocation().y <= 1.52D;
    }

    private static boolean clientHasPaddingBounceWindow(LocalPlayer player) {
        if (player == null) {
            return false;
        }

        Optional<Holder.Reference<Enchantment>> padding = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(BelvotorEnchantments.PADDING);
        Holder<Enchantment> paddingHolder = padding.orElse(null);
        if (paddingHolder == null) {
            return false;
        }

        // Any shovel in the hotbar (slots 0 to 8) or the offhand counts, not only the one held. A
        // missing Padding entry means no window.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ItemTags.SHOVELS)) {
                continue;
            }
            if (stack.getEnchantmentLevel(paddingHolder) > 0 || BelvotorOminousData.isAwakened(stack)) {
                return true;
            }
        }

        ItemStack offhand = player.getOffhandItem();
        return offhand.is(ItemTags.SHOVELS)
                && (offhand.getEnchantmentLevel(paddingHolder) > 0 || BelvotorOminousData.isAwakened(offhand));
    }

    private static boolean hasFunctionalRocket(ItemStack stack) {
        // Awakened stacks count as functional even with no rockets loaded.
        return BelvotorOminousData.isAwakened(stack) || BelvotorRocketData.getLoadedRockets(stack) > 0;
    }

    private static boolean hasFunctionalLavaProof(ItemStack stack) {
        return BelvotorOminousData.isAwakened(stack) || BelvotorUpgradeData.isLavaProof(stack);
    }

    /**
     * Only the main-hand item is checked. An awakened shovel qualifies without the enchantment.
     */
    private static boolean hasWindGhustShovel(LocalPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(ItemTags.SHOVELS)) {
            return false;
        }
        if (BelvotorOminousData.isAwakened(stack)) {
            return true;
        }

        Optional<Holder.Reference<Enchantment>> windGust = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(BelvotorEnchantments.WIND_GHUST);
        return windGust.isPresent() && stack.getEnchantmentLevel(windGust.get()) > 0;
    }

    private static boolean canStart(LocalPlayer player) {
        // The vertical speed check admits the jump tick itself, when onGround may still report
        // true.
        boolean airborneOrTakingOff = !player.onGround() || player.getDeltaMovement().y > 0.05D;
        return airborneOrTakingOff
                && clientCooldownTicks <= 0
                && clientChainJumpCount < clientMaxChainJumps(player)
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isInWater()
                && player.getXRot() >= 40.0F
                && player.getMainHandItem().is(ItemTags.SHOVELS);
    }

    private static void beginPrime(LocalPlayer player) {
        BelvotorLeafPass.clearClientState();
        // Stops any item use in progress, and suppressUseUntilRelease keeps the held use key from
        // acting again until it is released.
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }

        // Enters PRIMED directly.
        phase = ClientPhase.PRIMED;
        primeTicks = 0;
        braceSettleTicks = 0;
        braceReadySoundPlayed = false;
        suppressUseUntilRelease = true;
        hotbarSlot = player.getInventory().selected;
        anchorYaw = player.getYRot();
        // Seed the pitch ease from the player's current pitch, capped at 70 degrees
        bracePitchEaseStart = Math.min(player.getXRot(), 70.0F);
        bracePitchEaseStartGameTime = player.level().getGameTime();
        carriedFallDistance = 0.0F;
        trackedFallDistance = player.fallDistance;
        braceHighestY = player.getY();
        lastAirborneX = 0.0D;
        lastAirborneY = 0.0D;
        lastAirborneZ = 0.0D;
        hasAirborneVelocity = false;
        // The bank has to be read before captureClientAirborne runs, because it comes from the air
        // session tracked up to this moment.
        double[] bank = currentAirborneBank(player);
        bankedHorizontalX = bank[0];
        bankedHorizontalZ = bank[1];
        peakHorizontalX = 0.0D;
        peakHorizontalZ = 0.0D;
        peakHorizontalSpeedSqr = 0.0D;
        hasPeakHorizontalVelocity = false;
        waterPlunging = false;
        waterPlungeTicks = 0;
        waterStoredFallDistance = 0.0D;
        captureClientAirborne(player);
        predictedImpact = false;
        predictedCrouchImpactFeedback = false;
        BelvotorLeafPass.setClientPrimed(player.getUUID(), true);
        // START is sent only after all local state is seeded.
        PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
    }

    private static void resetLocal(boolean notifyServer) {
        BelvotorLeafPass.clearClientState();
        // A silent reset leaves the chain FOV flag as it is.
        if (notifyServer) {
            chainFovActive = false;
        }

        // CANCEL goes out only when a brace was active, so repeated resets send it at most once.
        if (notifyServer && phase != ClientPhase.IDLE) {
            PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.CANCEL));
        }

        // Chain count, cooldown, shake and the air session are not touched here.
        phase = ClientPhase.IDLE;
        primeTicks = 0;
        braceSettleTicks = 0;
        braceReadySoundPlayed = false;
        hotbarSlot = -1;
        groundedGraceTicks = 0;
        trackedFallDistance = 0.0F;
        carriedFallDistance = 0.0F;
        braceHighestY = 0.0D;
        lastAirborneX = 0.0D;
        lastAirborneY = 0.0D;
        lastAirborneZ = 0.0D;
        hasAirborneVelocity = false;
        bankedHorizontalX = 0.0D;
        bankedHorizontalZ = 0.0D;
        peakHorizontalX = 0.0D;
        peakHorizontalZ = 0.0D;
        peakHorizontalSpeedSqr = 0.0D;
        hasPeakHorizontalVelocity = false;
        waterPlunging = false;
        waterPlungeTicks = 0;
        waterStoredFallDistance = 0.0D;
        predictedImpact = false;
        predictedCrouchImpactFeedback = false;
        serverBounceConfirmed = false;
        bracePitchEaseStart = 70.0F;
        bracePitchEaseStartGameTime = Long.MIN_VALUE;
    }

    private static void startShake(int ticks, float strength) {
        // Non-positive length or strength is ignored.
        if (ticks <= 0 || strength <= 0.0F) {
            return;
        }

        // Overlapping shakes merge field by field instead of stacking. For example, 3 ticks left
        // at 0.2 plus a new 5-tick shake at 0.1 gives 5 ticks at 0.2.
        if (shakeTicks > 0 && shakeDuration > 0) {
            shakeTicks = Math.max(shakeTicks, ticks);
            shakeDuration = Math.max(shakeDuration, ticks);
            shakeStrength = Math.max(shakeStrength, strength);
            return;
        }

        shakeTicks = ticks;
        shakeDuration = ticks;
        shakeStrength = strength;
    }
}
