/*
 * Draws server-side pastel particle trails: a short trail behind a player after startAssist, and
 * per-rocket trails for celebration rockets registered with trackCelebrationRocket, each ending in
 * a shaped particle pop. State lives in two static maps keyed by the player's UUID. tickOwner must
 * run once per tick for a player to advance, draw and expire that player's entries, and clear
 * drops both. The records are immutable, so each tick stores new copies with one fewer remaining
 * tick and one more age.
 */
package com.belvotor.belvotor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side pastel particle paths for rocket-assisted launches and celebration rockets.
 */
public final class BelvotorRocketTrails {
	/**
	 * A celebration trail is drawn for ages 0 to 279, so a popAge of 280 or more expires the
	 * rocket's trail without a pop.
	 */
	private static final int CELEBRATION_TRAIL_TICKS = 280;
	private static final int ASSIST_TRAIL_TICKS = 90;

	/**
	 * One assist trail per player; calling startAssist again replaces it and restarts the count.
	 */
	private static final Map<UUID, AssistTrail> ASSIST = new HashMap<>();
	/**
	 * Entries leave a player's list when the rocket expires, vanishes, dies or pops; the map entry
	 * goes once the list is empty.
	 */
	private static final Map<UUID, List<RocketTrail>> CELEBRATION = new HashMap<>();

	// Pastel palette shared by assist trails, celebration trails and pops.
	private static final Vector3f[] PASTEL = new Vector3f[] {
			new Vector3f(1.00f, 0.62f, 0.68f),
			new Vector3f(1.00f, 0.76f, 0.56f),
			new Vector3f(1.00f, 0.95f, 0.66f),
			new Vector3f(0.68f, 0.96f, 0.76f),
			new Vector3f(0.55f, 0.90f, 1.00f),
			new Vector3f(0.70f, 0.72f, 1.00f),
			new Vector3f(0.94f, 0.68f, 1.00f)
	};

	private BelvotorRocketTrails() {
	}

	public static void startAssist(ServerPlayer player) {
		ASSIST.put(player.getUUID(), new AssistTrail(ASSIST_TRAIL_TICKS, 0));
	}

	/**
	 * floorMod keeps negative indices in range (colour -1 becomes 6, shape -1 becomes 3), and
	 * popAge is raised to at least 12 ticks.
	 */
	public static void trackCelebrationRocket(ServerPlayer owner, FireworkRocketEntity rocket, int colourIndex, int shapeIndex, int popAge, boolean elegant, boolean silent) {
		CELEBRATION.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>()).add(new RocketTrail(
				rocket.getUUID(),
				CELEBRATION_TRAIL_TICKS,
				0,
				Math.floorMod(colourIndex, PASTEL.length),
				Math.floorMod(shapeIndex, 4),
				Math.max(12, popAge),
				elegant,
				silent));
	}

	/**
	 * The assist and celebration passes are independent; each returns early when the player has no
	 * entry.
	 */
	public static void tickOwner(ServerPlayer player) {
		tickAssist(player);
		tickCelebrationRockets(player);
	}

	private static void tickAssist(ServerPlayer player) {
		AssistTrail trail = ASSIST.get(player.getUUID());
		if (trail == null) return;

		// Starting from 90, the trail draws on ages 0 to 89 and is removed on the next tick, or as
		// soon as the player is on the ground.
		int remaining = trail.remainingTicks - 1;
		if (remaining < 0 || player.onGround()) {
			ASSIST.remove(player.getUUID());
			return;
		}

		ServerLevel level = (ServerLevel) player.level();
		Vec3 movement = player.getDeltaMovement();
		// When nearly still, the direction falls back to straight up, so "behind" points downward.
		Vec3 direction = movement.lengthSqr() > 1.0E-5 ? movement.normalize() : new Vec3(0.0, 1.0, 0.0);
		Vec3 behind = direction.scale(-0.95);
		Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
		// Perpendicular horizontal axis for spreading particles sideways; falls back to the x axis
		// during purely vertical motion.
		Vec3 sideAxis = horizontal.lengthSqr() > 1.0E-5 ? new Vec3(-horizontal.z, 0.0, horizontal.x).normalize() : new Vec3(1.0, 0.0, 0.0);
		// Fraction of life left, from 89/90 towards 0, shrinking dust size from about 1.5 to 1.15.
		float life = remaining / (float) ASSIST_TRAIL_TICKS;
		// Density tapers with age: 4 particles per tick for ages 0–27, 3 for 28–61, then 1.
		int count = trail.age < 28 ? 4 : trail.age < 62 ? 3 : 1;

		for (int i = 0; i < count; i++) {
			// Centres the row on the player: with count 4 the offsets are -0.27, -0.09, 0.09 and
			// 0.27, plus up to ±0.08 jitter.
			double side = (i - (count - 1) * 0.5) * 0.18 + (player.getRandom().nextDouble() - 0.5) * 0.16;
			Vec3 spawn = player.position().add(0.0, 0.65 + player.getRandom().nextDouble() * 0.75, 0.0)
					.add(behind.scale(0.55 + player.getRandom().nextDouble() * 0.55))
					.add(sideAxis.scale(side));
			level.sendParticles(ParticleTypes.FIREWORK, spawn.x, spawn.y, spawn.z, 1, -direction.x * 0.08, -direction.y * 0.04, -direction.z * 0.08, 0.02);
			// The colour steps through the palette with age; the i * 2 offset makes neighbouring
			// particles differ.
			Vector3f colour = PASTEL[(trail.age + i * 2) % PASTEL.length];
			DustParticleOptions dust = new DustParticleOptions(colour, 1.15f + life * 0.35f);
			level.sendParticles(dust, spawn.x, spawn.y, spawn.z, 1, 0.035, 0.035, 0.035, 0.012);
		}

		// End-rod sparks every third tick and gusts every fifth add accents on top of the
		// per-particle trail.
		if (trail.age % 3 == 0) {
			Vec3 spark = player.position().add(behind).add(0.0, 0.9, 0.0);
			level.sendParticles(ParticleTypes.END_ROD, spark.x, spark.y, spark.z, 1, 0.08, 0.08, 0.08, 0.015);
		}
		if (trail.age % 5 == 0) {
			Vec3 gust = player.position().add(behind.scale(0.7)).add(0.0, 0.7, 0.0);
			level.sendParticles(ParticleTypes.SMALL_GUST, gust.x, gust.y, gust.z, 1, 0.12, 0.09, 0.12, 0.02);
		}

		ASSIST.put(player.getUUID(), new AssistTrail(remaining, trail.age + 1));
	}

	private static void tickCelebrationRockets(ServerPlayer owner) {
		List<RocketTrail> trails = CELEBRATION.get(owner.getUUID());
		if (trails == null || trails.isEmpty()) return;

		ServerLevel level = (ServerLevel) owner.level();
		Iterator<RocketTrail> iterator = trails.iterator();
		// Survivors are copied into a new list; skipping an entry with continue is what removes
		// it.
		List<RocketTrail> replacements = new ArrayList<>(trails.size());
		while (iterator.hasNext()) {
			RocketTrail trail = iterator.next();
			int remaining = trail.remainingTicks - 1;
			Entity entity = level.getEntity(trail.rocketId);
			// A rocket that is missing from the level, not a firework, dead or out of time loses
			// its trail.
			if (remaining < 0 || !(entity instanceof FireworkRocketEntity rocket) || !rocket.isAlive()) {
				continue;
			}

			Vec3 movement = rocket.getDeltaMovement();
			// A zero direction leaves the tail exactly at the rocket's position.
			Vec3 direction = movement.lengthSqr() > 1.0E-5 ? movement.normalize() : Vec3.ZERO;
			Vec3 tail = rocket.position().subtract(direction.scale(0.32));
			Vector3f colour = PASTEL[trail.colourIndex];
			DustParticleOptions dust = new DustParticleOptions(colour, trail.elegant ? 1.42f : 1.25f);
			level.sendParticles(dust, tail.x, tail.y, tail.z, trail.elegant ? 3 : 2, 0.065, 0.065, 0.065, 0.020);
			level.sendParticles(ParticleTypes.FIREWORK, tail.x, tail.y, tail.z, trail.elegant ? 2 : 1, 0.03, 0.03, 0.03, 0.012);
			// True for ages 0, 1, 4, 5, 8, 9…, giving a two-on, two-off sparkle.
			if ((trail.age & 2) == 0) {
				level.sendParticles(ParticleTypes.END_ROD, tail.x, tail.y, tail.z, 1, 0.028, 0.028, 0.028, 0.010);
			}

			// The pop replaces the rocket's own ending: the rocket is discarded and its trail
			// dropped here.
			if (trail.age >= trail.popAge) {
				if (!trail.silent) level.broadcastEntityEvent(rocket, (byte) 17);
				spawnCelebrationPop(level, owner, rocket.position(), trail);
				rocket.discard();
				continue;
			}

			replacements.add(new RocketTrail(trail.rocketId, remaining, trail.age + 1, trail.colourIndex, trail.shapeIndex, trail.popAge, trail.elegant, trail.silent));
		}

		// Replacing the list keeps later ticks from seeing the old records.
		if (replacements.isEmpty()) CELEBRATION.remove(owner.getUUID());
		else CELEBRATION.put(owner.getUUID(), replacements);
	}

	private static void spawnCelebrationPop(ServerLevel level, ServerPlayer owner, Vec3 center, RocketTrail trail) {
		Vector3f primary = PASTEL[trail.colourIndex];
		// Secondary colour sits two palette steps on, wrapping: index 6 pairs with index 1.
		Vector3f secondary = PASTEL[(trail.colourIndex + 2) % PASTEL.length];
		DustParticleOptions primaryDust = new DustParticleOptions(primary, trail.elegant ? 1.75f : 1.50f);
		DustParticleOptions secondaryDust = new DustParticleOptions(secondary, trail.elegant ? 1.55f : 1.35f);

		if (!trail.silent) {
			level.playSound(null, center.x, center.y, center.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS,
					trail.elegant ? 0.44f : 0.34f, 1.05f + owner.getRandom().nextFloat() * 0.30f);
		}

		// Only the ring shape uses steps; the other shapes size themselves.
		int steps = trail.elegant ? 30 : 22;
		// Shape 0 is a flat ring, 1 a rising five-armed star, 2 a random shell, and anything else
		// a mirrored double spiral.
		switch (trail.shapeIndex) {
			case 0 -> {
				double radius = trail.elegant ? 2.45 : 2.05;
				for (int i = 0; i < steps; i++) {
					double angle = Math.PI * 2.0 * i / steps;
					spawnShapePoint(level, owner, primaryDust, center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
				}
			}
			case 1 -> {
				int arms = 5;
				int perArm = trail.elegant ? 7 : 5;
				for (int arm = 0; arm < arms; arm++) {
					// The first arm points along -z (angle -π/2) and the arms are 72 degrees
					// apart.
					double angle = -Math.PI / 2.0 + arm * (Math.PI * 2.0 / arms);
					for (int step = 1; step <= perArm; step++) {
						double radius = 0.38 * step;
						spawnShapePoint(level, owner, step % 2 == 0 ? secondaryDust : primaryDust,
								center.add(Math.cos(angle) * radius, 0.05 * step, Math.sin(angle) * radius));
					}
				}
			}
			case 2 -> {
				int count = trail.elegant ? 38 : 28;
				for (int i = 0; i < count; i++) {
					double yaw = owner.getRandom().nextDouble() * Math.PI * 2.0;
					double pitch = (owner.getRandom().nextDouble() - 0.5) * Math.PI;
					// Points sit between 65% and 100% of the maximum radius, so the shell has
					// thickness.
					double radius = (trail.elegant ? 2.55 : 2.10) * (0.65 + owner.getRandom().nextDouble() * 0.35);
					Vec3 point = center.add(Math.cos(pitch) * Math.cos(yaw) * radius, Math.sin(pitch) * radius, Math.cos(pitch) * Math.sin(yaw) * radius);
					spawnShapePoint(level, owner, i % 3 == 0 ? secondaryDust : primaryDust, point);
				}
			}
			default -> {
				int count = trail.elegant ? 34 : 24;
				for (int i = 0; i < count; i++) {
					// t runs 0 to 1 across the points; the max guards a division by zero.
					double t = i / (double) Math.max(1, count - 1);
					// Two full turns; the radius grows from 0.35 to 2.30, or to 2.70 when elegant.
					double angle = t * Math.PI * 4.0;
					double radius = 0.35 + t * (trail.elegant ? 2.35 : 1.95);
					for (int sign : new int[] {-1, 1}) {
						// The sign mirrors both the y offset and the z axis, giving two opposite
						// spirals in the two dust colours.
						Vec3 point = center.add(Math.cos(angle) * radius, (t - 0.5) * sign * 1.15, Math.sin(angle) * radius * sign);
						spawnShapePoint(level, owner, sign > 0 ? primaryDust : secondaryDust, point);
					}
				}
			}
		}

		level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, trail.elegant ? 18 : 12, 0.55, 0.40, 0.55, 0.095);
		level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, trail.elegant ? 8 : 5, 0.38, 0.32, 0.38, 0.055);
	}

	private static void spawnShapePoint(ServerLevel level, ServerPlayer owner, DustParticleOptions dust, Vec3 point) {
		level.sendParticles(dust, point.x, point.y, point.z, 1, 0.035, 0.035, 0.035, 0.012);
		// About 35% of shape points also get a firework spark.
		if (owner.getRandom().nextFloat() < 0.35f) {
			level.sendParticles(ParticleTypes.FIREWORK, point.x, point.y, point.z, 1, 0.015, 0.015, 0.015, 0.008);
		}
	}

	/**
	 * Drops a player's assist and celebration state without drawing anything.
	 */
	public static void clear(UUID playerId) {
		ASSIST.remove(playerId);
		CELEBRATION.remove(playerId);
	}

	private record AssistTrail(int remainingTicks, int age) {
	}

	private record RocketTrail(UUID rocketId, int remainingTicks, int age, int colourIndex,
	                           int shapeIndex, int popAge, boolean elegant, boolean silent) {
	}
}
