package com.belvotor.belvotor;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Per-dimension state for ritual block morphs, arena bars and their decay. Each map is keyed by
 * level dimension, so separate dimensions never share queues.
 */
public final class BelvotorEvents {

    private static final Map<ResourceKey<Level>, List<PendingRitualMorph>> PENDING_RITUAL_MORPHS = new HashMap<>();
    /**
     * The last game tick in which morphs were serviced, per dimension. It lets
     * tickRitualBlockMorphs ignore a second call within the same tick.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_RITUAL_MORPH_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<BlockPos, List<BlockPos>>> RITUAL_ARENA_BARS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingRitualBarDecay>> PENDING_RITUAL_BAR_DECAYS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_RITUAL_BAR_DECAY_SERVICE_TICK = new HashMap<>();
    /**
     * A floating lantern item. It hovers at hoverBase, then sinks onto targetPos and becomes a
     * lantern block there.
     */
    private static final class RitualLantern {
        final UUID entityId;
        final Vec3 hoverBase;
        final BlockPos targetPos;
        final long startedTick;

        RitualLantern(UUID entityId, Vec3 hoverBase, BlockPos targetPos, long startedTick) {
            this.entityId = entityId;
            this.hoverBase = hoverBase;
            this.targetPos = targetPos.immutable();
            this.startedTick = startedTick;
        }
    }
    /**
     * Iron bars still to break around one arena center. The list is a private copy that is
     * consumed from its end.
     */
    private static final class PendingRitualBarDecay {
        final BlockPos center;
        final List<BlockPos> bars;
        long nextBreakTick;

        PendingRitualBarDecay(BlockPos center, List<BlockPos> bars, long nextBreakTick) {
            this.center = center.immutable();
            this.bars = new ArrayList<>(bars);
            this.nextBreakTick = nextBreakTick;
        }
    }
    /**
     * A block that eases down onto originalTarget and then becomes replacement. Once flung, target
     * becomes the aimed destination and the flung fields track the flight.
     */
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
            this.originalTarget = target.immutable();
            this.target = target.immutable();
            this.original = original;
            this.replacement = replacement;
            this.startTick = startTick;
            this.endTick = endTick;
        }
    }

    @SubscribeEvent
    public static void onAttackRitualFloatingBlock(AttackEntityEvent event) {
        // Only server-side player attacks are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        Entity targetEntity = event.getTarget();
        // An upheaval-block hit takes precedence and cancels the attack outright.
        if (attackUpheavalBlock(player, level, targetEntity)) {
            event.setCanceled(true);
            return;
        }
        // Only Interaction entities tagged as morph proxies are redirected.
        if (!(targetEntity instanceof Interaction interaction) || !targetEntity.getPersistentData().getBoolean("BelvotorRitualMorphProxy")) return;

        List<PendingRitualMorph> pending = PENDING_RITUAL_MORPHS.get(level.dimension());
        if (pending == null) return;

        PendingRitualMorph found = null;
        for (PendingRitualMorph morph : pending) {
            // Proxies that are already in flight are skipped. A second hit on them returns without
            // cancelling, so the attack proceeds as normal.
            if (!morph.flung && morph.proxyId != null && morph.proxyId.equals(interaction.getUUID())) {
                found = morph;
                break;
            }
        }
        if (found == null) return;

        event.setCanceled(true);
        Vec3 from = interaction.getBoundingBox().getCenter();
        BlockPos destination = aimedFloatingBlockDestination(level, player, from, 32.0D);
        double distance = from.distanceTo(Vec3.atCenterOf(destination));
        // Flight time is about 1.35 blocks per tick, clamped to 6..24 ticks. For example, 20
        // blocks gives ceil(14.8) = 15 ticks, 4 blocks rises to 6, and 40 blocks caps at 24.
        int duration = Mth.clamp(Mth.ceil(distance / 1.35D), 6, 24);
        found.flung = true;
        found.flungStart = from;
        found.flungOwnerId = player.getUUID();
        // Clearing the set lets each enemy be hit once per flight.
        found.flungHitEntityIds.clear();
        found.target = destination.immutable();
        found.endTick = level.getGameTime() + duration;

        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
                Mth.floor(from.x),
                Mth.floor(from.y),
                Mth.floor(from.z),
                destination.getX(),
                destination.getY(),
                destination.getZ(),
                Block.getId(found.replacement),
                duration
        );
        // Only players within 64 blocks get the slide payload (squared distance 4096).
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(from) <= 64.0D * 64.0D) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }

        level.playSound(null, BlockPos.containing(from), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.72F, 1.55F);
        level.sendParticles(ParticleTypes.GUST, from.x, from.y, from.z, 4, 0.22D, 0.22D, 0.22D, 0.04D);
    }

    private static void tickRitualBlockMorphs(ServerLevel level) {
        long now = level.getGameTime();
        // put returns the previous tick, so a repeat call in the same game tick returns here
        // before moving anything.
        Long previous = LAST_RITUAL_MORPH_SERVICE_TICK.put(level.dimension(), now);
        if (previous != null && previous == now) return;
        List<PendingRitualMorph> pending = PENDING_RITUAL_MORPHS.get(level.dimension());
        if (pending == null || pending.isEmpty()) return;

        Iterator<PendingRitualMorph> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingRitualMorph morph = iterator.next();
            double px;
            double py;
            double pz;
            if (morph.flung && morph.flungStart != null) {
                double flightDuration = Math.max(1.0D, morph.endTick - morph.startTick);
                Entity proxy = morph.proxyId == null ? null : level.getEntity(morph.proxyId);
                Vec3 currentPos = proxy != null ? proxy.position() : morph.flungStart;
                // Each tick covers the remaining distance divided by the remaining ticks, so the
                // proxy arrives exactly at endTick. For example, 6 blocks left with 3 ticks to go
                // moves 2 blocks. Once endTick has passed, remaining is held at 1 and the step
                // reaches the destination.
                double remaining = Math.max(1.0D, morph.endTick - now);
                Vec3 dest = Vec3.atCenterOf(morph.target);
                Vec3 step = dest.subtract(currentPos).scale(Math.min(1.0D, 1.0D / remaining));
                Vec3 moved = currentPos.add(step);
                px = moved.x;
                py = moved.y;
                pz = moved.z;
            } else {
                double span = Math.max(1.0D, morph.endTick - morph.startTick);
                // Smoothstep easing from 5.45 down to 0.45 above the block. At t = 0.5, eased is
                // 0.5, so py sits 2.95 above the block's Y.
                double t = Mth.clamp((now - morph.startTick) / span, 0.0D, 1.0D);
                double eased = t * t * (3.0D - 2.0D * t);
                px = morph.originalTarget.getX() + 0.5D;
                py = Mth.lerp(eased, morph.originalTarget.getY() + 5.45D, morph.originalTarget.getY() + 0.45D);
                pz = morph.originalTarget.getZ() + 0.5D;
            }
            Entity proxy = morph.proxyId == null ? null : level.getEntity(morph.proxyId);
            if (proxy != null) proxy.teleportTo(px, py - 0.675D, pz);
            if (morph.flung && morph.flungStart != null) {
                Vec3 destinationCenter = Vec3.atCenterOf(morph.target);
                Vec3 flight = destinationCenter.subtract(morph.flungStart);
                // A zero-length flight stays the zero vector, so knockback is then only the
                // vertical lift.
                if (flight.lengthSqr() > 1.0E-6D) flight = flight.normalize();
                AABB impactBox = new AABB(px - 0.58D, py - 0.58D, pz - 0.58D, px + 0.58D, py + 0.58D, pz + 0.58D);
                ServerPlayer owner = null;
                if (morph.flungOwnerId != null) {
                    Player possibleOwner = level.getPlayerByUUID(morph.flungOwnerId);
                    if (possibleOwner instanceof ServerPlayer serverOwner) owner = serverOwner;
                }
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, impactBox, entity -> entity.isAlive() && entity instanceof Enemy)) {
                    // add returns false for enemies already struck during this flight.
                    if (!morph.flungHitEntityIds.add(victim.getUUID())) continue;
                    // Damage is credited to the owner while they are online. Otherwise it comes
                    // from the proxy as a falling block, or is generic when the proxy is gone.
                    boolean hurt = victim.hurt(owner != null ? level.damageSources().playerAttack(owner) : proxy != null ? level.damageSources().fallingBlock(proxy) : level.damageSources().generic(), 9.0F);
                    if (hurt) {
                        // Knockback follows the flight direction with a 0.34 upward bias, and the
                        // vertical part is clamped to -0.30..1.25.
                        victim.push(flight.x * 1.05D, Mth.clamp(0.34D + flight.y * 0.95D, -0.30D, 1.25D), flight.z * 1.05D);
                        level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55D, victim.getZ(), 8, 0.25D, 0.25D, 0.25D, 0.08D);
                        level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.72F, 0.86F);
                    }
                }
            }
            level.sendParticles(morph.flung ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.ASH, px, py, pz, morph.flung ? 5 : 3, 0.20D, 0.20D, 0.20D, morph.flung ? 0.025D : 0.008D);
            if (!morph.flung && now % 3L == 0L) level.sendParticles(ParticleTypes.SMOKE, px, py - 0.2D, pz, 1, 0.08D, 0.10D, 0.08D, 0.004D);

            // Landing places the block only into air or replaceable space for a flung block. For
            // an eased block, the original state or a corruptible surface must still be there.
            // Either way the morph ends and its proxy is discarded.
            if (now >= morph.endTick) {
                if (morph.flung) {
                    BlockState current = level.getBlockState(morph.target);
                    if (current.isAir() || current.canBeReplaced()) level.setBlockAndUpdate(morph.target, morph.replacement);
                } else {
                    BlockState current = level.getBlockState(morph.originalTarget);
                    if (current.equals(morph.original) || isRitualCorruptibleSurface(current)) level.setBlockAndUpdate(morph.originalTarget, morph.replacement);
                }
                BlockPos landing = morph.flung ? morph.target : morph.originalTarget;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, morph.replacement), landing.getX() + 0.5D, landing.getY() + 1.03D, landing.getZ() + 0.5D, morph.flung ? 18 : 8, 0.34D, 0.1D, 0.34D, morph.flung ? 0.08D : 0.035D);
                if (proxy != null) proxy.discard();
                iterator.remove();
            }
        }
        // The dimension's entry is dropped once its last morph finishes.
        if (pending.isEmpty()) PENDING_RITUAL_MORPHS.remove(level.dimension());
    }

    /**
     * Picks the arena center nearest the pickup, strictly within 40 blocks. Barriers are cleared
     * at once and iron bars are queued to break over time.
     */
    private static void scheduleRitualArenaBarDecay(ServerLevel level, BlockPos pickupPos) {
        Map<BlockPos, List<BlockPos>> arenas = RITUAL_ARENA_BARS.get(level.dimension());
        if (arenas == null || arenas.isEmpty()) return;

        BlockPos chosen = null;
        double bestDistance = 40.0D * 40.0D;
        for (BlockPos center : arenas.keySet()) {
            double distance = center.distSqr(pickupPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                chosen = center;
            }
        }
        if (chosen == null) return;

        // The arena is removed before its blocks are examined, so the same arena can never be
        // scheduled twice.
        List<BlockPos> arenaBlocks = arenas.remove(chosen);
        if (arenas.isEmpty()) RITUAL_ARENA_BARS.remove(level.dimension());
        if (arenaBlocks == null) return;

        List<BlockPos> bars = new ArrayList<>();
        for (BlockPos pos : arenaBlocks) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.BARRIER)) {
                // Updates clients only, with no neighbour updates.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            } else if (state.is(Blocks.IRON_BARS)) {
                bars.add(pos.immutable());
            }
        }
        if (bars.isEmpty()) return;

        // Sorted by descending Y. Breaking pops from the end of the list, so bars fall from the
        // lowest layer upwards.
        bars.sort(Comparator.<BlockPos>comparingInt(p -> p.getY()).reversed());
        PENDING_RITUAL_BAR_DECAYS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>())
                .add(new PendingRitualBarDecay(chosen, bars, level.getGameTime() + 4L));
        level.playSound(null, chosen, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.68F, 0.72F);
    }

    private static void tickRitualBarDecays(ServerLevel level) {
        long now = level.getGameTime();
        // Same once-per-tick guard as for morphs.
        Long last = LAST_RITUAL_BAR_DECAY_SERVICE_TICK.put(level.dimension(), now);
        if (last != null && last == now) return;
        List<PendingRitualBarDecay> pending = PENDING_RITUAL_BAR_DECAYS.get(level.dimension());
        if (pending == null || pending.isEmpty()) return;

        Iterator<PendingRitualBarDecay> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingRitualBarDecay decay = iterator.next();
            if (now < decay.nextBreakTick) continue;
            int brokenThisTick = 0;
            // At most 4 bars break per batch. Positions that are no longer iron bars are popped
            // without counting towards that limit.
            while (!decay.bars.isEmpty() && brokenThisTick < 4) {
                BlockPos barPos = decay.bars.remove(decay.bars.size() - 1);
                if (!level.getBlockState(barPos).is(Blocks.IRON_BARS)) continue;
                level.setBlockAndUpdate(barPos, Blocks.AIR.defaultBlockState());
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BARS.defaultBlockState()), barPos.getX() + 0.5D, barPos.getY() + 0.5D, barPos.getZ() + 0.5D, 7, 0.26D, 0.38D, 0.26D, 0.055D);
                // Only the first bar of each batch plays sounds, to avoid stacking them.
                if (brokenThisTick == 0) {
                    level.playSound(null, barPos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.48F, 0.72F + level.getRandom().nextFloat() * 0.2F);
                    level.playSound(null, barPos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.30F, 0.82F + level.getRandom().nextFloat() * 0.24F);
                }
                brokenThisTick++;
            }
            // Batches run every 2 ticks. For example, 20 bars break at +4, +6, +8, +10 and +12.
            decay.nextBreakTick = now + 2L;
            if (decay.bars.isEmpty()) {
                level.playSound(null, decay.center, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.75F, 1.22F);
                iterator.remove();
            }
        }
        if (pending.isEmpty()) PENDING_RITUAL_BAR_DECAYS.remove(level.dimension());
    }

    /**
     * A ring of dust at radius 14 that grows denser, larger and faster as the ritual runs.
     */
    private static void spawnRitualBorderParticles(ServerLevel level, BlockPos origin, long now, long ritualElapsed) {
        // Runs on even ticks only.
        if ((now & 1L) != 0L) return;
        double radius = 14.0D;
        // Progress reaches 1 at 700 elapsed ticks. At 350 ticks, progress 0.5 gives 8 clusters of
        // 2 particles at scale 0.98. Clusters range from 4 to 12 and particles per cluster from 1
        // to 4.
        double progress = Mth.clamp(ritualElapsed / 700.0D, 0.0D, 1.0D);
        int clusters = 4 + Mth.floor(progress * 8.0D);
        int particlesPerCluster = 1 + Mth.floor(progress * 3.0D);
        float scale = (float) (0.72D + progress * 0.52D);
        DustParticleOptions green = new DustParticleOptions(new Vector3f(0.26F, 1.0F, 0.39F), scale);
        double spinSpeed = 0.006D + progress * 0.018D;
        double spin = now * spinSpeed;

        for (int cluster = 0; cluster < clusters; cluster++) {
            double angle = spin + Math.PI * 2.0D * cluster / clusters;
            int x = Mth.floor(origin.getX() + 0.5D + Math.cos(angle) * radius);
            int z = Mth.floor(origin.getZ() + 0.5D + Math.sin(angle) * radius);
            // The rounded column is used only to look up surface height. The particles themselves
            // use the exact circle point below.
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            double bob = Math.sin(now * (0.07D + progress * 0.06D) + cluster * 0.9D) * (0.10D + progress * 0.16D);
            double px = origin.getX() + 0.5D + Math.cos(angle) * radius;
            double pz = origin.getZ() + 0.5D + Math.sin(angle) * radius;
            level.sendParticles(green, px, surfaceY + 1.12D + bob, pz, particlesPerCluster, 0.08D + progress * 0.10D, 0.06D + progress * 0.08D, 0.08D + progress * 0.10D, 0.003D + progress * 0.005D);
        }
    }

    /**
     * Spawns up to 8 lanterns at radius 6, one every 45 degrees, on top of the terrain.
     */
    private static void spawnFloatingOminousRitualLanterns(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
        double radius = 6.0D;
        // Earlier lanterns are removed first, so respawning never leaves duplicates.
        clearRitualLanterns(level, stuck);
        for (int i = 0; i < 8; i++) {
            double angle = (Math.PI * 2.0D * i) / 8.0D;
            int x = Mth.floor(origin.getX() + 0.5D + Math.cos(angle) * radius);
            int z = Mth.floor(origin.getZ() + 0.5D + Math.sin(angle) * radius);
            int airY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos lanternPos = new BlockPos(x, airY, z);
            BlockPos supportPos = lanternPos.below();
            // A spot is skipped unless the surface cell is air and the block below has a sturdy
            // top face.
            if (!level.getBlockState(lanternPos).isAir() || !level.getBlockState(supportPos).isFaceSturdy(level, supportPos, Direction.UP)) continue;

            Vec3 hover = new Vec3(x + 0.5D, airY + 2.55D, z + 0.5D);
            ItemEntity lantern = new ItemEntity(level, hover.x, hover.y, hover.z, new ItemStack(Items.LANTERN));
            lantern.setNoGravity(true);
            lantern.setInvulnerable(true);
            // The largest short pickup delay keeps the item from being picked up.
            lantern.setPickUpDelay(Short.MAX_VALUE);
            lantern.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(lantern);
            // The record is what lets tickRitualLanterns move the item and clearRitualLanterns
            // discard it.
            stuck.ritualLanterns.add(new RitualLantern(lantern.getUUID(), hover, lanternPos, now));
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, hover.x, hover.y, hover.z, 4, 0.12D, 0.12D, 0.12D, 0.006D);
        }
    }

    private static void tickRitualLanterns(ServerLevel level, ActiveStuckShovel stuck, long now) {
        if (stuck.ritualLanterns.isEmpty()) return;
        Iterator<RitualLantern> iterator = stuck.ritualLanterns.iterator();
        while (iterator.hasNext()) {
            RitualLantern lantern = iterator.next();
            Entity entity = level.getEntity(lantern.entityId);
            // A lantern whose entity is gone is dropped from tracking.
            if (!(entity instanceof ItemEntity item)) {
                iterator.remove();
                continue;
            }
            long age = Math.max(0L, now - lantern.startedTick);
            // Each lantern hovers for 42 ticks, then eases down over 28 ticks, for 70 ticks in
            // total.
            if (age < 42L) {
                // Phase offsets derived from position keep the lanterns from bobbing in unison.
                double bob = Math.sin(age * 0.22D + lantern.targetPos.asLong() * 0.00013D) * 0.11D;
                double driftX = Math.sin(age * 0.095D + lantern.targetPos.getX()) * 0.055D;
                double driftZ = Math.cos(age * 0.087D + lantern.targetPos.getZ()) * 0.055D;
                item.setPos(lantern.hoverBase.x + driftX, lantern.hoverBase.y + bob, lantern.hoverBase.z + driftZ);
                if (age % 9L == 0L) level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, item.getX(), item.getY(), item.getZ(), 2, 0.07D, 0.08D, 0.07D, 0.003D);
                continue;
            }

            float descent = Mth.clamp((age - 42L) / 28.0F, 0.0F, 1.0F);
            float eased = descent * descent * (3.0F - 2.0F * descent);
            double targetY = lantern.targetPos.getY() + 0.42D;
            double y = Mth.lerp(eased, lantern.hoverBase.y, targetY);
            item.setPos(lantern.hoverBase.x, y, lantern.hoverBase.z);
            // The lantern stays an item until the descent is complete.
            if (descent < 1.0F) continue;

            // The item is removed even when the block cannot be placed. In that case the lantern
            // simply vanishes.
            item.discard();
            BlockState current = level.getBlockState(lantern.targetPos);
            BlockPos support = lantern.targetPos.below();
            if ((current.isAir() || current.canBeReplaced()) && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                level.setBlockAndUpdate(lantern.targetPos, Blocks.LANTERN.defaultBlockState());
                level.sendParticles(ParticleTypes.FLAME, lantern.targetPos.getX() + 0.5D, lantern.targetPos.getY() + 0.55D, lantern.targetPos.getZ() + 0.5D, 5, 0.10D, 0.12D, 0.10D, 0.006D);
                level.playSound(null, lantern.targetPos, SoundEvents.LANTERN_PLACE, SoundSource.BLOCKS, 0.45F, 1.15F + level.getRandom().nextFloat() * 0.12F);
            }
            iterator.remove();
        }
    }

    private static void clearRitualLanterns(ServerLevel level, ActiveStuckShovel stuck) {
        // Iterates over a copy, and the tracking list is cleared afterwards.
        for (RitualLantern lantern : new ArrayList<>(stuck.ritualLanterns)) {
            Entity entity = level.getEntity(lantern.entityId);
            if (entity != null) entity.discard();
        }
        stuck.ritualLanterns.clear();
    }
}
