/*
 * Keeps short-lived ground impact marks for each player in server memory and draws them as a
 * rotating ring of block particles. add records a mark at age 0, tickOwner ages every mark by one
 * tick, drops those past the lifetime and emits particles for marks in the player's current
 * dimension, and clear discards a player's marks. Marks are never saved.
 */
package com.belvotor.belvotor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BelvotorImpactMarks {
	private BelvotorImpactMarks() {
	}

	/**
	 * Each list belongs to one player UUID and is swapped for a new list on every tick. An entry
	 * is removed once its list empties or clear is called.
	 */
	private static final Map<UUID, List<ImpactMark>> MARKS = new HashMap<>();

	public static void add(ServerPlayer owner, BlockPos pos, BlockState state, double fallDistance) {
		// Strength is fallDistance / 64 clamped to 0.15..1. A 16-block fall gives 0.25, 4 blocks
		// gives 0.0625 raised to 0.15, and 100 blocks caps at 1.
		float strength = (float) Math.min(1.0D, Math.max(0.15D, fallDistance / 64.0D));
		MARKS.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>())
				.add(new ImpactMark(owner.level().dimension(), pos.immutable(), state, 0, strength));
	}

	/**
	 * Meant to be called once per tick for each player. Every call adds one tick of age, so
	 * calling it more often makes marks fade faster.
	 */
	public static void tickOwner(ServerPlayer owner) {
		List<ImpactMark> marks = MARKS.get(owner.getUUID());
		if (marks == null || marks.isEmpty()) {
			return;
		}

		Iterator<ImpactMark> iterator = marks.iterator();
		// Records are immutable, so each surviving mark is rebuilt with the new age and collected
		// in a fresh list that replaces the old one.
		List<ImpactMark> replacement = new ArrayList<>(marks.size());
		while (iterator.hasNext()) {
			ImpactMark mark = iterator.next();
			int age = mark.age + 1;
			// A mark survives while its age stays between 1 and IMPACT_MARK_LIFETIME_TICKS
			// inclusive.
			if (age > BelvotorRules.IMPACT_MARK_LIFETIME_TICKS) {
				continue;
			}

			ImpactMark updated = new ImpactMark(mark.dimension, mark.pos, mark.state, age, mark.strength);
			replacement.add(updated);
			// Marks in another dimension keep aging and expiring but spawn no particles.
			if (!owner.level().dimension().equals(mark.dimension)) {
				continue;
			}

			// Particles are emitted less often as the mark ages.
			int interval = age < 24 ? 3 : age < 46 ? 5 : 7;
			if (age % interval == 0) {
				// owner is a ServerPlayer, so its level is a ServerLevel.
				spawnMark((ServerLevel) owner.level(), updated);
			}
		}

		// Dropping the empty entry keeps the map from holding an empty list for every player who
		// ever landed.
		if (replacement.isEmpty()) {
			MARKS.remove(owner.getUUID());
		} else {
			MARKS.put(owner.getUUID(), replacement);
		}
	}

	private static void spawnMark(ServerLevel level, ImpactMark mark) {
		// life falls linearly from about 1 to 0 over the mark's lifetime.
		float life = 1.0F - mark.age / (float) BelvotorRules.IMPACT_MARK_LIFETIME_TICKS;
		// The radius grows with strength from 0.39 at the minimum of 0.15 up to 0.70 at 1.0, and
		// strength 0.5 gives 0.47.
		double radius = 0.24D + mark.strength * 0.46D;
		// Particles sit just above the top face of the impacted block.
		double y = mark.pos.getY() + 1.015D;
		BlockParticleOption blockParticle = new BlockParticleOption(ParticleTypes.BLOCK, mark.state);

		// Stronger impacts get more ring points, for example strength 0.5 gives 8.
		int points = mark.strength > 0.75F ? 10 : mark.strength > 0.4F ? 8 : 6;
		for (int i = 0; i < points; i++) {
			// The ring turns by 0.018 radians for each tick of age.
			double angle = Math.PI * 2.0D * i / points + mark.age * 0.018D;
			double x = mark.pos.getX() + 0.5D + Math.cos(angle) * radius;
			double z = mark.pos.getZ() + 0.5D + Math.sin(angle) * radius;
			level.sendParticles(blockParticle, x, y, z, 1, 0.015D, 0.005D, 0.015D, 0.005D);
		}

		// Combined with tickOwner's intervals, this runs only at ages that are also multiples of
		// the current interval, such as age 40 with interval 5. The count is max(1, floor(3 *
		// strength * life)), so strength 1 with life 0.5 gives 1.
		if (mark.age % 20 == 0 && life > 0.2F) {
			level.sendParticles(ParticleTypes.DUST_PLUME,
					mark.pos.getX() + 0.5D, y + 0.02D, mark.pos.getZ() + 0.5D,
					Math.max(1, (int) (3.0F * mark.strength * life)),
					radius * 0.55D, 0.015D, radius * 0.55D, 0.01D);
		}
	}

	/**
	 * Removes all of a player's marks at once, whatever their age.
	 */
	public static void clear(UUID owner) {
		MARKS.remove(owner);
	}

	/**
	 * The dimension is stored so that marks are drawn only in the level where they were made.
	 */
	private record ImpactMark(
			ResourceKey<Level> dimension,
			BlockPos pos,
			BlockState state,
			int age,
			float strength) {
	}
}
