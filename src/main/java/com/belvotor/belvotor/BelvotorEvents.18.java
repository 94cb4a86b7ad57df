package com.belvotor.belvotor;
import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.RitualMusicPayload;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorEvents {
    /**
     * Per-dimension state held only in static memory. Nothing here is saved, so it is gone after a
     * restart.
     */
    private static final Map<ResourceKey<Level>, List<PendingGoodEndingWave>> PENDING_GOOD_ENDING_WAVES = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_GOOD_ENDING_WAVE_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_PERSISTANCE_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<UUID, Long>> PACIFIED_MOBS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<UUID, TemporaryVillager>> TEMPORARY_VILLAGERS = new HashMap<>();

    private static final class PendingGoodEndingWave {
        final UUID playerId;
        final Vec3 origin;
        final long triggerTick;

        PendingGoodEndingWave(UUID playerId, Vec3 origin, long triggerTick) {
            this.playerId = playerId;
            this.origin = origin;
            this.triggerTick = triggerTick;
        }
    }

    private static final class TemporaryVillager {
        final long revertTick;
        long nextPainTick;
        int painBursts;

        TemporaryVillager(long now) {
            // Villagers revert after 1200 ticks. The first pain burst comes at 160, 180, 200 or
            // 220 ticks.
            this.revertTick = now + 1200L;
            this.nextPainTick = now + 160L + 20L * (long) (Math.random() * 4.0);
        }
    }

    private static void sendPersistanceExtractionClimaxRumble(ServerLevel level, BlockPos center) {
        List<GroundRumblePayload> payloads = List.of(
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 108, 1.92f, 0, 0),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 98, 1.48f, 7, 11),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 88, 1.12f, 12, 18),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 76, 0.78f, 19, 28)
        );
        Vec3 centerVec = Vec3.atCenterOf(center);
        for (ServerPlayer nearby : level.players()) {
            double distanceSqr = nearby.distanceToSqr(centerVec);
            // Players within 96 blocks get all four staggered rumbles. Only those within 48 also
            // get the shake.
            if (distanceSqr <= 96.0D * 96.0D) {
                for (GroundRumblePayload payload : payloads) {
                    PacketDistributor.sendToPlayer(nearby, payload);
                }
            }
            if (distanceSqr <= 48.0D * 48.0D) {
                // Shake strength falls off linearly to the 48-block edge but is floored at 0.2. At
                // 24 blocks the strength is 3.25 * 0.5 = 1.625, and at the edge it is 0.65.
                float distanceScale = (float) (1.0D - Math.min(1.0D, Math.sqrt(distanceSqr) / 48.0D));
                PacketDistributor.sendToPlayer(nearby, new GroundShakePayload(44, 3.25f * Math.max(0.2f, distanceScale)));
            }
        }
        launchPlayersFromPersistanceExtraction(level, center, 34.0D, 0.92D, 1.58D);
        level.playSound(null, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.85f, 0.44f);
        level.sendParticles(ParticleTypes.DUST_PLUME, center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                165, 9.0, 0.2, 9.0, 0.3);
    }

    private static void launchPlayersFromPersistanceExtraction(ServerLevel level, BlockPos center, double radius, double edgeLaunchY, double centerLaunchY) {
        Vec3 centerVec = Vec3.atCenterOf(center);
        double radiusSqr = radius * radius;
        for (ServerPlayer nearby : level.players()) {
            double distanceSqr = nearby.distanceToSqr(centerVec);
            if (!nearby.isAlive() || distanceSqr > radiusSqr) {
                continue;
            }
            double distance = Math.sqrt(distanceSqr);
            // Example with radius 34: a player 17 blocks away has closeness 0.5 and launchY = 0.92
            // + 0.5 * 0.66 = 1.25.
            double closeness = 1.0D - Mth.clamp(distance / radius, 0.0D, 1.0D);
            double launchY = Mth.lerp(closeness, edgeLaunchY, centerLaunchY);
            Vec3 motion = nearby.getDeltaMovement();
            // Math.max keeps any faster upward motion the player already has. Horizontal speed is
            // damped to 72%.
            nearby.setDeltaMovement(motion.x * 0.72D, Math.max(motion.y, launchY), motion.z * 0.72D);
            nearby.hasImpulse = true;
            // Resets accumulated fall distance, and Slow Falling for 180 ticks softens the landing
            // after the launch.
            nearby.fallDistance = 0.0f;
            nearby.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 180, 0, false, false, false));
        }
    }

    private static void spawnPersistanceExtractionFireworks(ServerLevel level, ServerPlayer player, int hit, boolean climax) {
        // Non-climax count grows with hit: 2 for hit 0 to 1, 3 for hit 2 to 3, and 4 from hit 4
        // on. The climax always uses 15.
        int count = climax ? 15 : 2 + Math.min(2, hit / 2);
        for (int i = 0; i < count; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = climax ? 1.3D + player.getRandom().nextDouble() * 3.1D : 1.5D + player.getRandom().nextDouble() * 1.8D;
            double x = player.getX() + Math.cos(angle) * radius;
            double z = player.getZ() + Math.sin(angle) * radius;
            double y = player.getY() + 0.18D;
            int[] greenPurple = {0x77e889, 0xb77af5, 0xc9ffd0, 0xe1c1ff};
            // floorMod keeps the palette index within 0..3. The colours and shape cycle together
            // so neighbouring rockets differ.
            int base = Math.floorMod(i + hit, greenPurple.length);
            FireworkExplosion.Shape shape = switch (Math.floorMod(i, 4)) {
                case 1 -> FireworkExplosion.Shape.STAR;
                case 2 -> FireworkExplosion.Shape.BURST;
                case 3 -> FireworkExplosion.Shape.CREEPER;
                default -> FireworkExplosion.Shape.SMALL_BALL;
            };
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(greenPurple[base], greenPurple[(base + 1) % greenPurple.length]),
                    IntList.of(greenPurple[(base + 2) % greenPurple.length]),
                    true,
                    true
            );
            ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
            rocketStack.set(DataComponents.FIREWORKS, new Fireworks(3, List.of(explosion)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, x, y, z, true);
            rocket.setSilent(false);
            // noPhysics lets the rockets rise through blocks instead of colliding.
            rocket.noPhysics = true;
            double horizontal = climax
                    ? 0.08D + player.getRandom().nextDouble() * 0.20D
                    : 0.025D + player.getRandom().nextDouble() * 0.07D;
            rocket.setDeltaMovement(
                    Math.cos(angle) * horizontal,
                    climax ? 0.34D + player.getRandom().nextDouble() * 0.30D : 0.16D + player.getRandom().nextDouble() * 0.08D,
                    Math.sin(angle) * horizontal
            );
            level.addFreshEntity(rocket);
            int popAge = climax
                    ? 18 + player.getRandom().nextInt(24)
                    : 54 + hit * 8 + player.getRandom().nextInt(28);
            BelvotorRocketTrails.trackCelebrationRocket(player, rocket, base, i % 4, popAge, true, false);
        }
        if (climax) {
            level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0f, 0.78f);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 2.0, player.getZ(), 8, 2.0, 1.4, 2.0, 0.01);
            level.sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 2.2, player.getZ(), 90, 3.8, 2.5, 3.8, 0.16);
        }
    }

    private static void scheduleGoodEndingSecondWave(ServerLevel level, ServerPlayer player) {
        // The second wave is due 50 ticks after this call.
        PENDING_GOOD_ENDING_WAVES
                .computeIfAbsent(level.dimension(), ignored -> new ArrayList<>())
                .add(new PendingGoodEndingWave(player.getUUID(), player.position(), level.getGameTime() + 50L));
    }

    private static void tickGoodEndingWaves(ServerLevel level) {
        long now = level.getGameTime();
        // Only service each dimension once per game tick
        Long serviced = LAST_GOOD_ENDING_WAVE_SERVICE_TICK.put(level.dimension(), now);
        // The put already recorded this tick, so only the first call per tick gets past this
        // check.
        if (serviced != null && serviced == now) {
            return;
        }
        List<PendingGoodEndingWave> waves = PENDING_GOOD_ENDING_WAVES.get(level.dimension());
        if (waves == null || waves.isEmpty()) {
            return;
        }
        Iterator<PendingGoodEndingWave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            PendingGoodEndingWave wave = iterator.next();
            // Waves not yet due stay in the list for a later tick.
            if (now < wave.triggerTick) {
                continue;
            }
            // The wave fires at the player's current position, not where it was scheduled. If the
            // player is offline the wave is dropped anyway, so it never lingers.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(wave.playerId);
            if (player != null) {
                spawnGoodEndingGoldenWave(level, player.position(), player);
            }
            iterator.remove();
        }
        // Empty lists are removed so the map holds only dimensions with pending waves.
        if (waves.isEmpty()) {
            PENDING_GOOD_ENDING_WAVES.remove(level.dimension());
        }
    }

    private static void spawnGoodEndingGoldenWave(ServerLevel level, Vec3 origin, ServerPlayer owner) {
        int[] colors = {0xff8c2a, 0xffd23f, 0xfff1b8, 0xffffff};
        int count = 18;
        for (int i = 0; i < count; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 1.4D + level.getRandom().nextDouble() * 4.2D;
            double x = origin.x + Math.cos(angle) * radius;
            double z = origin.z + Math.sin(angle) * radius;
            double y = origin.y + 0.20D;
            int base = Math.floorMod(i, colors.length);
            FireworkExplosion.Shape shape = switch (Math.floorMod(i, 4)) {
                case 1 -> FireworkExplosion.Shape.STAR;
                case 2 -> FireworkExplosion.Shape.BURST;
                case 3 -> FireworkExplosion.Shape.LARGE_BALL;
                default -> FireworkExplosion.Shape.SMALL_BALL;
            };
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(colors[base], colors[(base + 1) % colors.length]),
                    IntList.of(colors[(base + 2) % colors.length], 0xffffff),
                    true,
                    true
            );
            ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
            rocketStack.set(DataComponents.FIREWORKS, new Fireworks(3, List.of(explosion)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, x, y, z, true);
            rocket.noPhysics = true;
            rocket.setDeltaMovement(
                    Math.cos(angle) * (0.025D + level.getRandom().nextDouble() * 0.075D),
                    0.92D + level.getRandom().nextDouble() * 0.32D,
                    Math.sin(angle) * (0.025D + level.getRandom().nextDouble() * 0.075D)
            );
            level.addFreshEntity(rocket);
            int popAge = 58 + level.getRandom().nextInt(28);
            // Without an owner the rockets still fly but are not tracked for trails.
            if (owner != null) {
                BelvotorRocketTrails.trackCelebrationRocket(owner, rocket, base, i % 4, popAge, true, false);
            }
        }
        level.playSound(null, BlockPos.containing(origin), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 0.86f);
        level.sendParticles(ParticleTypes.FIREWORK, origin.x, origin.y + 2.0, origin.z, 65, 3.5, 1.7, 3.5, 0.11);
    }

    private static void broadcastRitualMusic(ServerLevel level, RitualMusicPayload payload, BlockPos center, double radius) {
        double radiusSqr = radius * radius;
        for (ServerPlayer nearby : level.players()) {
            // Distance is measured from the centre of the block.
            if (nearby.distanceToSqr(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5) <= radiusSqr) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
    }

    private static void applyPersistanceSlam(ServerLevel level, ServerPlayer player, BlockPos impactPos, double fallDistance) {
        long now = level.getGameTime();
        // A single block box inflated this way covers 25 x 9 x 25 blocks around the impact.
        AABB area = new AABB(impactPos).inflate(12.0D, 4.0D, 12.0D);
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, area, candidate -> candidate.isAlive());
        if (mobs.isEmpty()) {
            return;
        }
        Map<UUID, Long> pacified = PACIFIED_MOBS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Map<UUID, TemporaryVillager> temporary = TEMPORARY_VILLAGERS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        DustParticleOptions green = new DustParticleOptions(new org.joml.Vector3f(0.62f, 1.0f, 0.72f), 1.15f);
        DustParticleOptions purple = new DustParticleOptions(new org.joml.Vector3f(0.82f, 0.58f, 1.0f), 1.15f);
        for (Mob mob : mobs) {
            // Y is zeroed so the knockback direction is purely horizontal. The lift comes
            // separately from the upward term.
            Vec3 away = new Vec3(mob.getX() - (impactPos.getX() + 0.5D), 0.0D, mob.getZ() - (impactPos.getZ() + 0.5D));
            double distance = Math.sqrt(away.x * away.x + away.z * away.z);
            if (away.lengthSqr() < 0.00001D) {
                // Mob sits on the impact point: pick a stable pseudo-random direction from its id
                double angle = mob.getId() * 1.61803398875D;
                away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            } else {
                away = away.normalize();
            }
            // Scales slam strength with fall height: 3 blocks or less gives 0, 65 or more gives 1,
            // and a 34 block fall gives 0.5.
            double heightPower = Mth.clamp((fallDistance - 3.0D) / 62.0D, 0.0D, 1.0D);
            // Uses horizontal distance only. Mobs in the box corners beyond 12 blocks clamp to 0
            // and still get the minimum push.
            double edgeFactor = Mth.clamp(1.0D - distance / 12.0D, 0.0D, 1.0D);
            // Example: with heightPower 0.5 and a mob 6 blocks out (edgeFactor 0.5), radial is 3.3
            // * 0.69 ≈ 2.28 and upward is 0.79 * 0.81 ≈ 0.64.
            double radial = (2.25D + heightPower * 2.10D) * (0.38D + edgeFactor * 0.62D);
            double upward = (0.58D + heightPower * 0.42D) * (0.62D + edgeFactor * 0.38D);
            mob.push(away.x * radial, upward, away.z * radial);
            mob.hasImpulse = true;
            mob.setTarget(null);
            mob.setAggressive(false);
            // Amplifier 4 is Weakness V. Particles are hidden but the icon is shown.
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 4, false, false, true));
            // Pacification expiry matches the 400-tick Weakness duration applied above.
            pacified.put(mob.getUUID(), now + 400L);
            level.sendParticles(green, mob.getX(), mob.getY() + mob.getBbHeight() * 0.55D, mob.getZ(), 7, 0.28D, Math.max(0.18D, mob.getBbHeight() * 0.35D), 0.28D, 0.015D);
            level.sendParticles(purple, mob.getX(), mob.getY() + mob.getBbHeight() * 0.62D, mob.getZ(), 7, 0.28D, Math.max(0.18D, mob.getBbHeight() * 0.35D), 0.28D, 0.015D);
            // ZombieVillager extends Zombie, so it is excluded explicitly. Other Zombie subclasses
            // such as husk and drowned still convert.
            if (mob instanceof Zombie zombie && !(mob instanceof ZombieVillager)) {
                Villager villager = EntityType.VILLAGER.create(level);
                if (villager != null) {
                    villager.moveTo(zombie.getX(), zombie.getY(), zombie.getZ(), zombie.getYRot(), zombie.getXRot());
                    villager.setDeltaMovement(zombie.getDeltaMovement());
                    // The zombie is removed only when the villager was actually added, so a failed
                    // spawn never makes a mob vanish without a replacement.
                    if (level.addFreshEntity(villager)) {
                        zombie.discard();
                        temporary.put(villager.getUUID(), new TemporaryVillager(now));
                    }
                }
            }
        }
        level.playSound(null, impactPos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.05f, 0.58f);
        level.playSound(null, impactPos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.72f, 0.72f);
    }

    private static void tickPersistanceEffects(ServerLevel level) {
        long now = level.getGameTime();
        // Only service each dimension once per game tick
        Long serviced = LAST_PERSISTANCE_SERVICE_TICK.put(level.dimension(), now);
        if (serviced != null && serviced == now) {
            return;
        }
        Map<UUID, Long> pacified = PACIFIED_MOBS.get(level.dimension());
        if (pacified != null) {
            Iterator<Map.Entry<UUID, Long>> iterator = pacified.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> entry = iterator.next();
                Entity entity = level.getEntity(entry.getKey());
                // A missing entity (unloaded or removed) or an expired entry stops pacification.
                if (entity == null || now >= entry.getValue()) {
                    iterator.remove();
                    continue;
                }
                // Target and aggression are cleared every tick, since the mob's AI may pick a
                // target again.
                if (entity instanceof Mob mob && mob.isAlive()) {
                    mob.setTarget(null);
                    mob.setAggressive(false);
                    // Offsetting by entity id staggers the particle ticks across mobs. Each mob
                    // shows particles every 8 ticks.
                    if ((now + mob.getId()) % 8L == 0L) {
                        DustParticleOptions green = new DustParticleOptions(new org.joml.Vector3f(0.62f, 1.0f, 0.72f), 0.82f);
                        DustParticleOptions purple = new DustParticleOptions(new org.joml.Vector3f(0.82f, 0.58f, 1.0f), 0.82f);
                        level.sendParticles(green, mob.getX(), mob.getY() + mob.getBbHeight() * 0.60D, mob.getZ(), 1, 0.20D, 0.20D, 0.20D, 0.005D);
                        level.sendParticles(purple, mob.getX(), mob.getY() + mob.getBbHeight() * 0.52D, mob.getZ(), 1, 0.20D, 0.20D, 0.20D, 0.005D);
                    }
                }
            }
            // Empty maps are removed so only dimensions with live entries are kept.
            if (pacified.isEmpty()) {
                PACIFIED_MOBS.remove(level.dimension());
            }
        }

        Map<UUID, TemporaryVillager> temporary = TEMPORARY_VILLAGERS.get(level.dimension());
        if (temporary == null || temporary.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, TemporaryVillager>> iterator = temporary.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TemporaryVillager> entry = iterator.next();
            Entity entity = level.getEntity(entry.getKey());
            // Dead, missing or no-longer-villager entries are simply dropped and never revert.
            if (!(entity instanceof Villager villager) || !villager.isAlive()) {
                iterator.remove();
                continue;
            }
            TemporaryVillager state = entry.getValue();
            // Reverts to a zombie villager at the same spot. The villager is discarded and
            // untracked even if the zombie villager could not be created.
            if (now >= state.revertTick) {
                ZombieVillager zombieVillager = EntityType.ZOMBIE_VILLAGER.create(level);
                if (zombieVillager != null) {
                    zombieVillager.moveTo(villager.getX(), villager.getY(), villager.getZ(), villager.getYRot(), villager.getXRot());
                    zombieVillager.setDeltaMovement(villager.getDeltaMovement());
                    level.addFreshEntity(zombieVillager);
                }
                level.sendParticles(ParticleTypes.SMOKE, villager.getX(), villager.getY() + 0.9D, villager.getZ(), 18, 0.32D, 0.48D, 0.32D, 0.025D);
                villager.discard();
                iterator.remove();
                continue;
            }
            // Ambient particles appear every 3 ticks. Since 9 is a multiple of 3, the witch
            // particles are a subset on every 9th tick.
            if ((now + villager.getId()) % 3L == 0L) {
                DustParticleOptions sickGreenAmbient = new DustParticleOptions(new org.joml.Vector3f(0.48f, 1.0f, 0.54f), 0.92f);
                DustParticleOptions sickPurpleAmbient = new DustParticleOptions(new org.joml.Vector3f(0.72f, 0.35f, 0.92f), 0.92f);
                level.sendParticles(sickGreenAmbient, villager.getX(), villager.getY() + 0.88D, villager.getZ(), 3, 0.24D, 0.38D, 0.24D, 0.008D);
                level.sendParticles(sickPurpleAmbient, villager.getX(), villager.getY() + 1.02D, villager.getZ(), 3, 0.24D, 0.38D, 0.24D, 0.008D);
                if ((now + villager.getId()) % 9L == 0L) {
                    level.sendParticles(ParticleTypes.WITCH, villager.getX(), villager.getY() + 1.0D, villager.getZ(), 2, 0.22D, 0.32D, 0.22D, 0.005D);
                }
            }
            // Each villager takes at most 8 bursts of 1 magic damage before it reverts.
            if (state.painBursts >= 8 || now < state.nextPainTick) {
                continue;
            }
            villager.hurt(level.damageSources().magic(), 1.0f);
            state.painBursts++;
            // At least 20 ticks are assumed remaining, so spacing never collapses near reversion.
            long remaining = Math.max(20L, state.revertTick - now);
            // Spreads the remaining bursts over the time left before reversion. Example: the first
            // burst lands at tick 160 after conversion, so painBursts is 1, remaining is 1040 and
            // the divisor is 8, giving spacing 130. The next burst then comes 65 to 129 ticks
            // later. Math.max(1, ...) keeps the divisor positive even at the eighth burst.
            long spacing = Math.max(14L, remaining / Math.max(1, 9 - state.painBursts));
            // The random bound is kept at least 1 because Random.nextInt throws on a bound of 0.
            state.nextPainTick = now + (spacing / 2L) + level.getRandom().nextInt((int) Math.max(1L, spacing / 2L));
            level.sendParticles(ParticleTypes.WITCH, villager.getX(), villager.getY() + 1.0D, villager.getZ(), 14, 0.34D, 0.52D, 0.34D, 0.018D);
            DustParticleOptions sickGreen = new DustParticleOptions(new org.joml.Vector3f(0.48f, 1.0f, 0.54f), 1.05f);
            DustParticleOptions sickPurple = new DustParticleOptions(new org.joml.Vector3f(0.72f, 0.35f, 0.92f), 1.05f);
            level.sendParticles(sickGreen, villager.getX(), villager.getY() + 0.95D, villager.getZ(), 7, 0.30D, 0.45D, 0.30D, 0.016D);
            level.sendParticles(sickPurple, villager.getX(), villager.getY() + 1.05D, villager.getZ(), 7, 0.30D, 0.45D, 0.30D, 0.016D);
        }
        if (temporary.isEmpty()) {
            TEMPORARY_VILLAGERS.remove(level.dimension());
        }
    }

}
