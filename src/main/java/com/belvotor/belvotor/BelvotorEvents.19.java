package com.belvotor.belvotor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class BelvotorEvents {
    /**
     * Keyed by dimension because the UUIDs are resolved only through that level's getEntity. Each
     * dimension's inner map is removed once it empties.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, PendingCookedSlam>> PENDING_COOKED_SLAMS =
            new HashMap<>();
    private static final Map<ResourceKey<Level>, List<CookedDropTrail>> COOKED_DROP_TRAILS =
            new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_COOKED_SLAM_SERVICE_TICK =
            new HashMap<>();
    /**
     * Keyed only by player UUID, so one player's rot cooldown follows them across dimensions.
     */
    private static final Map<UUID, Long> NEXT_OMINOUS_GROUND_ROT_TICK =
            new HashMap<>();

    private static final class PendingCookedSlam {
        final UUID ownerId;
        final long soundTick;
        final long cookTick;
        boolean sounded;

        PendingCookedSlam(UUID ownerId, long now) {
            this.ownerId = ownerId;
            // The ambient sound plays 3 ticks after launch and the kill comes at 8 ticks, while
            // the mob is still rising from the launch.
            this.soundTick = now + 3L;
            this.cookTick = now + 8L;
        }
    }

    private static void queueCookableSlamTargets(ServerLevel level, ServerPlayer player, BlockPos impactPos) {
        double x = player.getX();
        double z = player.getZ();
        // The search box spans 10 blocks each way from the player horizontally, and from 1 below
        // to 5 above the impact height.
        AABB aabb = new AABB(x - 10.0D, impactPos.getY() - 1.0D, z - 10.0D, x + 10.0D, impactPos.getY() + 5.0D, z + 10.0D);
        Map<UUID, PendingCookedSlam> pending = PENDING_COOKED_SLAMS.computeIfAbsent(level.dimension(), key -> new HashMap<>());
        long now = level.getGameTime();
        for (Mob mob : level.getEntitiesOfClass(Mob.class, aabb, BelvotorEvents::isCookableSlamMob)) {
            // A mob already in flight is not hurt or launched again by a second slam.
            if (pending.containsKey(mob.getUUID())) continue;
            mob.hurt(level.damageSources().playerAttack(player), 1.0F);
            // A mob killed by the 1-point hit is never queued, so it just dies normally.
            if (!mob.isAlive()) continue;
            Vec3 motion = mob.getDeltaMovement();
            // Horizontal motion is cut to 30% and the upward speed is at least 1.12.
            mob.setDeltaMovement(motion.x * 0.30D, Math.max(1.12D, motion.y + 1.12D), motion.z * 0.30D);
            mob.hasImpulse = true;
            pending.put(mob.getUUID(), new PendingCookedSlam(player.getUUID(), now));
        }
    }

    private static boolean isPendingCookedSlam(ServerLevel level, LivingEntity target) {
        Map<UUID, PendingCookedSlam> pending = PENDING_COOKED_SLAMS.get(level.dimension());
        return pending != null && pending.containsKey(target.getUUID());
    }

    private static boolean isCookableSlamMob(Mob mob) {
        EntityType<?> type = mob.getType();
        return type == EntityType.COW || type == EntityType.MOOSHROOM || type == EntityType.PIG
                || type == EntityType.CHICKEN || type == EntityType.SHEEP || type == EntityType.RABBIT
                || type == EntityType.COD || type == EntityType.SALMON || type == EntityType.HOGLIN;
    }

    private static boolean isCookedFood(ItemStack stack) {
        return stack.is(Items.COOKED_BEEF) || stack.is(Items.COOKED_PORKCHOP) || stack.is(Items.COOKED_CHICKEN)
                || stack.is(Items.COOKED_MUTTON) || stack.is(Items.COOKED_RABBIT) || stack.is(Items.COOKED_COD)
                || stack.is(Items.COOKED_SALMON);
    }

    private static void tickCookedSlamEffects(ServerLevel level) {
        long now = level.getGameTime();
        // The previous service tick is swapped in, and the method returns if it already ran this
        // game tick for this dimension. This keeps the timers and particles to one pass per tick
        // even when it is called more than once per tick, such as once per player.
        Long lastService = LAST_COOKED_SLAM_SERVICE_TICK.put(level.dimension(), now);
        if (lastService != null && lastService == now) return;

        Map<UUID, PendingCookedSlam> pending = PENDING_COOKED_SLAMS.get(level.dimension());
        if (pending != null) {
            Iterator<Map.Entry<UUID, PendingCookedSlam>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, PendingCookedSlam> entry = iterator.next();
                Entity entity = level.getEntity(entry.getKey());
                PendingCookedSlam state = entry.getValue();
                // The entry is dropped if the mob died, was unloaded (getEntity found nothing) or
                // is no longer a Mob.
                if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                    iterator.remove();
                    continue;
                }
                if (!state.sounded && now >= state.soundTick) {
                    mob.playAmbientSound();
                    state.sounded = true;
                }
                // Until cookTick the entry stays queued, so later ticks come back to it.
                if (now < state.cookTick) continue;

                // The drop origin is captured before death, 35% up the body and never below 0.25.
                Vec3 deathOrigin = mob.position().add(0.0D, Math.max(0.25D, mob.getBbHeight() * 0.35D), 0.0D);
                mob.igniteForSeconds(3.0F);
                // If the owner is offline, fire damage is used instead, so the kill does not
                // depend on the owner being present.
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
                // Damage is the larger of 64 and 8× max health: max health 4 gives 64, and 10
                // gives 80.
                float lethal = Math.max(64.0F, mob.getMaxHealth() * 8.0F);
                if (owner != null) mob.hurt(level.damageSources().playerAttack(owner), lethal);
                else mob.hurt(level.damageSources().onFire(), lethal);
                // If the damage did not finish the mob, kill() does.
                if (mob.isAlive()) mob.kill();
                // Drops near the death point get particles for 32 ticks.
                COOKED_DROP_TRAILS.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(new CookedDropTrail(deathOrigin, now + 32L));
                iterator.remove();
            }
            if (pending.isEmpty()) PENDING_COOKED_SLAMS.remove(level.dimension());
        }

        List<CookedDropTrail> trails = COOKED_DROP_TRAILS.get(level.dimension());
        if (trails == null || trails.isEmpty()) return;
        DustParticleOptions cookingBrown = new DustParticleOptions(new Vector3f(0.48F, 0.27F, 0.11F), 0.82F);
        Iterator<CookedDropTrail> trailIterator = trails.iterator();
        while (trailIterator.hasNext()) {
            CookedDropTrail trail = trailIterator.next();
            // A trail still shows on its endTick itself and is removed on the tick after.
            if (now > trail.endTick) {
                trailIterator.remove();
                continue;
            }
            // The trail scans an 8-block cube centered on the death point.
            AABB search = new AABB(trail.origin, trail.origin).inflate(4.0D, 4.0D, 4.0D);
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, search, drop -> isCookedFood(drop.getItem()))) {
                level.sendParticles(cookingBrown, item.getX(), item.getY() + 0.10D, item.getZ(), 2, 0.08D, 0.08D, 0.08D, 0.008D);
            }
        }
        if (trails.isEmpty()) COOKED_DROP_TRAILS.remove(level.dimension());
    }

    private static final class CookedDropTrail {
        final Vec3 origin;
        final long endTick;

        CookedDropTrail(Vec3 origin, long endTick) {
            this.origin = origin;
            this.endTick = endTick;
        }
    }

    private static boolean isCursedRitualShovel(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.is(BelvotorItems.OMINOUS_SHOVEL.get())
                && !BelvotorOminousData.isAwakened(stack);
    }

    private static boolean isOminousArtifact(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.is(BelvotorItems.OMINOUS_SHOVEL.get());
    }

    private static void tickCursedDroppedShovelCreep(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        AABB search = player.getBoundingBox().inflate(10.0D, 3.0D, 10.0D);
        List<ItemEntity> drops = level.getEntitiesOfClass(
                ItemEntity.class,
                search,
                item -> isCursedRitualShovel(item.getItem())
        );

        if (drops.isEmpty()) {
            return;
        }

        for (ItemEntity drop : drops) {
            ServerPlayer nearest = null;
            // This is a squared distance, so only players within 10 blocks count. A drop moves
            // only for its nearest living non-spectator player, so calling this per player never
            // steers one drop twice in a tick.
            double nearestDistance = 100.0D;
            for (ServerPlayer candidate : level.players()) {
                if (!candidate.isAlive() || candidate.isSpectator()) {
                    continue;
                }
                double distance = candidate.distanceToSqr(drop);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = candidate;
                }
            }
            if (nearest != player) {
                continue;
            }

            // For its first 20 ticks a drop falls normally, with gravity restored.
            if (drop.tickCount < 20) {
                drop.setNoGravity(false);
                continue;
            }

            // The target is 0.82 above the player's feet.
            Vec3 toPlayer = player.position().add(0.0D, 0.82D, 0.0D).subtract(drop.position());
            double distance = toPlayer.length();
            drop.setNoGravity(true);
            // Within 1.25 blocks the drop is steered every 2 ticks; farther away, every 5.
            int steerInterval = distance <= 1.25D ? 2 : 5;
            if ((drop.tickCount % steerInterval) != 0) {
                if (distance <= 1.25D) {
                    // The pick-up delay is cleared on the ticks in between too, so a close drop
                    // stays collectible.
                    drop.setPickUpDelay(0);
                }
                continue;
            }

            Vec3 current = drop.getDeltaMovement();
            if (distance <= 1.25D) {
                drop.setPickUpDelay(0);
                // This guards the divide by distance when the drop sits at the target.
                if (distance > 0.0001D) {
                    Vec3 desired = toPlayer.scale(1.0D / distance).scale(0.060D);
                    // The result is 78% of current velocity blended with 22% of a 0.06-per-tick
                    // pull toward the player.
                    drop.setDeltaMovement(current.scale(0.78D).add(desired.scale(0.22D)));
                    drop.hasImpulse = true;
                }
                continue;
            }

            Vec3 floorDirection = new Vec3(toPlayer.x, 0.0D, toPlayer.z);
            double vx = current.x * 0.84D;
            double vz = current.z * 0.84D;
            if (floorDirection.lengthSqr() > 0.00001D) {
                Vec3 desired = floorDirection.normalize().scale(0.012D);
                // Horizontal speed decays by 0.84 and is clamped to ±0.018 per tick, so the drop
                // creeps rather than flies.
                vx = Mth.clamp(vx + desired.x * 0.16D, -0.018D, 0.018D);
                vz = Mth.clamp(vz + desired.z * 0.16D, -0.018D, 0.018D);
            }

            double floorY = cursedDropFloorY(level, drop);
            double desiredY = floorY + 0.46D;
            // The drop hovers 0.46 above the floor, correcting by 4% of the height error clamped
            // to ±0.01. A drop 1 block too high gets -0.01.
            double vy = Mth.clamp((desiredY - drop.getY()) * 0.04D, -0.010D, 0.010D);
            drop.setDeltaMovement(vx, vy, vz);
            drop.hasImpulse = true;
        }
    }

    private static double cursedDropFloorY(ServerLevel level, ItemEntity drop) {
        BlockPos start = BlockPos.containing(drop.getX(), drop.getY(), drop.getZ());
        // Scans the drop's own block and the 4 below, taking the top of the first collision shape
        // found.
        for (int dy = 0; dy >= -4; dy--) {
            BlockPos pos = start.offset(0, dy, 0);
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                return pos.getY() + shape.max(Direction.Axis.Y);
            }
        }
        // With no floor found, the target height ends up 0.04 above the drop, which gives a slight
        // rise of about 0.0016 per tick.
        return drop.getY() - 0.42D;
    }

    private static void tickOminousGroundRot(ServerPlayer player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUUID();
        // Any disqualifying state clears the cooldown, so the next qualifying walk starts a fresh
        // 8-tick delay.
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || !playerCarriesUnawakenedOminous(player)) {
            NEXT_OMINOUS_GROUND_ROT_TICK.remove(playerId);
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeedSqr = (velocity.x * velocity.x) + (velocity.z * velocity.z);
        // Standing still or leaving the ground pauses rot without touching the cooldown.
        if (horizontalSpeedSqr < 0.0012D || !isOminousWalkingOnFloor(player)) {
            return;
        }

        long now = player.level().getGameTime();
        // On the first qualifying tick the next rot is scheduled 8 ticks ahead rather than
        // happening at once.
        long next = NEXT_OMINOUS_GROUND_ROT_TICK.getOrDefault(playerId, now + 8L);
        if (!NEXT_OMINOUS_GROUND_ROT_TICK.containsKey(playerId)) {
            NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, next);
        }
        if (now < next) {
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = findOminousGroundSurface(level, player);
        if (pos == null) {
            NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, now + 8L);
            return;
        }

        BlockState old = level.getBlockState(pos);
        BlockState replacement = ominousGroundReplacement(player, old);
        // A roll that lands on the same block, such as podzol to podzol, is a no-op and only waits
        // 8 ticks.
        if (replacement == null || replacement.is(old.getBlock())) {
            NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, now + 8L);
            return;
        }

        level.setBlockAndUpdate(pos, replacement);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, replacement),
                pos.getX() + 0.5D,
                pos.getY() + 1.02D,
                pos.getZ() + 0.5D,
                7,
                0.38D,
                0.07D,
                0.38D,
                0.030D
        );
        level.sendParticles(
                new DustParticleOptions(new Vector3f(0.45F, 0.20F, 0.06F), 0.70F),
                pos.getX() + 0.5D,
                pos.getY() + 1.05D,
                pos.getZ() + 0.5D,
                3,
                0.30D,
                0.03D,
                0.30D,
                0.008D
        );

        BlockPos above = pos.above();
        BlockState mushroom = Blocks.BROWN_MUSHROOM.defaultBlockState();
        if (player.getRandom().nextFloat() < 0.30F
                && level.getBlockState(above).isAir()
                && mushroom.canSurvive(level, above)) {
            level.setBlockAndUpdate(above, mushroom);
        }

        // The next rot comes in 24 to 44 ticks, since nextInt(21) returns 0 to 20.
        NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, now + 24L + player.getRandom().nextInt(21));
    }

    private static BlockPos findOminousGroundSurface(ServerLevel level, ServerPlayer player) {
        Vec3 horizontal = new Vec3(player.getDeltaMovement().x, 0.0D, player.getDeltaMovement().z);
        // The search is centered 0.72 blocks behind the direction of motion, or under the player
        // when horizontal motion is negligible.
        Vec3 behind = horizontal.lengthSqr() > 0.000001D
                ? horizontal.normalize().scale(-0.72D)
                : Vec3.ZERO;
        // This sits 0.03 below the feet, so standing on a block's top lands inside that block
        // rather than the air above.
        int baseY = Mth.floor(player.getBoundingBox().minY - 0.03D);
        int[][] offsets = new int[][]{
                {0, 0},
                {Mth.floor(behind.x), Mth.floor(behind.z)},
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, 1},
                {-1, 1},
                {1, -1},
                {-1, -1}
        };

        int originX = Mth.floor(player.getX() + behind.x);
        int originZ = Mth.floor(player.getZ() + behind.z);
        for (int[] offset : offsets) {
            for (int dy = 0; dy >= -3; dy--) {
                BlockPos candidate = new BlockPos(originX + offset[0], baseY + dy, originZ + offset[1]);
                BlockState state = level.getBlockState(candidate);
                // Air, block entities and blocks without collision are passed over so the scan
                // keeps looking lower in the column.
                if (state.isAir() || state.hasBlockEntity()) {
                    continue;
                }
                if (state.getCollisionShape(level, candidate).isEmpty()) {
                    continue;
                }
                // This call draws from the player's random and its result is discarded. The block
                // actually placed is rolled again by the caller.
                if (ominousGroundReplacement(player, state) != null) {
                    return candidate.immutable();
                }
                // The first solid block in this column cannot rot; try the next offset.
                break;
            }
        }

        return null;
    }

    /**
     * Returns null for blocks that cannot rot. For soil the odds are 52% coarse dirt, 20% rooted
     * dirt, 18% podzol and 10% mossy cobblestone.
     */
    private static BlockState ominousGroundReplacement(ServerPlayer player, BlockState old) {
        if (old.is(Blocks.GRASS_BLOCK)
                || old.is(Blocks.DIRT)
                || old.is(Blocks.DIRT_PATH)
                || old.is(Blocks.PODZOL)
                || old.is(Blocks.ROOTED_DIRT)
                || old.is(Blocks.MYCELIUM)) {
            int roll = player.getRandom().nextInt(100);
            return roll < 52
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : roll < 72
                    ? Blocks.ROOTED_DIRT.defaultBlockState()
                    : roll < 90
                    ? Blocks.PODZOL.defaultBlockState()
                    : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }

        if (old.is(Blocks.STONE)
                || old.is(Blocks.COBBLESTONE)
                || old.is(Blocks.ANDESITE)
                || old.is(Blocks.DIORITE)
                || old.is(Blocks.GRANITE)
                || old.is(Blocks.TUFF)
                || old.is(Blocks.DEEPSLATE)
                || old.is(Blocks.STONE_BRICKS)) {
            int roll = player.getRandom().nextInt(100);
            // For stone the odds are 65% mossy cobblestone, 23% mossy stone bricks and 12% coarse
            // dirt.
            return roll < 65
                    ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : roll < 88
                    ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                    : Blocks.COARSE_DIRT.defaultBlockState();
        }

        if (old.is(Blocks.GRAVEL)) {
            return player.getRandom().nextBoolean()
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.ROOTED_DIRT.defaultBlockState();
        }

        return null;
    }

    private static boolean playerHoldsUnawakenedOminous(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return isCursedRitualShovel(player.getMainHandItem()) || isCursedRitualShovel(player.getOffhandItem());
    }

    private static boolean playerCarriesUnawakenedOminous(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Every slot of the inventory container is checked, not just the hands.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isCursedRitualShovel(player.getInventory().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

}
