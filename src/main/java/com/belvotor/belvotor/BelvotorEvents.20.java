package com.belvotor.belvotor;
import com.belvotor.belvotor.entity.OminousWordEntity;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * All state lives in static maps keyed by dimension or player UUID.
 */
public final class BelvotorEvents {
    /**
     * One entry per player holding the unawakened item; it is removed once they stop holding it.
     */
    private static final Map<UUID, OminousSecretTrail> OMINOUS_SECRET_TRAILS = new HashMap<>();

    private static final class OminousSecretTrail {
        int wordIndex;
        int groundedWalkingTicks = 0;
        Vec3 lastWordPos;

        OminousSecretTrail(long now) {}
    }

    
    /**
     * Keyed by dimension, then block position; read here to find cursed shovels stuck in the
     * ground.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new HashMap<>();

    private static final class OminousArmorStandStalker {
        final UUID targetPlayerId;
        boolean hasCreeped;
        boolean hasBeenSeen;
        long nextAttackTick;
        long unseenSinceTick = -1L;
        int catches;
        int shakeTicks;
        float shakeBaseYaw;

        OminousArmorStandStalker(UUID targetPlayerId, long now) {
            this.targetPlayerId = targetPlayerId;
            this.nextAttackTick = now;
        }
    }

    
    private static final Map<ResourceKey<Level>, Map<UUID, OminousArmorStandStalker>> OMINOUS_ARMOR_STAND_STALKERS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_OMINOUS_ARMOR_STAND_SERVICE_TICK = new HashMap<>();

    private static void tickOminousArmorStandStalkers(ServerLevel level) {
        long now = level.getGameTime();
        // The put records this tick before the check, so a second call in the same game tick for
        // this dimension returns early and the stalkers are serviced once per tick however many
        // times this is called.
        Long lastServiceTick = LAST_OMINOUS_ARMOR_STAND_SERVICE_TICK.put(level.dimension(), now);
        if (lastServiceTick != null && lastServiceTick == now) return;

        Map<UUID, OminousArmorStandStalker> stalkers = OMINOUS_ARMOR_STAND_STALKERS
                .computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();

        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            if (!playerCarriesUnawakenedOminous(player)) continue;

            AABB searchBox = player.getBoundingBox().inflate(12.0D, 4.0D, 12.0D);
            for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, searchBox, LivingEntity::isAlive)) {
                if (stand.isMarker() || stand.distanceToSqr(player) > 144.0D) continue;
                // The first qualifying player to come within range claims the stand for the life
                // of its entry; other players skip it.
                OminousArmorStandStalker stalker = stalkers.computeIfAbsent(stand.getUUID(), ignored -> new OminousArmorStandStalker(player.getUUID(), now));
                if (!stalker.targetPlayerId.equals(player.getUUID())) continue;

                seen.add(stand.getUUID());

                if (stalker.shakeTicks > 0) {
                    // Post-decrement: remaining runs 10 down to 1, so the swing alternates sides
                    // and shrinks from 8.5 to 4.45 degrees before the yaw is restored.
                    int remaining = stalker.shakeTicks--;
                    float side = ((remaining & 1) == 0) ? -1.0f : 1.0f;
                    float shake = side * (4.0f + remaining * 0.45f);
                    stand.setYRot(stalker.shakeBaseYaw + shake);
                    stand.setYHeadRot(stalker.shakeBaseYaw + shake);
                    stand.setDeltaMovement(Vec3.ZERO);
                    if (stalker.shakeTicks == 0) {
                        stand.setYRot(stalker.shakeBaseYaw);
                        stand.setYHeadRot(stalker.shakeBaseYaw);
                    }
                    continue;
                }

                net.minecraft.world.phys.Vec3 standCenter = stand.getBoundingBox().getCenter();
                net.minecraft.world.phys.Vec3 toStand = standCenter.subtract(player.getEyePosition());
                double distance = toStand.length();
                // An eye at the stand's centre would divide by zero.
                if (distance < 0.0001D) continue;
                // Alignment is the cosine between the look direction and the stand. At -0.5 or
                // below the stand is 120 degrees or more off the look line; at 0.55 or above it is
                // within about 57 degrees. The clamp keeps rounding inside [-1, 1].
                double alignment = Mth.clamp(player.getLookAngle().normalize().dot(toStand.scale(1.0D / distance)), -1.0D, 1.0D);
                boolean deepBehind = alignment <= -0.5D;
                boolean clearlyVisible = alignment >= 0.55D;

                if (!stalker.hasBeenSeen) {
                    // Before first sight the stand cannot creep or attack; only a clear look unlocks it.
                    if (clearlyVisible) {
                        stalker.hasBeenSeen = true;
                        stalker.unseenSinceTick = -1L;
                    }
                    stand.setDeltaMovement(Vec3.ZERO);
                    continue;
                }

                if (deepBehind) {
                    // The timer starts on the first tick behind and is not reset by the side band,
                    // so the stand creeps only after 20 ticks (one second) behind.
                    if (stalker.unseenSinceTick < 0L) stalker.unseenSinceTick = now;
                    boolean unseenForDespawn = now - stalker.unseenSinceTick >= 20L;
                    if (!unseenForDespawn) {
                        stand.setDeltaMovement(Vec3.ZERO);
                        continue;
                    }

                    net.minecraft.world.phys.Vec3 planarVector = player.position().subtract(stand.position());
                    net.minecraft.world.phys.Vec3 planar = new net.minecraft.world.phys.Vec3(planarVector.x, 0.0D, planarVector.z);
                    if (planar.lengthSqr() > 0.00001D) {
                        boolean tooClose = planar.length() <= 0.78D;
                        if (!tooClose) {
                            // A creep step is 0.0105 blocks per tick. It stops within 0.78 blocks
                            // horizontally, so the stand does not push into the player.
                            net.minecraft.world.phys.Vec3 step = planar.normalize().scale(0.0105D);
                            stand.move(MoverType.SELF, step);
                            stand.setDeltaMovement(Vec3.ZERO);
                            stand.hasImpulse = true;
                            stalker.hasCreeped = true;
                            // atan2 gives a math angle; subtracting 90 degrees turns it into the
                            // game's yaw, so the stand faces the player.
                            float yaw = (float) (Mth.atan2(planarVector.z, planarVector.x) * (180.0D / Math.PI)) - 90.0f;
                            stand.setYRot(yaw);
                            stand.setYHeadRot(yaw);
                        }
                    }

                    // The distance runs from the eyes to the stand's centre. One hit of 3 damage
                    // is allowed per 20 ticks.
                    if (distance <= 1.35D && now >= stalker.nextAttackTick) {
                        stalker.nextAttackTick = now + 20L;
                        player.hurt(level.damageSources().mobAttack(stand), 3.0F);
                        level.playSound(null, stand.blockPosition(), SoundEvents.ARMOR_STAND_HIT, SoundSource.HOSTILE, 0.56F, 0.64F);
                    }
                } else if (clearlyVisible) {
                    long unseenDuration = stalker.unseenSinceTick < 0L ? 0L : now - stalker.unseenSinceTick;
                    // Frozen means frozen: only creeping counts, and each catch needs at least a second unseen.
                    if (stalker.hasCreeped && unseenDuration >= 20L) {
                        stalker.catches++;
                        stalker.hasCreeped = false;
                        stalker.unseenSinceTick = -1L;
                        if (stalker.catches >= 3) {
                            collapseOminousArmorStand(level, stand);
                            stalkers.remove(stand.getUUID());
                        } else {
                            stalker.shakeBaseYaw = stand.getYRot();
                            stalker.shakeTicks = 10;
                            level.sendParticles(ParticleTypes.POOF, stand.getX(), stand.getY() + 1.0D, stand.getZ(), 5, 0.16D, 0.42D, 0.16D, 0.01D);
                            level.playSound(null, stand.blockPosition(), SoundEvents.ARMOR_STAND_HIT, SoundSource.PLAYERS, 0.48F, stalker.catches == 1 ? 0.72F : 0.58F);
                        }
                    } else {
                        // Without a creep a clear look resets the timer; after a creep with a
                        // short unseen time the timer is kept, so the catch can still count later.
                        if (!stalker.hasCreeped) stalker.unseenSinceTick = -1L;
                        stand.setDeltaMovement(Vec3.ZERO);
                    }
                } else {
                    // A near-90-degree side glance is not sight. It freezes the stand without resetting the behind timer.
                    stand.setDeltaMovement(Vec3.ZERO);
                }
            }
        }

        // Stands not serviced this tick are pruned, including those whose target stopped carrying
        // the item or left range, so their catches and timers start over if they are met again.
        stalkers.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) {
                Entity entity = level.getEntity(entry.getKey());
                return !(entity instanceof ArmorStand stand && stand.isAlive());
            }
            return true;
        });
        if (stalkers.isEmpty()) OMINOUS_ARMOR_STAND_STALKERS.remove(level.dimension());
    }

    private static void collapseOminousArmorStand(ServerLevel level, ArmorStand stand) {
        Vec3 center = stand.position().add(0.0D, 0.35D, 0.0D);
        // Each stack is copied into a drop and its slot emptied, so the stand is bare when
        // discarded. The stand's own item drops too.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = stand.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            ItemEntity drop = new ItemEntity(level, center.x, center.y, center.z, stack.copy());
            drop.setDefaultPickUpDelay();
            drop.setDeltaMovement((level.getRandom().nextDouble() - 0.5D) * 0.12D, 0.10D + level.getRandom().nextDouble() * 0.08D, (level.getRandom().nextDouble() - 0.5D) * 0.12D);
            level.addFreshEntity(drop);
            stand.setItemSlot(slot, ItemStack.EMPTY);
        }
        ItemEntity armorStand = new ItemEntity(level, center.x, center.y, center.z, new ItemStack(Items.ARMOR_STAND));
        armorStand.setDefaultPickUpDelay();
        armorStand.setDeltaMovement(0.0D, 0.08D, 0.0D);
        level.addFreshEntity(armorStand);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y + 0.5D, center.z, 18, 0.34D, 0.55D, 0.34D, 0.035D);
        level.playSound(null, stand.blockPosition(), SoundEvents.ARMOR_STAND_BREAK, SoundSource.PLAYERS, 0.92F, 0.82F);
        stand.discard();
    }

    private static void tickCursedShovelFear(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        // Runs every 10 ticks. Adding the entity id spreads players over different ticks.
        if ((now + player.getId()) % 10L != 0L) return;

        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.45D, 0.0D);

        boolean nearCursedShovel = player.getInventory().contains(BelvotorEvents::isCursedRitualShovel);

        if (!nearCursedShovel) {
            for (ServerPlayer otherPlayer : level.players()) {
                // 56.25 is 7.5 squared; every proximity test here uses a 7.5-block radius.
                if (otherPlayer == player || otherPlayer.distanceToSqr(player) > 56.25D) {
                    continue;
                }
                if (otherPlayer.getInventory().contains(BelvotorEvents::isCursedRitualShovel)) {
                    nearCursedShovel = true;
                    break;
                }
            }
        }

        if (!nearCursedShovel) {
            AABB itemBox = player.getBoundingBox().inflate(7.5D);
            List<ItemEntity> droppedCursedShovels = level.getEntitiesOfClass(
                ItemEntity.class,
                itemBox,
                itemEntity -> isCursedRitualShovel(itemEntity.getItem())
            );
            nearCursedShovel = !droppedCursedShovels.isEmpty();
        }

        if (!nearCursedShovel) {
            Map<BlockPos, ActiveStuckShovel> stuckShovels = ACTIVE_STUCK_SHOVELS.get(level.dimension());
            if (stuckShovels != null) {
                for (Map.Entry<BlockPos, ActiveStuckShovel> entry : stuckShovels.entrySet()) {
                    ItemStack stackInStuckShovel = entry.getValue().shovel;
                    if (!isCursedRitualShovel(stackInStuckShovel)) {
                        continue;
                    }

                    Vec3 shovelCenter = Vec3.atCenterOf(entry.getKey()).add(0.0D, 0.55D, 0.0D);
                    if (shovelCenter.distanceToSqr(center) <= 56.25D) {
                        nearCursedShovel = true;
                        break;
                    }
                }
            }
        }

        BlockPos playerPos = player.blockPosition();
        int visualContainerChecks = 0;

        // The scan covers 25 by 7 by 25 positions and keeps going after a match, because
        // containers beyond 7.5 blocks still draw glyphs, for at most 6 of them.
        for (BlockPos containerPos : BlockPos.betweenClosed(
            playerPos.offset(-12, -3, -12),
            playerPos.offset(12, 3, 12)
        )) {
            BlockEntity blockEntity = level.getBlockEntity(containerPos);
            if (!(blockEntity instanceof Container inventory)) {
                continue;
            }

            if (inventory.hasAnyMatching(BelvotorEvents::isCursedRitualShovel)) {
                Vec3 containerCenter = Vec3.atCenterOf(containerPos).add(0.0D, 0.28D, 0.0D);
                if (containerCenter.distanceToSqr(center) <= 56.25D) {
                    nearCursedShovel = true;
                }

                if (visualContainerChecks < 6) {
                    spawnEnchantTableGlyphToward(level, player, containerCenter, containerPos.asLong() ^ now, 1.55D);
                    spawnEnchantTableGlyphToward(level, player, containerCenter, containerPos.asLong() * 31L ^ now, 2.25D);
                    if ((now + containerPos.asLong()) % 20L == 0L) {
                        spawnEnchantTableGlyphToward(level, player, containerCenter, containerPos.asLong() * 73L ^ now, 3.05D);
                    }
                    spawnNearbyContainerGlyphTrails(level, player, containerPos, containerCenter, now);
                    visualContainerChecks++;
                }
            }
        }

        if (nearCursedShovel) {
            var fearEffect = player.getEffect(BelvotorEffects.FEAR);
            // An infinite fear already present is left alone, and a finite one is replaced by an
            // infinite one.
            if (fearEffect == null || !fearEffect.isInfiniteDuration()) {
                player.addEffect(new MobEffectInstance(BelvotorEffects.FEAR, MobEffectInstance.INFINITE_DURATION, 0, false, false, true));
            }
            makeNearbyNonHostileMobsFlee(level, player);
        } else if (player.hasEffect(BelvotorEffects.FEAR)) {
            // This removes fear of any duration once nothing cursed is near.
            player.removeEffect(BelvotorEffects.FEAR);
        }
    }

    private static void makeNearbyNonHostileMobsFlee(ServerLevel level, ServerPlayer player) {
        AABB abroadBox = player.getBoundingBox().inflate(9.0D, 4.0D, 9.0D);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, abroadBox, candidate -> {
            if (!candidate.isAlive()) {
                return false;
            }
            // Neutral mobs flee even when they also count as enemies.
            return !(candidate instanceof Enemy) || candidate instanceof NeutralMob;
        })) {
            Vec3 fromPlayer = mob.position().subtract(player.position());
            if (fromPlayer.lengthSqr() < 0.0001D) {
                // A mob standing exactly on the player gets a fixed direction from its id times
                // the golden ratio, taken modulo a full turn.
                double angle = (mob.getId() * 1.61803398875D) % (Math.PI * 2.0D);
                fromPlayer = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            } else {
                fromPlayer = new Vec3(fromPlayer.x, 0.0D, fromPlayer.z);
                // A mob straight above or below has no horizontal direction and is skipped.
                if (fromPlayer.lengthSqr() < 0.0001D) {
                    continue;
                }
                fromPlayer = fromPlayer.normalize();
            }

            double fleeDistance = 7.0D;
            double destinationX = mob.getX() + fromPlayer.x * fleeDistance;
            double destinationY = mob.getY();
            double destinationZ = mob.getZ() + fromPlayer.z * fleeDistance;
            // The target is 7 blocks straight out at the mob's own height, and it is re-issued on
            // every fear run.
            mob.getNavigation().moveTo(destinationX, destinationY, destinationZ, 1.18D);

            long gameTime = level.getGameTime();
            // The id offset keeps fleeing mobs from all sounding on the same tick.
            if (Math.floorMod(gameTime + mob.getId() * 17L, 64L) == 0L) {
                mob.playAmbientSound();
            }
        }
    }

    private static void tickOminousSecretTrail(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator() || !playerHoldsUnawakenedOminous(player)) {
            // A HashMap accepts a null key. Dropping the entry restarts the story from its first
            // word.
            OMINOUS_SECRET_TRAILS.remove(player == null ? null : player.getUUID());
            return;
        }

        OminousSecretTrail trail = OMINOUS_SECRET_TRAILS.computeIfAbsent(player.getUUID(), ignored -> new OminousSecretTrail(player.level().getGameTime()));
        Vec3 movement = player.getDeltaMovement();
        double horizontalSpeedSqr = movement.x * movement.x + movement.z * movement.z;
        // Sprinting always counts. Otherwise the squared horizontal speed must reach 0.00065,
        // about 0.0255 blocks per tick.
        boolean actuallyWalking = player.isSprinting() || horizontalSpeedSqr >= 0.00065D;
        if (!actuallyWalking || !isOminousWalkingOnFloor(player)) return;

        // The counter survives pauses in walking, so one word appears per 48 grounded walking
        // ticks in total.
        trail.groundedWalkingTicks++;
        if (trail.groundedWalkingTicks < 48) return;
        trail.groundedWalkingTicks -= 48;

        String secretWord = OMINOUS_SECRET_STORY[trail.wordIndex];
        int completedSecrets = trail.wordIndex;
        showOminousStoryWord(player, completedSecrets, secretWord);
        trail.lastWordPos = player.position();
        // The index wraps so the story loops. The story array must be non-empty or the lookup
        // above throws.
        trail.wordIndex = (trail.wordIndex + 1) % OMINOUS_SECRET_STORY.length;
    }

    private static boolean isOminousWalkingOnFloor(ServerPlayer player) {
        if (player.onGround()) return true;
        // Rising or falling fast, or having fallen more than about half a block, is not walking.
        if (Math.abs(player.getDeltaMovement().y) > 0.095D || player.fallDistance > 0.55F) return false;

        ServerLevel level = (ServerLevel) player.level();
        int baseX = Mth.floor(player.getX());
        int baseZ = Mth.floor(player.getZ());
        // Sampling 0.04 below the feet finds a block whose top is flush with them.
        int floorY = Mth.floor(player.getBoundingBox().minY - 0.04D);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The first solid block below each column decides; deeper blocks in that column are not checked.
                for (int dy = 0; dy >= -2; dy--) {
                    BlockPos floor = new BlockPos(baseX + dx, floorY + dy, baseZ + dz);
                    BlockState state = level.getBlockState(floor);
                    if (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                            || state.is(BlockTags.FLOWERS) || state.getBlock() instanceof BushBlock) continue;
                    VoxelShape shape = state.getCollisionShape(level, floor);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    double topY = floor.getY() + shape.max(Direction.Axis.Y);
                    double support = player.getBoundingBox().minY - topY;
                    // A top up to 0.38 below the feet counts as floor, and so does a top above the
                    // feet.
                    if (support <= 0.38D) return true;
                    break;
                }
            }
        }
        return false;
    }

    private static double findOminousTextSurfaceY(ServerLevel level, double x, double playerY, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // The scan starts 0.3 above the feet and checks six blocks downward, falling back to the
        // player's Y when nothing solid is found.
        int firstY = Mth.floor(playerY + 0.3D);
        for (int yOffset = 0; yOffset >= -5; yOffset--) {
            BlockPos floorPos = new BlockPos(blockX, firstY + yOffset, blockZ);
            BlockState floorState = level.getBlockState(floorPos);
            if (floorState.is(Blocks.SHORT_GRASS) || floorState.is(Blocks.TALL_GRASS) || floorState.is(BlockTags.FLOWERS)) continue;
            VoxelShape collision = floorState.getCollisionShape(level, floorPos);
            if (!collision.isEmpty()) {
                return floorPos.getY() + collision.max(Direction.Axis.Y);
            }
        }
        return playerY;
    }

    private static void showOminousStoryWord(ServerPlayer player, int order, String word) {
        if (player == null || word == null || word.isBlank() || !(player.level() instanceof ServerLevel level)) return;

        Vec3 movement = player.getDeltaMovement();
        // This is the travel direction. The spawn subtracts it, so the word lands behind the
        // player.
        Vec3 backward = new Vec3(movement.x, 0.0D, movement.z);
        if (backward.lengthSqr() < 0.0004D) {
            // Barely moving: fall back to the facing direction.
            Vec3 look = player.getLookAngle();
            backward = new Vec3(look.x, 0.0D, look.z);
        }
        if (backward.lengthSqr() < 0.00001D) backward = new Vec3(0.0D, 0.0D, 1.0D);
        backward = backward.normalize();
        Vec3 right = new Vec3(-backward.z, 0.0D, backward.x);

        // Place the word on the floor about 1.25 to 1.6 blocks behind the player, with a small side offset.
        double backDistance = 1.25D + Math.floorMod(order * 17, 5) * 0.08D;
        // Even orders go left, odd ones right. Order 1 gives back 1.25 + (17 mod 5) * 0.08 = 1.41
        // and side +0.175; order 0 gives 1.25 and -0.12.
        double sideDistance = ((order & 1) == 0 ? -1.0D : 1.0D) * (0.12D + (order % 3) * 0.055D);
        Vec3 spawn = player.position().subtract(backward.scale(backDistance)).add(right.scale(sideDistance));
        double floorY = findOminousTextSurfaceY(level, spawn.x, player.getY(), spawn.z);

        OminousWordEntity text = new OminousWordEntity(BelvotorEntities.OMINOUS_WORD.get(), level);
        text.setWord(word);
        text.setLifetimeTicks(200);
        text.setPos(spawn.x, floorY + 0.12D, spawn.z);
        // The yaw turns the text to face the travel direction.
        float textYaw = (float) Math.toDegrees(Math.atan2(-backward.x, backward.z));
        text.setYRot(textYaw);
        level.addFreshEntity(text);

        DustParticleOptions emberColor = new DustParticleOptions(new Vector3f(1.0F, 0.43F, 0.09F), 0.8F);
        level.sendParticles(emberColor, spawn.x, floorY + 0.28D, spawn.z, 7, 0.2D, 0.09D, 0.2D, 0.018D);
        level.sendParticles(ParticleTypes.ENCHANT, spawn.x, floorY + 0.25D, spawn.z, 3, 0.16D, 0.06D, 0.16D, 0.015D);

        // Words that end a sentence chime louder and lower.
        boolean terminal = word.endsWith(".") || word.endsWith("!") || word.endsWith("?");
        float pitch = terminal ? 1.12F + player.getRandom().nextFloat() * 0.08F : 1.38F + player.getRandom().nextFloat() * 0.18F;
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, terminal ? 0.5F : 0.38F, pitch);
    }

    private static void spawnNearbyContainerGlyphTrails(ServerLevel level, ServerPlayer player, BlockPos cursedPos, Vec3 cursedCenter, long now) {
        int emitted = 0;
        for (BlockPos trailPos : BlockPos.betweenClosed(cursedPos.offset(-5, -2, -5), cursedPos.offset(5, 2, 5))) {
            if (trailPos.equals(cursedPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(trailPos);
            if (!(blockEntity instanceof Container)) {
                continue;
            }

            Vec3 containerCenter = Vec3.atCenterOf(trailPos).add(0.0D, 0.28D, 0.0D);
            Vec3 toward = containerCenter.subtract(cursedCenter);
            // This skips a zero-length direction.
            if (toward.lengthSqr() < 1.0D) {
                continue;
            }

            // floorMod keeps negative packed positions in range, so each container pulses on 5 of
            // every 20 ticks.
            if (Math.floorMod(now + trailPos.asLong(), 20L) < 5L) {
                // With count 0 the offsets are sent as the particle's motion, aiming it from the
                // cursed container toward this one. Only this player receives it.
                level.sendParticles(player, ParticleTypes.ENCHANT, false, cursedCenter.x, cursedCenter.y, cursedCenter.z, 0, toward.x, toward.y, toward.z, 1.0D);
                emitted++;
            }

            if (emitted >= 4) {
                break;
            }
        }
    }

    /**
     * Places a glyph at the default distance of 0.82.
     */
    private static void spawnEnchantTableGlyphToward(ServerLevel level, ServerPlayer player, Vec3 containerCenter, long seed) {
        spawnEnchantTableGlyphToward(level, player, containerCenter, seed, 0.82D);
    }

}
