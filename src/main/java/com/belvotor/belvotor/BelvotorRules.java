package com.belvotor.belvotor;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Tuning constants and pure helper maths for Belvotor bounces.
 */
public final class BelvotorRules {
	/** Ticks between impact recognition and launch. */
	public static final int PRIME_TICKS = 0;

	/** Visual filler ticks after the bounce buildup. */
	public static final int BRACE_VISUAL_TICKS = 3;

	/** Tick of the brace at which the ready click plays. */
	public static final int BRACE_READY_SOUND_TICK = 2;

	/** Pitch at which the aim ramp starts. */
	public static final float START_MIN_PITCH = 40.0F;

	/** Pitch above which the launch angle starts steepening. */
	public static final float BRACED_MIN_PITCH = 70.0F;

	/** Minimum fall to bounce. */
	public static final double MIN_FALL = 2.0;

	/** Lower bounce threshold used while the padding window is active. */
	public static final double PADDING_MIN_FALL = 1.25;

	/** Minimum fall for a rocket bounce. */
	public static final double ROCKET_MIN_FALL = 2.0;

	/** Nominal height whose launch velocity the rocket bonus is based on. */
	public static final double ROCKET_BONUS_HEIGHT = 15.0;

	/** Share of the rocket bonus velocity that a loaded rocket contributes. */
	public static final double ROCKET_POWER_MULTIPLIER = 0.33;

	/** Share of the rocket bonus velocity used for Concordance's final rocket. */
	public static final double CONCORDANCE_FINAL_ROCKET_POWER_MULTIPLIER = 0.50;

	/**
	 * Falls up to this height cost the base durability; every additional
	 * 1.5 blocks beyond it costs one more.
	 */
	public static final double SAFE_MAX_FALL = 64.0;

	/** Maximum bounce fall under Ominous. */
	public static final double OMINOUS_MAX_BOUNCE_FALL = 16.0;

	/** Minimum fresh impact depth for stomp damage. */
	public static final double STOMP_DAMAGE_MIN_FALL = 20.0;

	/** Clearance kept above the surface when detecting an impact ahead of time. */
	public static final double PRE_IMPACT_CLEARANCE = 0.15;

	/** Extra height added to the downward scan for an upcoming impact. */
	public static final double PRE_IMPACT_SCAN_EXTRA = 0.10;

	/** Divides the fall height into the target bounce height. */
	public static final double BOUNCE_HEIGHT_DIVISOR = 1.6;

	/** Horizontal multiplier for the first jump of a chain. */
	public static final double FIRST_JUMP_HORIZONTAL_MULTIPLIER = 2.5;

	public static final double LEGACY_ALPHA78_SHALLOW_LAUNCH_ANGLE_DEGREES = 30.0;

	/** Launch angle at the shallow end of the aim range. */
	public static final double SHALLOW_LAUNCH_ANGLE_DEGREES = 26.0;

	/** Launch angle at the steep end of the aim range. */
	public static final double STEEP_LAUNCH_ANGLE_DEGREES = 87.0;

	public static final float LEGACY_ALPHA78_AIM_LINE_HORIZONTAL_RATIO = 1.00F;

	public static final float AIM_LINE_MAX_HORIZONTAL_RATIO = 1.0F;

	public static final double CHAIN_HORIZONTAL_RESTORE_MULTIPLIER = 1.0;

	/** Maximum sideways speed per unit of launch speed that a chained jump may keep. */
	public static final double CHAIN_HORIZONTAL_FALL_SPEED_RATIO = 1.5;

	/** Extra lift added towards the shallow end of the launch angle. */
	public static final double HORIZONTAL_AIM_EXTRA_LIFT_RATIO = 0.12;

	/** Floor for the horizontal direction immediately after a launch. */
	public static final double IMPACT_DIRECTION_FALLBACK_SPEED = 0.035;

	/** Total speed from which a jump counts as high momentum. */
	public static final double MOMENTUM_BOOM_TOTAL_SPEED = 1.6;

	/** Durability multiplier for absorbing (crouched) bounces. */
	public static final double CROUCH_DURABILITY_MULTIPLIER = 5.0;

	public static final double CROUCH_SLAM_ARM_MIN_FALL = 3.0;

	public static final double CROUCH_RUMBLE_MIN_FALL = 36.0;

	public static final double CROUCH_SHOCKWAVE_MIN_FALL = 40.0;

	public static final double CROUCH_SHOCKWAVE_HALF_SIZE = 4.0;

	/** Fall-height band that counts as a perfect jump. */
	public static final double PERFECT_JUMP_MIN = 62.5;
	public static final double PERFECT_JUMP_MAX = 65.0;
	public static final double PERFECT_JUMP_TOLERANCE = 1.0;

	public static final double PERSISTANCE_PERFECT_64_MIN = 59.75;
	public static final double PERSISTANCE_PERFECT_64_MAX = 68.75;
	public static final double PERSISTANCE_PERFECT_85_MIN = 78.20;
	public static final double PERSISTANCE_PERFECT_85_MAX = 87.80;

	public static final int MAX_CHAIN_JUMPS = 4;
	public static final int CHAIN_BOUND_MAX_JUMPS = 5;
	public static final int CHAIN_COOLDOWN_TICKS = 60;
	public static final int CHAIN_GROUND_RESET_TICKS = 5;
	public static final int IMPACT_MARK_LIFETIME_TICKS = 60;
	public static final double WALL_BOUNCE_MIN_HORIZONTAL_SPEED = 0.4;
	public static final int PERSISTANCE_WALL_BOUNCES_PER_ROUTE = 2;
	public static final int WALL_BOUNCE_COLLISION_GRACE_TICKS = 5;
	public static final int STUCK_SHOVEL_LOCK_TICKS = 20;
	public static final int LAVA_PROOF_BOUNCES_PER_ROUTE = 2;
	public static final int LILY_PAD_DIP_DOWN_TICKS = 8;
	public static final int LILY_PAD_DIP_HOLD_TICKS = 22;
	public static final int LILY_PAD_DIP_UP_TICKS = 8;
	public static final int LILY_PAD_RESTORE_TICKS = 37;
	public static final double LEAF_ENERGY_LOSS = 2.0;
	public static final int POST_BOUNCE_LEAF_GRACE_TICKS = 30;
	public static final double POST_BOUNCE_LEAF_GRACE_RADIUS = 2.75;
	public static final double WATER_PLUNGE_MIN_FALL = 8.0;
	public static final double WATER_PLUNGE_MIN_DOWNWARD_SPEED = -0.55;
	public static final int WATER_PLUNGE_MAX_TICKS = 18;
	public static final double WATER_PLUNGE_INITIAL_SPEED = 1.65;
	public static final double WATER_PLUNGE_END_SPEED = 0.28;
	public static final double WATER_ENERGY_LOSS_PER_TICK = 1.25;
	public static final double GLASS_BURST_THRESHOLD = 32.0;
	public static final double MASSIVE_GLASS_BURST_THRESHOLD = 90.0;
	public static final double GROUND_QUAKE_THRESHOLD = 90.0;

	private BelvotorRules() {
	}

	/**
	 * Durability cost: one per five blocks up to the safe maximum, plus one per
	 * 1.5 blocks beyond it, multiplied when absorbing.
	 */
	public static int durabilityCost(double fallDistance, boolean absorbing) {
		// Examples: a 10-block fall costs 2. A 1-block fall is clamped to 2 and costs 1. A
		// 70-block fall costs 13 + ceil(6/1.5) = 17, or 85 when absorbing.
		double safeDistance = Mth.clamp(fallDistance, MIN_FALL, SAFE_MAX_FALL);
		int base = Math.max(1, Mth.ceil(safeDistance / 5.0));
		double overload = Math.max(0.0, fallDistance - SAFE_MAX_FALL);
		int overloadCost = Mth.ceil(overload / 1.5);
		int total = base + overloadCost;
		return absorbing ? Math.max(1, Mth.ceil(total * CROUCH_DURABILITY_MULTIPLIER)) : total;
	}

	/** How high the bounce will try to carry you: the capped fall divided by 1.6. */
	public static double targetBounceHeight(double fallDistance) {
		// Falls beyond 64 blocks add nothing to the height: an 80-block fall targets 64/1.6 = 40.
		double safeHeight = Math.min(fallDistance, SAFE_MAX_FALL);
		return safeHeight / BOUNCE_HEIGHT_DIVISOR;
	}

	/** A plain Belvotor target needs a detectable fall of at least two blocks. */
	public static boolean isEnoughForBounce(double fallDistance) {
		return fallDistance >= MIN_FALL;
	}

	/** Rockets also start at exactly two blocks. */
	public static boolean isEnoughForRocketBounce(double fallDistance) {
		return fallDistance >= ROCKET_MIN_FALL;
	}

	public static boolean isEnoughForAnyBounce(double fallDistance, boolean hasLoadedRocket) {
		return isEnoughForAnyBounce(fallDistance, hasLoadedRocket, false);
	}

	/** The padding window lowers the threshold; a loaded rocket does not change it. */
	public static boolean isEnoughForAnyBounce(double fallDistance, boolean hasLoadedRocket, boolean paddingWindow) {
		return fallDistance >= (paddingWindow ? PADDING_MIN_FALL : MIN_FALL);
	}

	/** Converts the nominal rocket bonus height into the upward velocity a rocket adds. */
	public static double rocketBonusVelocity(LivingEntity entity) {
		return launchVelocityForHeight(entity, ROCKET_BONUS_HEIGHT) * ROCKET_POWER_MULTIPLIER;
	}

	/** Upward velocity added by Concordance's final rocket. */
	public static double concordanceFinalRocketBonusVelocity(LivingEntity entity) {
		return launchVelocityForHeight(entity, ROCKET_BONUS_HEIGHT) * CONCORDANCE_FINAL_ROCKET_POWER_MULTIPLIER;
	}

	public static boolean isPerfectJump(double fallDistance) {
		// Both ends of the band are inclusive.
		return fallDistance >= PERFECT_JUMP_MIN && fallDistance <= PERFECT_JUMP_MAX;
	}

	/** Two widened fall-height bands around 64 and 85 blocks. */
	public static boolean isPersistancePerfectJump(double fallDistance) {
		// The bands are written inline (58.85-69.65 and 77.0-89.0, both inclusive), so changing
		// the PERSISTANCE_PERFECT_* constants does not affect this check.
		return (fallDistance >= 58.85 && fallDistance <= 69.65)
				|| (fallDistance >= 77.0 && fallDistance <= 89.0);
	}

	public static boolean isHighMomentum(double horizontalSpeed, double verticalSpeed) {
		return Math.sqrt(horizontalSpeed * horizontalSpeed + verticalSpeed * verticalSpeed) >= MOMENTUM_BOOM_TOTAL_SPEED;
	}

	/**
	 * Maps the pitch above the braced minimum onto a launch angle between the
	 * shallow and steep angles, with smoothstep easing.
	 */
	public static double launchAngleRadians(float pitchDegrees) {
		// A pitch of 70° or less maps to 0 and 90° maps to 1. Smoothstep flattens both ends: a
		// pitch of 80° gives 0.5, which means 56.5°.
		double upwardInput = Mth.clamp((pitchDegrees - BRACED_MIN_PITCH) / 20.0, 0.0, 1.0);
		double steep = upwardInput * upwardInput * (3.0 - 2.0 * upwardInput);
		double degrees = Mth.lerp(steep, SHALLOW_LAUNCH_ANGLE_DEGREES, STEEP_LAUNCH_ANGLE_DEGREES);
		return Math.toRadians(degrees);
	}

	/** Horizontal part of the base speed at the aimed launch angle. */
	public static double aimedHorizontalSpeed(double baseHorizontalSpeed, double baseVerticalSpeed, float pitchDegrees) {
		// The total speed is kept and only redirected, so aiming changes the split between
		// horizontal and vertical speed, not the magnitude.
		double total = Math.hypot(baseHorizontalSpeed, baseVerticalSpeed);
		return total * Math.cos(launchAngleRadians(pitchDegrees));
	}

	/**
	 * Vertical part of the base speed at the aimed launch angle, plus a mild
	 * extra lift that grows towards the shallow end of the angle.
	 */
	public static double aimedVerticalSpeed(double baseHorizontalSpeed, double baseVerticalSpeed, float pitchDegrees) {
		double total = Math.hypot(baseHorizontalSpeed, baseVerticalSpeed);
		double angle = launchAngleRadians(pitchDegrees);
		double base = total * Math.sin(angle);
		double horizontalness = Math.cos(angle);
		// Extra lift is about 10.4% of the total at 26° but only about 0.2% at 87°. Near the
		// shallow end the vertical speed therefore exceeds total·sin(angle), about 0.54·total
		// instead of 0.44·total.
		double extraLift = total * HORIZONTAL_AIM_EXTRA_LIFT_RATIO
				* Math.pow(Mth.clamp(horizontalness, 0.0, 1.0), 1.35);
		return base + extraLift;
	}

	/** Caps preserved horizontal speed at 1.5 times the upward launch speed. */
	public static double limitChainedHorizontalSpeed(double preservedHorizontalSpeed, double launchY) {
		// A zero or negative launch speed allows no horizontal speed at all. A launchY of 0.8 caps
		// horizontal speed at 1.2.
		double fallPoweredCap = Math.max(0.0, launchY) * CHAIN_HORIZONTAL_FALL_SPEED_RATIO;
		return Math.min(Math.max(0.0, preservedHorizontalSpeed), fallPoweredCap);
	}

	/** Downward speed of a water plunge, easing from the initial to the end speed. */
	public static double waterPlungeSpeed(int plungeTick) {
		// Eases linearly from -1.65 at tick 0 to -0.965 at tick 9. From tick 18 on it stays at
		// -0.28.
		double progress = Mth.clamp(plungeTick / (double) WATER_PLUNGE_MAX_TICKS, 0.0, 1.0);
		return -(WATER_PLUNGE_INITIAL_SPEED
				+ (WATER_PLUNGE_END_SPEED - WATER_PLUNGE_INITIAL_SPEED) * progress);
	}

	/**
	 * Solves the launch velocity that reaches the requested apex height for
	 * this entity's gravity attribute.
	 */
	public static double launchVelocityForHeight(LivingEntity entity, double targetHeight) {
		double gravity = entity.getAttributeValue(Attributes.GRAVITY);
		double low = 0.0;
		// Bisects the range 0..5. After 42 halvings the interval is about 1e-12 wide. A target
		// higher than a launch of 5.0 reaches returns about 5.0.
		double high = 5.0;

		for (int i = 0; i < 42; i++) {
			double mid = (low + high) * 0.5;
			if (simulatedRise(mid, gravity) < targetHeight) {
				low = mid;
			} else {
				high = mid;
			}
		}

		return (low + high) * 0.5;
	}

	private static double simulatedRise(double initialVelocity, double gravity) {
		double y = 0.0;
		double velocity = initialVelocity;
		// Each tick moves first, then subtracts gravity and applies 0.98 drag. The rise stops at
		// the apex or after 400 ticks.
		for (int tick = 0; tick < 400 && velocity > 0.0; tick++) {
			y += velocity;
			velocity = (velocity - gravity) * 0.98;
		}
		return y;
	}

	/** Shortest signed yaw distance, so deflection works everywhere, including ±180°. */
	public static float yawDelta(float current, float anchor) {
		// Wraps the difference into ±180°: a current yaw of 170 against an anchor of -170 gives
		// -20, not 340.
		return Mth.wrapDegrees(current - anchor);
	}

}
