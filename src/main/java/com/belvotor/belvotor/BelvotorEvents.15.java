package com.belvotor.belvotor;

import com.belvotor.belvotor.network.LooseBlockSlidePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorEvents {
    private static final Map<ResourceKey<Level>, List<PendingRitualMorph>> PENDING_RITUAL_MORPHS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingUpheavalBlock>> PENDING_UPHEAVAL_BLOCKS = new HashMap<>();
    /**
     * This holds the last game tick each dimension was serviced, guarding tickUpheavalBlocks
     * against running twice per tick.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_UPHEAVAL_SERVICE_TICK = new HashMap<>();

    private static final class PendingRitualMorph {
        final BlockPos originalTarget;
        BlockPos target;
        final BlockState original;
        final BlockState replacement;
        final long startTick;
        long endTick;
        UUID proxyId;
        boolean flung;
        Vec3 flungStart;
        UUID flungOwnerId;
        final Set<UUID> flungHitEntityIds = new HashSet<>();

        PendingRitualMorph(BlockPos target, BlockState original, BlockState replacement, long startTick, long endTick) {
            originalTarget = target.immutable();
            this.target = target.immutable();
            this.original = original;
            this.replacement = replacement;
            this.startTick = startTick;
            this.endTick = endTick;
        }
    }

    /**
     * At most one of rising, hovering, flung and returning is true at a time. All four false means
     * the block is still trembling in place before the lift.
     */
    private static final class PendingUpheavalBlock {
        final BlockPos originalPos;
        final BlockPos hoverPos;
        final BlockState state;
        final UUID ownerId;
        final long bornTick;
        long phaseEndTick;
        UUID proxyId;
        boolean rising;
        boolean hovering;
        boolean flung;
        boolean returning;
        Vec3 flungStart;
        BlockPos target;
        final Set<UUID> hitEntityIds = new HashSet<>();

        PendingUpheavalBlock(BlockPos originalPos, BlockState state, UUID ownerId, long bornTick) {
            this.originalPos = originalPos.immutable();
            this.hoverPos = originalPos.above(3).immutable();
            this.state = state;
            this.ownerId = ownerId;
            this.bornTick = bornTick;
            // The first 20 ticks are the tremble phase before the lift.
            phaseEndTick = bornTick + 20L;
            target = hoverPos;
        }
    }

    private static void scheduleRitualBlockMorph(ServerLevel level, BlockPos target, BlockState original,
            BlockState replacement) {
        long now = level.getGameTime();
        // The morph is scheduled only when the cell five blocks up is air. Otherwise nothing is
        // sent or recorded.
        BlockPos spawnPos = target.above(5);
        if (!level.getBlockState(spawnPos).isAir()) {
            return;
        }

        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
                spawnPos.getX(),
                spawnPos.getY(),
                spawnPos.getZ(),
                target.getX(),
                target.getY(),
                target.getZ(),
                Block.getId(replacement),
                120);
        double mx = target.getX() + 0.5;
        // The player range check is centred halfway along the five-block descent.
        double my = target.getY() + 2.5;
        double mz = target.getZ() + 0.5;

        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(mx, my, mz) <= (double) (64 * 64)) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
        // The end tick matches the 120-tick slide sent to clients.
        PendingRitualMorph morph = new PendingRitualMorph(target.immutable(), original, replacement, now,
                now + 120L);

        // Interaction proxy standing in for the descending block.
        Interaction proxy = EntityType.INTERACTION.create(level);
        if (proxy != null) {
            CompoundTag proxyTag = new CompoundTag();
            // Width, height and response are applied by round-tripping the entity through its
            // saved tag and loading it back.
            proxy.saveWithoutId(proxyTag);
            proxyTag.putFloat("width", 1.35F);
            proxyTag.putFloat("height", 1.35F);
            proxyTag.putBoolean("response", true);
            proxy.load(proxyTag);
            // The Interaction's position is the bottom of its box. Subtracting half the 1.35
            // height centres the box on the block centre.
            proxy.moveTo(spawnPos.getX() + 0.5, spawnPos.getY() + 0.5 - 0.675, spawnPos.getZ() + 0.5);
            proxy.getPersistentData().putBoolean("BelvotorRitualMorphProxy", true);
            if (level.addFreshEntity(proxy)) {
                morph.proxyId = proxy.getUUID();
            }
        }

        PENDING_RITUAL_MORPHS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>()).add(morph);
    }

    private static void scheduleUpheavalSlam(ServerLevel level, ServerPlayer player, BlockPos impactPos, double fallDistance) {
        List<PendingUpheavalBlock> active = PENDING_UPHEAVAL_BLOCKS.get(level.dimension());
        if (active != null) {
            for (PendingUpheavalBlock block : active) {
                // Any active block whose origin is within 3 blocks of this impact cancels the
                // whole slam, so repeated slams cannot stack on the same ground.
                if (block.originalPos.distSqr(impactPos) <= 9.0) {
                    return;
                }
            }
        }

        List<BlockPos> candidates = new ArrayList<>();
        int radius = Mth.ceil(5.0);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // This keeps a disc of radius 5 around the impact column.
                if (dx * dx + dz * dz > 25.0) {
                    continue;
                }
                // Skip the impact column and its four direct neighbours.
                if (dx * dx + dz * dz < 2) {
                    continue;
                }
                int x = impactPos.getX() + dx;
                int z = impactPos.getZ() + dz;
                BlockPos surface = findUpheavalSurface(level, impactPos.getY(), x, z);
                if (surface != null && !candidates.contains(surface)) {
                    candidates.add(surface);
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }

        // Shuffle with the level's random source.
        for (int i = candidates.size() - 1; i > 0; i--) {
            int j = level.getRandom().nextInt(i + 1);
            BlockPos tmp = candidates.get(i);
            candidates.set(i, candidates.get(j));
            candidates.set(j, tmp);
        }
        long now = level.getGameTime();
        List<PendingUpheavalBlock> pending = PENDING_UPHEAVAL_BLOCKS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>());
        // Fall distance 40 maps to 0 and 64 maps to 1. The count then runs from 5 to 10 blocks.
        // For example, a fall of 52 gives 0.5, floor(2.5 + 0.5) = 3, so 8 blocks.
        double highSlamProgress = Mth.clamp((fallDistance - 40.0) / Math.max(1.0, 24.0), 0.0, 1.0);
        int desiredCount = 5 + Mth.floor(highSlamProgress * 5.0 + 0.5);
        int count = Math.min(desiredCount, candidates.size());
        for (int i = 0; i < count; i++) {
            BlockPos pos = candidates.get(i);
            pending.add(new PendingUpheavalBlock(pos, level.getBlockState(pos), player.getUUID(), now));
        }
        // The blocks just added are the last count entries, since the list is only appended here.
        // Each gets a zero-distance 20-tick slide covering its tremble phase.
        for (int i = pending.size() - count; i < pending.size(); i++) {
            PendingUpheavalBlock block = pending.get(i);
            sendUpheavalSlide(level, block.originalPos, block.originalPos, block.state, 20);
        }
        level.playSound(null, impactPos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6F, 0.62F);
    }

    private static BlockPos findUpheavalSurface(ServerLevel level, int baseY, int x, int z) {
        // Scan from y+2 down to y-3 for the top-most solid, breakable block without a block entity.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos pos = new BlockPos(x, baseY + dy, z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                continue;
            }
            if (state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER) || state.is(Blocks.IRON_BARS)) {
                continue;
            }
            float destroySpeed = state.getDestroySpeed(level, pos);
            // A negative destroy speed marks an unbreakable block.
            if (destroySpeed < 0.0F) {
                continue;
            }
            // Lifting sets the cell to air and returning places only the stored state, so block
            // entity data would not survive. Such blocks are never picked.
            if (state.hasBlockEntity()) {
                continue;
            }
            // Require air directly above and at hover height.
            if (level.getBlockState(pos.above()).isAir() && level.getBlockState(pos.above(3)).isAir()) {
                return pos.immutable();
            }
        }
        return null;
    }

    private static Interaction createUpheavalProxy(ServerLevel level, PendingUpheavalBlock block, Vec3 center) {
        Interaction proxy = EntityType.INTERACTION.create(level);
        if (proxy == null) {
            return null;
        }
        CompoundTag proxyTag = new CompoundTag();
        proxy.saveWithoutId(proxyTag);
        proxyTag.putFloat("width", 1.35F);
        proxyTag.putFloat("height", 1.35F);
        proxyTag.putBoolean("response", true);
        proxy.load(proxyTag);
        proxy.moveTo(center.x, center.y - 0.675, center.z);
        proxy.getPersistentData().putBoolean("BelvotorUpheavalProxy", true);
        // On failure this returns null and leaves proxyId unchanged.
        if (!level.addFreshEntity(proxy)) {
            return null;
        }
        block.proxyId = proxy.getUUID();
        return proxy;
    }

    private static BlockPos aimedFloatingBlockDestination(ServerLevel level, ServerPlayer player, Vec3 projectileOrigin, double distance) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 0.000001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.normalize();
        double horizontalLength = Math.hypot(look.x, look.z);
        // Looking straight up or down leaves no horizontal part, so the yaw supplies the heading
        // instead.
        Vec3 horizontal = horizontalLength > 0.00001
                ? new Vec3(look.x / horizontalLength, 0.0, look.z / horizontalLength)
                : new Vec3(-Mth.sin(player.getYRot() * (Mth.PI / 180.0F)), 0.0, Mth.cos(player.getYRot() * (Mth.PI / 180.0F)));
        // Low pitch throws slightly downward; looking up blends toward an upward arc.
        double upwardIntent = Mth.clamp((look.y - 0.50) / 0.36, 0.0, 1.0);
        double vertical = Mth.lerp(upwardIntent, -0.105, Mth.clamp(look.y * 0.82, 0.18, 0.72));
        Vec3 direction = new Vec3(horizontal.x, vertical, horizontal.z).normalize();

        Mob homingTarget = findFloatingBlockHomingTarget(level, player, projectileOrigin, direction, distance);
        if (homingTarget != null) {
            Vec3 toMob = homingTarget.getBoundingBox().getCenter().subtract(projectileOrigin);
            if (toMob.lengthSqr() > 0.000001) {
                // Steers 18% toward the chosen mob while keeping 82% of the aimed direction.
                direction = direction.scale(0.82).add(toMob.normalize().scale(0.18)).normalize();
            }
        }

        // The ray starts 0.55 out so a collider at the origin itself is not reported.
        Vec3 start = projectileOrigin.add(direction.scale(0.55));
        Vec3 end = projectileOrigin.add(direction.scale(distance));
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // A block hit lands in the cell on the struck face. A miss lands in the cell holding the
        // ray's end.
        BlockPos destination = hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection())
                : BlockPos.containing(end);

        // One step up is taken only once, and the new cell is not checked again.
        if (!level.getBlockState(destination).canBeReplaced() && !level.getBlockState(destination).isAir()) {
            destination = destination.above();
        }
        return destination.immutable();
    }

    private static Mob findFloatingBlockHomingTarget(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 direction, double distance) {
        Vec3 end = origin.add(direction.scale(distance));
        AABB search = new AABB(origin, end).inflate(5.5);
        Mob best = null;
        double bestScore = Double.MAX_VALUE;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, search, entity -> entity.isAlive())) {
            Vec3 toMob = mob.getBoundingBox().getCenter().subtract(origin);
            double range = toMob.length();
            if (range < 0.75 || range > distance + 5.5) {
                continue;
            }
            Vec3 unit = toMob.scale(1.0 / range);
            double forward = unit.dot(direction);
            // A forward cosine below 0.48 means the mob is more than about 61 degrees off the aim
            // line.
            if (forward < 0.48) {
                continue;
            }
            double along = toMob.dot(direction);
            if (along < 0.0) {
                continue;
            }
            double perpendicular = Math.sqrt(Math.max(0.0, toMob.lengthSqr() - along * along));
            if (perpendicular > 5.5) {
                continue;
            }
            // Distance from the aim line dominates. For example, a mob 2 blocks off the line at
            // range 20 scores 2.9 + 0.7 = 3.6.
            double score = perpendicular * 1.45 + range * 0.035;
            if (score < bestScore) {
                bestScore = score;
                best = mob;
            }
        }
        return best;
    }

    private static void sendUpheavalSlide(ServerLevel level, BlockPos from, BlockPos to, BlockState state, int duration) {
        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
                from.getX(),
                from.getY(),
                from.getZ(),
                to.getX(),
                to.getY(),
                to.getZ(),
                Block.getId(state),
                duration);
        Vec3 center = Vec3.atCenterOf(from);
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(center) <= 64.0 * 64.0) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
    }

    private static boolean attackUpheavalBlock(ServerPlayer player, ServerLevel level, Entity targetEntity) {
        // Only Interaction proxies created by createUpheavalProxy carry this tag.
        if (!(targetEntity instanceof Interaction) || !targetEntity.getPersistentData().getBoolean("BelvotorUpheavalProxy")) {
            return false;
        }
        List<PendingUpheavalBlock> pending = PENDING_UPHEAVAL_BLOCKS.get(level.dimension());
        if (pending == null) {
            return false;
        }
        PendingUpheavalBlock found = null;
        for (PendingUpheavalBlock block : pending) {
            // Only rising or hovering blocks can be hit, and a block already in flight cannot be
            // struck again.
            if ((block.rising || block.hovering) && !block.flung && block.proxyId != null && block.proxyId.equals(targetEntity.getUUID())) {
                found = block;
                break;
            }
        }
        if (found == null) {
            return false;
        }
        // Hit the block — fling it toward where the player is aiming.
        Vec3 from = targetEntity.getBoundingBox().getCenter();
        BlockPos destination = aimedFloatingBlockDestination(level, player, from, 32.0);
        double distance = from.distanceTo(Vec3.atCenterOf(destination));
        // Roughly 1.35 blocks per tick, bounded to 6..24 ticks. For example, 20 blocks gives
        // ceil(14.8) = 15 ticks.
        int duration = Mth.clamp(Mth.ceil(distance / 1.35), 6, 24);
        found.rising = false;
        found.hovering = false;
        found.flung = true;
        found.flungStart = from;
        found.target = destination.immutable();
        found.phaseEndTick = level.getGameTime() + duration;
        // Cleared so this flight can strike mobs anew.
        found.hitEntityIds.clear();

        sendUpheavalSlide(level, BlockPos.containing(from), destination, found.state, duration);
        level.playSound(null, BlockPos.containing(from), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.72F, 1.55F);
        level.sendParticles(ParticleTypes.GUST, from.x, from.y, from.z, 4, 0.22, 0.22, 0.22, 0.04);
        return true;
    }

    private static void tickUpheavalBlocks(ServerLevel level) {
        long now = level.getGameTime();
        // The map's put returns the previous tick, so a second call in the same game tick returns
        // early and no block advances twice. The very first call sees null and proceeds.
        Long serviced = LAST_UPHEAVAL_SERVICE_TICK.put(level.dimension(), now);
        if (serviced != null && serviced == now) {
            return;
        }
        List<PendingUpheavalBlock> pending = PENDING_UPHEAVAL_BLOCKS.get(level.dimension());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        Iterator<PendingUpheavalBlock> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingUpheavalBlock block = iterator.next();
            Entity proxy = block.proxyId == null ? null : level.getEntity(block.proxyId);

            if (!block.rising && !block.hovering && !block.flung && !block.returning) {
                if (now < block.phaseEndTick) {
                    // Tremble particles for a brief delay before the lift.
                    if (now % 4 == 0) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state),
                                block.originalPos.getX() + 0.5, block.originalPos.getY() + 1.03,
                                block.originalPos.getZ() + 0.5, 3, 0.18, 0.03, 0.18, 0.015);
                    }
                    continue;
                }
                // Lift phase: air-out the original block and start a visual slide up to hover height.
                BlockState current = level.getBlockState(block.originalPos);
                // If the block changed during the tremble, the entry is dropped without touching
                // the world.
                if (!current.equals(block.state)) {
                    iterator.remove();
                    continue;
                }
                level.setBlockAndUpdate(block.originalPos, Blocks.AIR.defaultBlockState());
                block.rising = true;
                block.phaseEndTick = now + 30L;
                createUpheavalProxy(level, block, Vec3.atCenterOf(block.originalPos));
                sendUpheavalSlide(level, block.originalPos, block.hoverPos, block.state, 30);
                level.playSound(null, block.originalPos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.58F, 0.72F);
                continue;
            }

            if (block.rising) {
                // Smoothstep easing of the 30-tick rise. For example, with 24 ticks left, linear
                // is 0.2 and eased is 0.2 * 0.2 * 2.6 = 0.104.
                double linear = Mth.clamp(1.0 - ((block.phaseEndTick - now) / 30.0), 0.0, 1.0);
                double eased = linear * linear * (3.0 - 2.0 * linear);
                Vec3 riseFrom = Vec3.atCenterOf(block.originalPos);
                Vec3 riseTo = Vec3.atCenterOf(block.hoverPos);
                Vec3 risePos = riseFrom.add(riseTo.subtract(riseFrom).scale(eased));
                if (proxy != null) {
                    proxy.teleportTo(risePos.x, risePos.y - 0.675, risePos.z);
                }
                if (now < block.phaseEndTick) {
                    continue;
                }
                block.rising = false;
                block.hovering = true;
                block.phaseEndTick = now + 3600L;
                // The proxy is recreated at hover height if it could not be found during the rise.
                if (proxy == null) {
                    createUpheavalProxy(level, block, riseTo);
                }
                // A long zero-distance slide keeps clients showing the block at hover height for
                // the whole hover phase.
                sendUpheavalSlide(level, block.hoverPos, block.hoverPos, block.state, 3600);
                continue;
            }

            if (block.hovering) {
                // Ash drift while the block hovers.
                if (now < block.phaseEndTick) {
                    if (now % 6 == 0) {
                        level.sendParticles(ParticleTypes.ASH,
                                block.hoverPos.getX() + 0.5, block.hoverPos.getY() + 0.55,
                                block.hoverPos.getZ() + 0.5, 2, 0.18, 0.18, 0.18, 0.005);
                    }
                    continue;
                }
                // Hover expired naturally — slide back to the original position.
                if (proxy != null) {
                    proxy.discard();
                }
                block.proxyId = null;
                block.hovering = false;
                block.returning = true;
                block.phaseEndTick = now + 20L;
                sendUpheavalSlide(level, block.hoverPos, block.originalPos, block.state, 20);
                continue;
            }

            if (block.flung && block.flungStart != null) {
                Vec3 current = proxy != null ? proxy.position() : block.flungStart;
                double remaining = Math.max(1.0, block.phaseEndTick - now);
                Vec3 dest = Vec3.atCenterOf(block.target);
                // Moving 1/remaining of the leftover distance each tick gives equal steps that
                // arrive exactly at the end tick. For example, with 4 ticks left it covers a
                // quarter, then a third, a half, then the rest. The proxy's own position carries
                // that progress between ticks.
                Vec3 newPos = current.add(dest.subtract(current).scale(Math.min(1.0, 1.0 / remaining)));
                if (proxy != null) {
                    proxy.teleportTo(newPos.x, newPos.y - 0.675, newPos.z);
                }
                Vec3 dir = dest.subtract(block.flungStart);
                if (dir.lengthSqr() > 1.0E-6) {
                    dir = dir.normalize();
                }
                AABB hitBox = new AABB(newPos.x - 0.58, newPos.y - 0.58, newPos.z - 0.58,
                        newPos.x + 0.58, newPos.y + 0.58, newPos.z + 0.58);
                Player ownerPlayer = level.getPlayerByUUID(block.ownerId);
                ServerPlayer owner = ownerPlayer instanceof ServerPlayer sp ? sp : null;
                for (Mob victim : level.getEntitiesOfClass(Mob.class, hitBox, entity -> entity.isAlive())) {
                    // Set.add returns false for a mob already struck, so each mob is hit at most
                    // once per flight.
                    if (!block.hitEntityIds.add(victim.getUUID())) {
                        continue;
                    }
                    // Damage is credited to the owner when they are in this level, otherwise to
                    // the proxy as a falling block, otherwise generic.
                    boolean hurt = victim.hurt(
                            owner != null
                                    ? level.damageSources().playerAttack(owner)
                                    : proxy != null
                                    ? level.damageSources().fallingBlock(proxy)
                                    : level.damageSources().generic(),
                            9.0F);
                    if (hurt) {
                        // knockback pushes away from the given vector, so the negated flight
                        // direction sends the victim along the flight path.
                        victim.knockback(1.0, -dir.x, -dir.z);
                        // Upward push grows with the flight's vertical component and is clamped to
                        // -0.35..1.1.
                        victim.push(0.0, Mth.clamp(0.22 + dir.y * 0.9, -0.35, 1.1), 0.0);
                        level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
                                victim.getZ(), 8, 0.25, 0.25, 0.25, 0.08);
                        level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                                SoundSource.PLAYERS, 0.72F, 0.86F);
                    }
                }
                if (now < block.phaseEndTick) {
                    continue;
                }
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state), dest.x, dest.y, dest.z,
                        18, 0.34, 0.10, 0.34, 0.080);
                if (proxy != null) {
                    proxy.discard();
                }
                block.proxyId = null;
                block.flung = false;
                block.returning = true;
                // Setting the end tick to now without a continue lets the returning check below
                // run in this same tick, so a flung block is restored or dropped as soon as it
                // lands.
                block.phaseEndTick = now;
            }

            if (block.returning && now >= block.phaseEndTick) {
                BlockState current = level.getBlockState(block.originalPos);
                // The stored state is placed only into air or a replaceable cell. Otherwise it is
                // not placed, and the entry is still removed.
                if (current.isAir() || current.canBeReplaced()) {
                    level.setBlockAndUpdate(block.originalPos, block.state);
                }
                iterator.remove();
            }
        }
        // The empty list is removed so the map holds only dimensions with active blocks.
        if (pending.isEmpty()) {
            PENDING_UPHEAVAL_BLOCKS.remove(level.dimension());
        }
    }

}
