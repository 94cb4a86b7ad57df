package com.belvotor.belvotor;
import com.belvotor.belvotor.network.RitualMusicPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class BelvotorEvents {
	private static final int OMINOUS_TRIAL_STORM_TICKS = 700;
	private static final double OMINOUS_TRIAL_ARENA_RADIUS = 14.0D;

	private static final int RITUAL_BORDER_SIDE_FIREWORKS_INTERVAL = 36;
	// Placed arena bar positions, per dimension and ritual origin.
	private static final Map<ResourceKey<Level>, Map<BlockPos, List<BlockPos>>> RITUAL_ARENA_BARS = new HashMap<>();

	private static void beginOminousStormTrial(ServerLevel level, BlockPos pos, ActiveStuckShovel stuck, long now) {
		stuck.stormTrialActive = true;
		stuck.trialStartTick = now;
		// The first offering comes 45 to 99 ticks after the start, and the first corruption comes
		// 24 to 41 ticks after it.
		stuck.nextBoneTick = now + 45L + level.getRandom().nextInt(55);
		stuck.nextCorruptionTick = now + 24 + level.getRandom().nextInt(18);
		stuck.rimLightningTriggered = false;
		stuck.arenaLocked = false;
		stuck.ritualEnemyTarget = 0;
		stuck.ritualEnemiesSpawned = 0;
		stuck.ritualWave = 1;
		// Long.MAX_VALUE blocks enemy spawning until the combat setup sets a real tick. A value of
		// -1 marks the next wave as unscheduled.
		stuck.nextEnemySpawnTick = Long.MAX_VALUE;
		stuck.nextWaveTick = -1L;
		stuck.awaitingFinalGaze = false;
		stuck.trialMusicFading = false;
		stuck.finalGazeTicks = 0;
		stuck.finalFocusCompleted = false;
		stuck.failed = false;
		if (stuck.torqueBossBar != null) stuck.torqueBossBar.removeAllPlayers();
		stuck.torqueBossId = null;
		stuck.torqueBossBar = null;
		stuck.torqueHalfWaveTriggered = false;
		stuck.nextTorqueAmbientTick = now + 80L;
		stuck.ritualEnemyIds.clear();
		stuck.ritualParticipantIds.clear();
		stuck.deadRitualParticipantIds.clear();
		spawnFloatingOminousRitualLanterns(level, pos, stuck, now);
		spawnOminousTrialOffering(level, pos, stuck, now, Items.BONE);
		spawnOminousTrialOffering(level, pos, stuck, now, Items.FERMENTED_SPIDER_EYE);
		spawnOminousTrialOffering(level, pos, stuck, now, Items.SKELETON_SKULL);
		broadcastRitualMusic(level, new RitualMusicPayload(2, pos.getX(), pos.getY(), pos.getZ()), pos, 96.0D);
		level.playSound(null, pos, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), SoundSource.AMBIENT, 0.55F, 0.7F);
		spawnOminousTrialFireworks(level, pos, 34, false);
	}

	private static void tickOminousStormTrial(ServerLevel level, BlockPos pos, ActiveStuckShovel stuck, long now) {
		tickRitualLanterns(level, stuck, now);
		tickRitualOfferings(level, stuck, now);
		// The clamp keeps the elapsed time at zero or above if now is earlier than the start tick.
		long ritualElapsed = Math.max(0L, now - stuck.trialStartTick);
		spawnRitualBorderParticles(level, pos, now, ritualElapsed);
		defuseCreepersDuringRitual(level, pos);
		for (ServerPlayer participant : ritualPlayersInCircle(level, pos)) stuck.ritualParticipantIds.add(participant.getUUID());
		// This only fails once someone has joined and every joined player has died. An empty
		// participant set never fails here.
		if (!stuck.ritualParticipantIds.isEmpty() && stuck.deadRitualParticipantIds.containsAll(stuck.ritualParticipantIds)) {
			failOminousStormTrial(level, pos, stuck);
			return;
		}
		if (stuck.completionTick > 0L) {
			// A completion countdown set before the final focus is done is cancelled, and the
			// trial drops back to waiting for the gaze.
			if (!stuck.finalFocusCompleted) {
				stuck.completionTick = -1L;
				stuck.awaitingFinalGaze = true;
				stuck.finalGazeTicks = 0;
				return;
			}
			if (now % 3 == 0) spawnOminousTrialFireworks(level, pos, 14, true);
			if (now >= stuck.completionTick) {
				clearRitualLanterns(level, stuck);
				clearRitualOfferings(level, stuck);
				awakenOminousStuckShovel(level, pos, stuck);
				stuck.completionTick = -1L;
				stuck.stormTrialActive = false;
			}
			return;
		}
		long elapsed = ritualElapsed;
		boolean combatPhase = elapsed >= OMINOUS_TRIAL_STORM_TICKS;
		// Worked example: at elapsed 350, buildup is 0.5, which gives 3 attempts with a 28-tick
		// delay. Just before 700, it gives 4 attempts with about a 12-tick delay.
		float buildup = Mth.clamp(elapsed / (float) OMINOUS_TRIAL_STORM_TICKS, 0.0F, 1.0F);
		if (now >= stuck.nextCorruptionTick) {
			final int attempts;
			final int nextDelay;
			if (!combatPhase) {
				attempts = 1 + Mth.floor(buildup * 4.0F);
				nextDelay = Math.max(8, Math.round(44.0F - buildup * 32.0F));
			} else if (stuck.ritualWave >= 2) {
				attempts = 8;
				nextDelay = 5 + level.getRandom().nextInt(5);
			} else {
				attempts = 5;
				nextDelay = 8 + level.getRandom().nextInt(7);
			}
			corruptOminousTrialGround(level, pos, attempts);
			stuck.nextCorruptionTick = now + nextDelay;
		}
		if (now >= stuck.nextBoneTick) {
			Item offering = switch (level.getRandom().nextInt(3)) {
				case 1 -> Items.FERMENTED_SPIDER_EYE;
				case 2 -> Items.SKELETON_SKULL;
				default -> Items.BONE;
			};
			spawnOminousTrialOffering(level, pos, stuck, now, offering);
			// Offerings come every 38 to 92 ticks in combat and every 55 to 109 ticks before it.
			stuck.nextBoneTick = now + (combatPhase ? 38 : 55) + level.getRandom().nextInt(55);
		}
		if (!combatPhase) {
			keepRitualEnemiesInsideInnerRing(level, pos, stuck);
			// After 200 of the 700 build-up ticks, 500 ticks remain, which is 25 seconds at 20
			// ticks per second.
			if (!stuck.entryWarningSent && elapsed >= 200L) {
				stuck.entryWarningSent = true;
				Component warning = Component.literal("25 seconds left for players to enter arena.");
				Vec3 centre = Vec3.atCenterOf(pos);
				for (ServerPlayer player : level.players()) {
					if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(centre) <= 128.0D * 128.0D) {
						// Fade in over 30 ticks, hold for 100, fade out over 30. The empty title
						// is sent because the subtitle is only shown along with a title.
						player.connection.send(new ClientboundSetTitlesAnimationPacket(30, 20 * 5, 30));
						player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
						player.connection.send(new ClientboundSetSubtitleTextPacket(warning));
					}
				}
			}
			long remaining = OMINOUS_TRIAL_STORM_TICKS - elapsed;
			long pulseInterval = remaining <= 200L ? 8L : remaining <= 600L ? 14L : 26L;
			if (now % pulseInterval == 0L) {
				int count = remaining <= 200L ? 16 : remaining <= 600L ? 11 : 7;
				spawnOminousTrialFireworks(level, pos, count, remaining <= 80L);
			}
			return;
		}
		// This runs once, on the first combat tick. arenaLocked is true only if at least one bar
		// was placed, and the bars are kept by dimension and origin.
		if (!stuck.rimLightningTriggered) {
			stuck.rimLightningTriggered = true;
			spawnRitualRimLightning(level, pos);
			List<BlockPos> bars = placeRitualArenaBars(level, pos);
			stuck.arenaLocked = !bars.isEmpty();
			if (!bars.isEmpty()) RITUAL_ARENA_BARS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>())
					.put(pos.immutable(), bars);
			List<ServerPlayer> participants = ritualPlayersInCircle(level, pos);
			// Bars are already placed before this empty check, so a trial that fails here still
			// leaves its bars recorded.
			if (participants.isEmpty()) {
				failOminousStormTrial(level, pos, stuck);
				return;
			}
			for (ServerPlayer participant : participants) stuck.ritualParticipantIds.add(participant.getUUID());
			stuck.ritualWave = 1;
			// One player gives 8 enemies, two give 10, and three or more give 12.
			stuck.ritualEnemyTarget = Mth.clamp(6 + participants.size() * 2, 8, 12);
			stuck.ritualEnemiesSpawned = 0;
			for (int spawnIndex = 0; spawnIndex < stuck.ritualEnemyTarget; spawnIndex++) {
				if (spawnRitualEnemy(level, pos, spawnIndex, false)) stuck.ritualEnemiesSpawned++;
			}
			// Spawns that failed are retried through the ongoing spawn path starting 10 ticks
			// later.
			stuck.nextEnemySpawnTick = stuck.ritualEnemiesSpawned < stuck.ritualEnemyTarget ? now + 10L : Long.MAX_VALUE;
			level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.25F, 0.56F);
			level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.42F, 0.48F);
		}
		tickRitualEnemies(level, pos, stuck, now);
		if (now % (stuck.ritualWave >= 2 ? 5L : 8L) == 0L) {
			spawnOminousTrialFireworks(level, pos, stuck.ritualWave >= 2 ? 13 : 9, false);
		}
		if (now % RITUAL_BORDER_SIDE_FIREWORKS_INTERVAL == 0L) spawnRitualSideFireworks(level, pos, stuck.ritualWave);
	}

	private static void spawnRitualRimLightning(ServerLevel level, BlockPos origin) {
		double startAngle = level.getRandom().nextDouble() * Math.PI * 2.0D;
		for (int i = 0; i < 6; i++) {
			double angle = startAngle + (i * Math.PI * 2.0D / 6.0D);
			// The +0.5 offsets centre the strikes on the origin block. The heightmap then puts
			// each bolt on the top surface.
			int x = Mth.floor(origin.getX() + 0.5D + Math.cos(angle) * OMINOUS_TRIAL_ARENA_RADIUS);
			int z = Mth.floor(origin.getZ() + 0.5D + Math.sin(angle) * OMINOUS_TRIAL_ARENA_RADIUS);
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
			if (bolt == null) continue;
			bolt.moveTo(x + 0.5D, y, z + 0.5D);
			// A visual-only bolt sets no fire and deals no damage.
			bolt.setVisualOnly(true);
			level.addFreshEntity(bolt);
		}
		level.playSound(null, origin, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 2.0F, 0.68F);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.getX() + 0.5D, origin.getY() + 2.0D, origin.getZ() + 0.5D,
			80, OMINOUS_TRIAL_ARENA_RADIUS, 2.0D, OMINOUS_TRIAL_ARENA_RADIUS, 0.05D);
	}

	private static List<BlockPos> placeRitualArenaBars(ServerLevel level, BlockPos origin) {
		List<BlockPos> placed = new ArrayList<>();
		placeRitualRing(level, origin, OMINOUS_TRIAL_ARENA_RADIUS, Blocks.IRON_BARS, 4, placed);
		placeRitualRing(level, origin, 20.0D, Blocks.BARRIER, 7, placed);
		return placed;
	}

	private static void placeRitualRing(ServerLevel level, BlockPos origin, double radius, Block block, int height, List<BlockPos> placed) {
		int scan = Mth.ceil(radius + 0.75D);
		for (int dx = -scan; dx <= scan; dx++) {
			for (int dz = -scan; dz <= scan; dz++) {
				double distance = Math.hypot(dx, dz);
				// This keeps cells whose distance lies within 0.52 of the radius, a band about one
				// block wide. The scan bound in the line above covers it: radius 14 gives 15 and
				// radius 20 gives 21.
				if (Math.abs(distance - radius) > 0.52D) continue;
				int x = origin.getX() + dx;
				int z = origin.getZ() + dz;
				int feetY = ritualTerrainSurfaceY(level, origin, x, z);
				for (int dy = 0; dy < height; dy++) {
					BlockPos target = new BlockPos(x, feetY + dy, z);
					BlockState existing = level.getBlockState(target);
					// Solid blocks are left in place and not recorded, so the list holds only
					// positions this code actually set.
					if (!existing.isAir() && !existing.getCollisionShape(level, target).isEmpty()) continue;
					// This uses only UPDATE_CLIENTS, so neighbouring blocks receive no update.
					level.setBlock(target, block.defaultBlockState(), Block.UPDATE_CLIENTS);
					placed.add(target.immutable());
				}
			}
		}
	}

	/**
	 * Scans downward from origin.Y+12 to origin.Y-12, clamped to the build limits. It returns the
	 * first spot whose ground collides and whose feet and head cells do not. Barriers and iron
	 * bars are never ground and always count as passable, so bars already placed do not lift later
	 * rings or teleports. If nothing qualifies, it falls back to origin.Y+1.
	 */
	private static int ritualTerrainSurfaceY(ServerLevel level, BlockPos origin, int x, int z) {
		int top = Math.min(level.getMaxBuildHeight() - 3, origin.getY() + 12);
		int bottom = Math.max(level.getMinBuildHeight() + 1, origin.getY() - 12);
		for (int y = top; y >= bottom; y--) {
			BlockPos groundPos = new BlockPos(x, y, z);
			BlockState ground = level.getBlockState(groundPos);
			if (ground.is(Blocks.BARRIER) || ground.is(Blocks.IRON_BARS) || ground.getCollisionShape(level, groundPos).isEmpty()) continue;
			BlockPos feet = groundPos.above();
			BlockPos head = feet.above();
			BlockState feetState = level.getBlockState(feet);
			BlockState headState = level.getBlockState(head);
			boolean feetFree = feetState.is(Blocks.BARRIER) || feetState.is(Blocks.IRON_BARS) || feetState.getCollisionShape(level, feet).isEmpty();
			boolean headFree = headState.is(Blocks.BARRIER) || headState.is(Blocks.IRON_BARS) || headState.getCollisionShape(level, head).isEmpty();
			if (feetFree && headFree) return y + 1;
		}
		return origin.getY() + 1;
	}

	private static void tickRitualEnemies(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
		// Ids that no longer resolve to a living entity are dropped first, so the clear check
		// below counts only living enemies.
		stuck.ritualEnemyIds.removeIf(id -> {
			Entity entity = level.getEntity(id);
			return !(entity instanceof LivingEntity living) || !living.isAlive();
		});
		keepRitualEnemiesInsideInnerRing(level, origin, stuck);
		tickRitualShovelBouncers(level, origin, stuck, now);
		tickRitualEnemyRecentering(level, origin, stuck, now);
		tickTorqueBoss(level, origin, stuck, now);
		if (now % 8L == 0L) {
			for (UUID id : stuck.ritualEnemyIds) {
				Entity entity = level.getEntity(id);
				if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
				level.sendParticles(ParticleTypes.OMINOUS_SPAWNING,
					living.getX(), living.getY() + living.getBbHeight() * 0.58D, living.getZ(),
					stuck.ritualWave >= 3 ? 4 : 2, living.getBbWidth() * 0.38D, living.getBbHeight() * 0.28D, living.getBbWidth() * 0.38D, 0.006D);
				level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
					living.getX(), living.getY() + 0.18D, living.getZ(),
					stuck.ritualWave >= 3 ? 2 : 1, living.getBbWidth() * 0.30D, 0.12D, living.getBbWidth() * 0.30D, 0.004D);
			}
		}
		// While the final gaze is pending, no enemies spawn and no wave advances.
		if (stuck.awaitingFinalGaze) {
			tickFinalRitualGaze(level, origin, stuck);
			return;
		}
		if (stuck.ritualEnemiesSpawned < stuck.ritualEnemyTarget && now >= stuck.nextEnemySpawnTick) {
			boolean spawned = stuck.ritualWave >= 3
				? spawnRitualBossZombie(level, origin)
				: spawnRitualEnemy(level, origin, stuck.ritualEnemiesSpawned, stuck.ritualWave >= 2);
			if (spawned) stuck.ritualEnemiesSpawned++;
			// The delay advances even when a spawn fails, so a failure is retried after the same
			// gap.
			stuck.nextEnemySpawnTick = now + (stuck.ritualWave >= 2 ? 42L : 30L);
		}
		boolean waveCleared = stuck.ritualEnemiesSpawned >= stuck.ritualEnemyTarget && stuck.ritualEnemyIds.isEmpty();
		if (!waveCleared) return;
		if (stuck.ritualWave == 1) {
			// A negative nextWaveTick means no transition is scheduled yet. The first cleared tick
			// schedules one and plays the cue only once.
			if (stuck.nextWaveTick < 0L) {
				stuck.nextWaveTick = now + 80L;
				level.playSound(null, origin, SoundEvents.OMINOUS_BOTTLE_DISPOSE, SoundSource.HOSTILE, 1.0F, 0.55F);
				level.sendParticles(ParticleTypes.SOUL,
					origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D,
					45, 6.0D, 0.7D, 6.0D, 0.035D);
			}
			if (now >= stuck.nextWaveTick) {
				stuck.ritualWave = 2;
				// The count uses every player who ever joined, dead ones included. One player
				// gives 4 enemies, and four or more give 7.
				stuck.ritualEnemyTarget = Mth.clamp(3 + stuck.ritualParticipantIds.size(), 4, 7);
				stuck.ritualEnemiesSpawned = 0;
				stuck.nextEnemySpawnTick = now + 12L;
				stuck.nextWaveTick = -1L;
				level.playSound(null, origin, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.78F, 0.66F);
			}
			return;
		}
		if (stuck.ritualWave == 2) {
			if (stuck.nextWaveTick < 0L) {
				stuck.nextWaveTick = now + 100L;
				spawnOminousTrialFireworks(level, origin, 92, true);
				level.playSound(null, origin, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 1.15F, 0.72F);
				level.playSound(null, origin, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 0.82F, 0.52F);
			}
			if (now >= stuck.nextWaveTick) {
				stuck.ritualWave = 3;
				stuck.ritualEnemyTarget = 1;
				stuck.ritualEnemiesSpawned = 0;
				stuck.nextEnemySpawnTick = now + 18L;
				stuck.nextWaveTick = -1L;
				level.playSound(null, origin, SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 0.72F, 0.45F);
				level.playSound(null, origin, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.74F, 0.78F);
			}
			return;
		}
		// Clearing wave 3 leads to the final gaze, and the music fade payload is sent only once.
		clearTorqueBossState(level, stuck);
		stuck.awaitingFinalGaze = true;
		stuck.finalGazeTicks = 0;
		if (!stuck.trialMusicFading) {
			stuck.trialMusicFading = true;
			broadcastRitualMusic(level, new RitualMusicPayload(3, origin.getX(), origin.getY(), origin.getZ()), origin, 96.0D);
		}
		level.playSound(null, origin, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 0.82F, 0.62F);
		tickFinalRitualGaze(level, origin, stuck);
	}

	private static void keepRitualEnemiesInsideInnerRing(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck) {
		if (stuck.ritualEnemyIds.isEmpty()) return;
		double centreX = origin.getX() + 0.5D;
		double centreZ = origin.getZ() + 0.5D;
		double maxRadius = 12.65D;
		double returnRadius = 12.1D;
		// 12.65 squared is 160.0225, so this test checks the same limit as maxRadius without
		// taking a square root for every enemy.
		double maxRadiusSq = 160.0225D;
		for (UUID id : new ArrayList<>(stuck.ritualEnemyIds)) {
			Entity entity = level.getEntity(id);
			if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
			double dx = living.getX() - centreX;
			double dz = living.getZ() - centreZ;
			double distanceSq = dx * dx + dz * dz;
			if (distanceSq <= maxRadiusSq) continue;
			double distance = Math.sqrt(distanceSq);
			// A zero horizontal offset has no direction, so +X is used instead of dividing by
			// zero.
			double nx = distance > 1.0E-6D ? dx / distance : 1.0D;
			double nz = distance > 1.0E-6D ? dz / distance : 0.0D;
			// Enemies beyond 12.65 blocks are put back at 12.1 blocks along the same bearing. The
			// gap keeps them from sitting on the limit, and both radii lie inside the 14-block
			// iron bar ring.
			double safeX = centreX + nx * returnRadius;
			double safeZ = centreZ + nz * returnRadius;
			int surfaceY = ritualTerrainSurfaceY(level, origin, Mth.floor(safeX), Mth.floor(safeZ));
			living.teleportTo(safeX, surfaceY + 0.05D, safeZ);
			Vec3 velocity = living.getDeltaMovement();
			// Only the outward part of the velocity is removed, so inward or sideways motion
			// survives and the push does not carry the enemy straight back out.
			double outward = velocity.x * nx + velocity.z * nz;
			if (outward > 0.0D) velocity = velocity.subtract(nx * outward, 0.0D, nz * outward);
			living.setDeltaMovement(velocity.x, Math.max(velocity.y, 0.02D), velocity.z);
			living.hasImpulse = true;
		}
	}

	private static void tickRitualEnemyRecentering(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
		for (UUID id : new ArrayList<>(stuck.ritualEnemyIds)) {
			Entity entity = level.getEntity(id);
			if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
			// A missing tag reads as 0 and is skipped. Otherwise, an enemy alive for 2400 ticks
			// (two minutes at 20 ticks per second) is pulled to the centre, healed to full and
			// re-stamped, so this repeats every 2400 ticks.
			long born = living.getPersistentData().getLong("BelvotorTrialSpawnTick");
			if (born <= 0L || now - born < 2400L) continue;
			int x = origin.getX();
			int z = origin.getZ();
			int y = ritualTerrainSurfaceY(level, origin, x, z);
			living.teleportTo(origin.getX() + 0.5D, y + 0.05D, origin.getZ() + 0.5D);
			living.setDeltaMovement(0.0D, 0.18D, 0.0D);
			living.setHealth(living.getMaxHealth());
			living.getPersistentData().putLong("BelvotorTrialSpawnTick", now);
			level.sendParticles(ParticleTypes.OMINOUS_SPAWNING,
				living.getX(), living.getY() + 0.8D, living.getZ(),
				living.getPersistentData().getBoolean("BelvotorTorque") ? 54 : 28, 0.55D, 0.8D, 0.55D, 0.04D);
			level.playSound(null, living.blockPosition(), living.getPersistentData().getBoolean("BelvotorTorque")
				? BelvotorSounds.TORQUE_SPAWN.get() : SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE,
				living.getPersistentData().getBoolean("BelvotorTorque") ? 1.25F : 0.65F,
				living.getPersistentData().getBoolean("BelvotorTorque") ? 0.92F : 0.70F);
		}
	}
}
