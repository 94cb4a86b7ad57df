package com.belvotor.belvotor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps per-dimension state for stuck shovels and their ritual bouncers. The outer maps are keyed
 * by dimension, and an inner map is removed once it becomes empty.
 */
public final class BelvotorEvents {
    private static final Map<ResourceKey<Level>, Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<UUID, RitualShovelBouncer>> RITUAL_SHOVEL_BOUNCERS = new HashMap<>();

    private static final class RitualShovelBouncer {
        final boolean torque;
        long nextBounceTick;
        /**
         * This value is read only while airborne, and airborne is always set in the same step as
         * launchTick, so now - launchTick never sees this sentinel.
         */
        long launchTick = Long.MIN_VALUE;
        boolean airborne;
        UUID shovelVisualId;

        RitualShovelBouncer(boolean torque, long nextBounceTick) {
            this.torque = torque;
            this.nextBounceTick = nextBounceTick;
        }
    }

    private static void tickRitualShovelBouncers(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
        Map<UUID, RitualShovelBouncer> bouncers = RITUAL_SHOVEL_BOUNCERS.get(level.dimension());
        if (bouncers == null || bouncers.isEmpty()) {
            return;
        }
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, RitualShovelBouncer>> iterator = bouncers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, RitualShovelBouncer> entry = iterator.next();
            UUID id = entry.getKey();
            RitualShovelBouncer state = entry.getValue();
            Entity entity = level.getEntity(id);
            // A bouncer is kept only while its entity is a live Mob listed in this stuck shovel's
            // ritualEnemyIds. Any other entry is dropped here together with its floating shovel.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || !stuck.ritualEnemyIds.contains(id)) {
                // The visual has to be discarded before the entry goes, because nothing else holds
                // its ID.
                discardRitualShovelVisual(level, state);
                iterator.remove();
                continue;
            }

            if (!state.airborne && now >= state.nextBounceTick && mob.onGround()) {
                LivingEntity target = mob.getTarget();
                Vec3 toward;
                if (target != null && target.isAlive()) {
                    toward = new Vec3(target.getX() - mob.getX(), 0.0, target.getZ() - mob.getZ());
                } else {
                    double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                    toward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                }
                // A target directly above or below gives a zero horizontal vector, so the hop
                // falls back to +X to keep a direction.
                if (toward.lengthSqr() < 0.00001) {
                    toward = new Vec3(1.0, 0.0, 0.0);
                }
                // The torque variant hops flatter and farther (0.52 across, 0.92 up) than normal
                // bouncers (0.34 across, 1.48 up).
                toward = toward.normalize().scale(state.torque ? 0.52 : 0.34);
                mob.setDeltaMovement(toward.x, state.torque ? 0.92 : 1.48, toward.z);
                if (!state.torque) {
                    // Normal bouncers hold a stone shovel only while airborne, and it is cleared
                    // on landing. A drop chance of 0 means a kill in mid-air never drops it.
                    mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SHOVEL));
                    mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
                }
                // Flags the new velocity so it is sent to clients.
                mob.hasImpulse = true;
                state.airborne = true;
                state.launchTick = now;

                // Floating shovel that follows the mob while it is in the air
                ItemEntity shovelVisual = new ItemEntity(
                        level,
                        mob.getX(),
                        mob.getY() - 0.22,
                        mob.getZ(),
                        new ItemStack(state.torque ? Items.IRON_SHOVEL : Items.STONE_SHOVEL)
                );
                shovelVisual.setNoGravity(true);
                shovelVisual.setInvulnerable(true);
                // Together with no gravity and invulnerability, this keeps the visual in place and
                // out of players' hands.
                shovelVisual.setPickUpDelay(Short.MAX_VALUE);
                shovelVisual.setDeltaMovement(Vec3.ZERO);
                // The ID is stored only if the spawn succeeded, otherwise the hop goes on without
                // a visual.
                if (level.addFreshEntity(shovelVisual)) {
                    state.shovelVisualId = shovelVisual.getUUID();
                }
                level.sendParticles(ParticleTypes.GUST, mob.getX(), mob.getY() + 0.05, mob.getZ(), state.torque ? 7 : 4, 0.28, 0.10, 0.28, 0.035);
                if (state.torque) {
                    level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_AIR, SoundSource.HOSTILE, 0.90F, 0.62F);
                } else {
                    level.playSound(null, mob.blockPosition(), SoundEvents.BREEZE_JUMP, SoundSource.HOSTILE, 0.52F, 1.08F);
                    level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_AIR, SoundSource.HOSTILE, 0.34F, 1.0F);
                    level.playSound(null, mob.blockPosition(), SoundEvents.SHOVEL_FLATTEN, SoundSource.HOSTILE, 0.26F, 0.88F);
                }
            }

            if (state.airborne) {
                Entity shovelVisual = state.shovelVisualId == null ? null : level.getEntity(state.shovelVisualId);
                if (shovelVisual != null) {
                    // Re-positioned every tick so the visual follows the mob.
                    shovelVisual.teleportTo(mob.getX(), mob.getY() - 0.34, mob.getZ());
                }
                // The grace of more than 4 ticks keeps the mob from counting as landed while it is
                // still on the ground during takeoff. On landing the next hop is 42 to 83 ticks
                // later for torque and 90 to 179 ticks later otherwise.
                if (now - state.launchTick > 4 && mob.onGround()) {
                    discardRitualShovelVisual(level, state);
                    if (!state.torque) {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    }
                    state.airborne = false;
                    state.nextBounceTick = now + (state.torque ? 42L + level.getRandom().nextInt(42) : 90L + level.getRandom().nextInt(90));
                    // Landing shockwave knocks nearby players away
                    double radius = state.torque ? 5.25 : 3.70;
                    // The search area is an inflated box, not a circle, so players near its
                    // corners can be farther than the radius and still be pushed.
                    List<ServerPlayer> nearby = level.getEntitiesOfClass(
                            ServerPlayer.class,
                            mob.getBoundingBox().inflate(radius, 2.0, radius),
                            Entity::isAlive
                    );
                    for (ServerPlayer player : nearby) {
                        Vec3 away = new Vec3(player.getX() - mob.getX(), 0.0, player.getZ() - mob.getZ());
                        if (away.lengthSqr() < 0.0001) {
                            away = new Vec3(1.0, 0.0, 0.0);
                        }
                        away = away.normalize();
                        double power = state.torque ? 1.32 : 0.82;
                        player.push(away.x * power, state.torque ? 0.44 : 0.28, away.z * power);
                        // Without hurtMarked the push on a player is not sent to that player's
                        // client.
                        player.hurtMarked = true;
                    }
                    BlockPos below = mob.blockPosition().below();
                    BlockState groundState = level.getBlockState(below);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState), mob.getX(), mob.getY() + 0.08, mob.getZ(), state.torque ? 48 : 22, 0.65, 0.12, 0.65, 0.16);
                    level.sendParticles(ParticleTypes.GUST, mob.getX(), mob.getY() + 0.16, mob.getZ(), state.torque ? 8 : 3, 0.42, 0.16, 0.42, 0.05);
                    if (state.torque) {
                        level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1.15F, 0.58F);
                    } else {
                        level.playSound(null, mob.blockPosition(), SoundEvents.BREEZE_LAND, SoundSource.HOSTILE, 0.46F, 0.80F);
                        level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 0.48F, 0.86F);
                        level.playSound(null, mob.blockPosition(), SoundEvents.SHOVEL_FLATTEN, SoundSource.HOSTILE, 0.24F, 0.80F);
                    }
                }
            }
        }
        // An empty per-dimension map is dropped so the early return above applies next tick.
        if (bouncers.isEmpty()) {
            RITUAL_SHOVEL_BOUNCERS.remove(level.dimension());
        }
    }

    /**
     * Can be called repeatedly. The ID is cleared even if the entity is already gone.
     */
    private static void discardRitualShovelVisual(ServerLevel level, RitualShovelBouncer state) {
        if (state.shovelVisualId == null) {
            return;
        }
        Entity shovelVisual = level.getEntity(state.shovelVisualId);
        if (shovelVisual != null) {
            shovelVisual.discard();
        }
        state.shovelVisualId = null;
    }

    /**
     * Does nothing without a boss ID. A missing, dead or non-Zombie boss clears all boss state.
     */
    private static void tickTorqueBoss(ServerLevel level, BlockPos shovelPos, ActiveStuckShovel stuck, long now) {
        if (stuck.torqueBossId == null) {
            return;
        }
        Entity entity = level.getEntity(stuck.torqueBossId);
        if (!(entity instanceof Zombie torque) || !torque.isAlive()) {
            clearTorqueBossState(level, stuck);
            return;
        }
        if (stuck.torqueBossBar != null) {
            // Max health is floored at 1 so the division cannot hit zero, e.g. 30/60 gives
            // progress 0.5.
            stuck.torqueBossBar.setProgress(Mth.clamp(torque.getHealth() / Math.max(1.0F, torque.getMaxHealth()), 0.0F, 1.0F));
            // Only players inside the ritual circle see the bar. Those who leave the circle are
            // removed.
            Set<UUID> inside = new HashSet<>();
            for (ServerPlayer player : ritualPlayersInCircle(level, shovelPos)) {
                inside.add(player.getUUID());
                stuck.torqueBossBar.addPlayer(player);
            }
            // The player list is copied first because removePlayer changes the bar's player
            // collection.
            List<ServerPlayer> current = new ArrayList<>(stuck.torqueBossBar.getPlayers());
            for (ServerPlayer player : current) {
                if (!inside.contains(player.getUUID())) {
                    stuck.torqueBossBar.removePlayer(player);
                }
            }
        }
        if (now >= stuck.nextTorqueAmbientTick) {
            // The next ambient sound comes 85 to 159 ticks later.
            stuck.nextTorqueAmbientTick = now + 85L + level.getRandom().nextInt(75);
            level.playSound(
                    null,
                    torque.blockPosition(),
                    BelvotorSounds.TORQUE_AMBIENT.get(),
                    SoundSource.HOSTILE,
                    0.86F,
                    0.92F + level.getRandom().nextFloat() * 0.14F
            );
        }
        // Fires once when health drops to half or below, e.g. at 30 or less for a max of 60. The
        // flag prevents a repeat.
        if (!stuck.torqueHalfWaveTriggered && torque.getHealth() <= torque.getMaxHealth() * 0.50F) {
            stuck.torqueHalfWaveTriggered = true;
            level.playSound(null, torque.blockPosition(), SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(), SoundSource.HOSTILE, 1.70F, 0.72F);
            level.playSound(null, torque.blockPosition(), BelvotorSounds.TORQUE_ROAR.get(), SoundSource.HOSTILE, 1.45F, 0.92F);
            level.sendParticles(ParticleTypes.OMINOUS_SPAWNING, torque.getX(), torque.getY() + 1.2, torque.getZ(), 72, 1.0, 1.1, 1.0, 0.055);
            for (int i = 0; i < 5; i++) {
                Zombie child = EntityType.ZOMBIE.create(level);
                if (child == null) {
                    continue;
                }
                child.setBaby(true);
                // Five babies are spread 72 degrees apart with up to 0.25 rad of jitter, 2.2 to
                // 3.8 blocks from the boss.
                double childAngle = (Math.PI * 2.0 * i / 5.0) + level.getRandom().nextDouble() * 0.25;
                double radius = 2.2 + level.getRandom().nextDouble() * 1.6;
                double desiredX = torque.getX() + Math.cos(childAngle) * radius;
                double desiredZ = torque.getZ() + Math.sin(childAngle) * radius;
                double centerX = shovelPos.getX() + 0.5;
                double centerZ = shovelPos.getZ() + 0.5;
                double dx = desiredX - centerX;
                double dz = desiredZ - centerZ;
                double distance = Math.hypot(dx, dz);
                // Pull children that would land too far out back toward the shovel
                double maxRadius = 12.0;
                // Example: a child landing 15 blocks out is scaled by 12/15 = 0.8 back to 12
                // blocks.
                if (distance > maxRadius && distance > 0.00001) {
                    double scale = maxRadius / distance;
                    desiredX = centerX + dx * scale;
                    desiredZ = centerZ + dz * scale;
                }
                int x = Mth.floor(desiredX);
                int z = Mth.floor(desiredZ);
                int y = ritualTerrainSurfaceY(level, shovelPos, x, z);
                child.moveTo(x + 0.5, y + 0.05, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
                child.setPersistenceRequired();
                child.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
                child.getPersistentData().putLong("BelvotorTrialSpawnTick", now);
                // A child is tracked as a ritual enemy only if it actually spawned.
                if (level.addFreshEntity(child)) {
                    stuck.ritualEnemyIds.add(child.getUUID());
                }
            }
        }
    }

    /**
     * Removes the boss's own bouncer entry and visual and detaches its boss bar. Safe to call when
     * either is already null.
     */
    private static void clearTorqueBossState(ServerLevel level, ActiveStuckShovel stuck) {
        if (stuck.torqueBossBar != null) {
            stuck.torqueBossBar.removeAllPlayers();
        }
        if (stuck.torqueBossId != null) {
            Map<UUID, RitualShovelBouncer> bouncers = RITUAL_SHOVEL_BOUNCERS.get(level.dimension());
            if (bouncers != null) {
                RitualShovelBouncer state = bouncers.remove(stuck.torqueBossId);
                if (state != null) {
                    discardRitualShovelVisual(level, state);
                }
                if (bouncers.isEmpty()) {
                    RITUAL_SHOVEL_BOUNCERS.remove(level.dimension());
                }
            }
        }
        stuck.torqueBossBar = null;
        stuck.torqueBossId = null;
    }

    /**
     * Even indexes spawn Bogged and odd indexes spawn Zombies. Returns false if creation or
     * spawning fails.
     */
    private static boolean spawnRitualEnemy(ServerLevel level, BlockPos shovelPos, int index, boolean elite) {
        Mob enemy = index % 2 == 0 ? EntityType.BOGGED.create(level) : EntityType.ZOMBIE.create(level);
        if (enemy == null) {
            return false;
        }
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double baseRadius = elite ? 7.0 : 5.5;
        double variance = elite ? 4.5 : 6.0;
        // The spawn distance is 5.5 to 11.5 blocks for normal enemies and 7 to 11.5 for elites.
        double radius = baseRadius + level.getRandom().nextDouble() * variance;
        double centerX = shovelPos.getX() + 0.5;
        double centerZ = shovelPos.getZ() + 0.5;
        int x = Mth.floor(centerX + Math.cos(angle) * radius);
        int z = Mth.floor(centerZ + Math.sin(angle) * radius);
        int y = ritualTerrainSurfaceY(level, shovelPos, x, z);
        enemy.moveTo(x + 0.5, y + 0.05, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        enemy.setPersistenceRequired();
        enemy.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
        // Brief heavy slowness and resistance on emerging: elites get 42 and 38 ticks at amplifier
        // 2, normal enemies 34 and 24 ticks at amplifier 4.
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, elite ? 42 : 34, elite ? 2 : 4, false, false, false));
        enemy.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, elite ? 38 : 24, elite ? 2 : 4, false, false, false));
        enemy.setDeltaMovement(0.0, elite ? 0.24 : 0.18, 0.0);
        if (elite) {
            AttributeInstance scale = enemy.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(1.28);
            }
            AttributeInstance health = enemy.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                // Health is set after the base value changes so the enemy starts full, e.g. a base
                // of 20 becomes 29.
                health.setBaseValue(health.getBaseValue() * 1.45);
                enemy.setHealth(enemy.getMaxHealth());
            }
            AttributeInstance damage = enemy.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) {
                // Damage rises by at least 1.5, e.g. a base of 3 gives max(3.9, 4.5) = 4.5.
                damage.setBaseValue(Math.max(damage.getBaseValue() * 1.30, damage.getBaseValue() + 1.5));
            }
            ItemStack helmet = new ItemStack(index % 2 == 0 ? Items.IRON_HELMET : Items.CHAINMAIL_HELMET);
            ItemStack chest = new ItemStack(index % 3 == 0 ? Items.GOLDEN_CHESTPLATE : Items.CHAINMAIL_CHESTPLATE);
            ItemStack boots = new ItemStack(index % 2 == 0 ? Items.CHAINMAIL_BOOTS : Items.IRON_BOOTS);
            helmet.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            chest.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            boots.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            enemy.setItemSlot(EquipmentSlot.HEAD, helmet);
            enemy.setItemSlot(EquipmentSlot.CHEST, chest);
            enemy.setItemSlot(EquipmentSlot.FEET, boots);
            enemy.setDropChance(EquipmentSlot.HEAD, 0.0F);
            enemy.setDropChance(EquipmentSlot.CHEST, 0.0F);
            enemy.setDropChance(EquipmentSlot.FEET, 0.0F);
        }
        // Returning before any bookkeeping means a failed spawn leaves nothing tracked.
        if (!level.addFreshEntity(enemy)) {
            return false;
        }
        enemy.getPersistentData().putLong("BelvotorTrialSpawnTick", level.getGameTime());
        // About 38% of Zombies become shovel bouncers, first hopping 45 to 119 ticks after
        // spawning. Bogged never do.
        if (enemy instanceof Zombie && level.getRandom().nextFloat() < 0.38F) {
            RITUAL_SHOVEL_BOUNCERS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>())
                    .put(enemy.getUUID(), new RitualShovelBouncer(false, level.getGameTime() + 45 + level.getRandom().nextInt(75)));
        }
        // The enemy is listed only if a stuck shovel is active at shovelPos. A bouncer whose mob
        // is not listed is dropped by tickRitualShovelBouncers.
        Map<BlockPos, ActiveStuckShovel> shovelsByPos = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        ActiveStuckShovel stuck = shovelsByPos == null ? null : shovelsByPos.get(shovelPos);
        if (stuck != null) {
            stuck.ritualEnemyIds.add(enemy.getUUID());
        }
        // The particles take the block just below the spawn cell.
        BlockPos groundPos = new BlockPos(x, y - 1, z);
        BlockState groundState = level.getBlockState(groundPos);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState), x + 0.5, y + 0.15, z + 0.5, elite ? 54 : 32, 0.58, 0.22, 0.58, elite ? 0.14 : 0.10);
        level.sendParticles(elite ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.ASH, x + 0.5, y + 0.55, z + 0.5, elite ? 26 : 18, 0.44, 0.55, 0.44, 0.025);
        level.playSound(null, new BlockPos(x, y, z), index % 2 == 0 ? SoundEvents.SKELETON_AMBIENT : SoundEvents.ZOMBIE_AMBIENT,
                SoundSource.HOSTILE, elite ? 1.12F : 0.88F, elite ? 0.48F : 0.66F);
        return true;
    }
}
