package com.belvotor.belvotor;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.VegetationRumblePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorEvents {
    private static final ResourceLocation ILL_TAKE_THAT_ADVANCEMENT_ID =
        ResourceLocation.fromNamespaceAndPath("belvotor", "ill_take_that");
    private static final ResourceLocation CURSED_LIGHTNING_ADVANCEMENT_ID =
        ResourceLocation.fromNamespaceAndPath("belvotor", "answered_by_the_storm");
    private static final ResourceLocation FIRST_VERDANT_COIN_ADVANCEMENT_ID =
        ResourceLocation.fromNamespaceAndPath("belvotor", "what_are_these_for");

    /**
     * Static maps keyed by player UUID, shared by every level. HashMap is not thread-safe, so
     * access must stay on one thread.
     */
    private static final Map<UUID, Map<Item, PendingSilkPickup>> PENDING_SILK_PICKUPS = new HashMap<>();
    private static final Map<UUID, List<ActiveLooseBlockSlide>> ACTIVE_LOOSE_BLOCK_SLIDES = new HashMap<>();
    private static final Map<UUID, ActiveLavaProofImpactBurst> ACTIVE_LAVA_PROOF_BURSTS = new HashMap<>();
    private static final Map<UUID, PendingCoinRedrop> PENDING_COIN_REDROPS = new HashMap<>();

    private static final class PendingCoinRedrop {
        int remaining;
        long nextDropTick;

        PendingCoinRedrop(int remaining, long nextDropTick) {
            // A negative count is stored as 0, so the tick removes the entry without dropping
            // anything.
            this.remaining = Math.max(0, remaining);
            this.nextDropTick = nextDropTick;
        }
    }

    private record CoinBalanceResult(int finalCoins, int acceptedIncoming, int ejectedExisting, int rejectedIncoming) {
    }

    private static final class ActiveLooseBlockSlide {
        final BlockPos source;
        final BlockPos target;
        final BlockState state;
        final int durationTicks;
        int age;
        boolean placed;

        ActiveLooseBlockSlide(BlockPos source, BlockPos target, BlockState state, int durationTicks) {
            this.source = source;
            this.target = target;
            this.state = state;
            this.durationTicks = durationTicks;
        }
    }

    private static final class ActiveLavaProofImpactBurst {
        final Vec3 origin;
        int age;

        ActiveLavaProofImpactBurst(Vec3 origin) {
            this.origin = origin;
        }
    }

    private record GustBlockStep(int dx, int dz) {
        /**
         * A negative amount steps against the gust direction.
         */
        BlockPos move(BlockPos pos, int amount) {
            return pos.offset(this.dx * amount, 0, this.dz * amount);
        }
    }

    private record PendingSilkPickup(int inventoryCountBefore, long expiryTick) {
    }

    /**
     * Same list as isWindBreakablePlant plus leaves, so leaves rumble but are never broken by
     * wind.
     */
    private static boolean isWindReactiveVegetation(BlockState state) {
        Block block = state.getBlock();
        return state.is(BlockTags.LEAVES)
            || block instanceof BushBlock
            || state.is(Blocks.VINE)
            || state.is(Blocks.CAVE_VINES)
            || state.is(Blocks.CAVE_VINES_PLANT)
            || state.is(Blocks.WEEPING_VINES)
            || state.is(Blocks.WEEPING_VINES_PLANT)
            || state.is(Blocks.TWISTING_VINES)
            || state.is(Blocks.TWISTING_VINES_PLANT)
            || state.is(Blocks.SUGAR_CANE)
            || state.is(Blocks.BAMBOO)
            || state.is(Blocks.BAMBOO_SAPLING);
    }

    private static void sendVegetationRumble(ServerLevel level, BlockPos pos, float strength) {
        VegetationRumblePayload payload = new VegetationRumblePayload(pos.getX(), pos.getY(), pos.getZ(), 50, strength);
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        for (ServerPlayer nearby : level.players()) {
            // Only players within 48 blocks of the block centre receive the rumble.
            if (nearby.distanceToSqr(x, y, z) <= 48.0D * 48.0D) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
    }

    private static void pushLooseBlocksAtGustFront(ServerLevel level, ActiveWindGust gust, double previousFront, double currentFront) {
        // Caps how many loose blocks one gust may move in total over its lifetime.
        int maxMovedPerGust = 20;
        if (gust.pushedLooseBlocks >= maxMovedPerGust) {
            return;
        }
        GustBlockStep step = horizontalGustStep(gust.look);
        if (step == null) {
            return;
        }

        Vec3 center = gust.origin.add(gust.look.scale(currentFront));
        int reach = (int) Math.ceil(gustTubeRadius(currentFront) + 1.65D);
        BlockPos centerPos = BlockPos.containing(center.x, center.y, center.z);
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos cursor : BlockPos.betweenClosed(
            centerPos.getX() - reach,
            centerPos.getY() - reach,
            centerPos.getZ() - reach,
            centerPos.getX() + reach,
            centerPos.getY() + reach,
            centerPos.getZ() + reach
        )) {
            BlockPos pos = cursor.immutable();
            if (gust.pushedLooseBlockPositions.contains(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!isWindPushableLooseBlock(state)) {
                continue;
            }

            Vec3 relative = Vec3.atCenterOf(pos).subtract(gust.origin);
            double along = relative.dot(gust.look);
            // The window covers what the front swept since the last tick, with 1.35 blocks of
            // margin each side so no block falls between ticks. Blocks within 0.15 of the origin
            // are never pushed.
            if (along < Math.max(0.15D, previousFront - 1.35D) || along > currentFront + 1.35D) {
                continue;
            }

            Vec3 radialVector = relative.subtract(gust.look.scale(along));
            if (radialVector.length() > gustTubeRadius(along) + 1.45D) {
                continue;
            }

            candidates.add(pos);
        }

        // Candidates nearest the tube axis go first. The radial term outweighs the distance from
        // the front by a large factor.
        candidates.sort(Comparator.comparingDouble(pos -> {
            Vec3 relative = Vec3.atCenterOf(pos).subtract(gust.origin);
            double along = relative.dot(gust.look);
            Vec3 radial = relative.subtract(gust.look.scale(along));
            return radial.lengthSqr() * 10.0D + Math.abs(along - currentFront) * 0.08D;
        }));
        for (BlockPos pos : candidates) {
            if (gust.pushedLooseBlocks >= maxMovedPerGust) {
                return;
            }
            // Checked again because pushing an earlier candidate's line may already have claimed
            // this position.
            if (gust.pushedLooseBlockPositions.contains(pos)) {
                continue;
            }
            tryPushLooseBlockLine(level, gust, pos, step, maxMovedPerGust);
        }
    }

    /**
     * Returns null for a look vector with almost no horizontal part, so a vertical gust pushes
     * nothing. For example, (0.9, 0, 0.3) normalises to about (0.949, 0.316). nz is below the
     * threshold, so the step is (1, 0).
     */
    private static GustBlockStep horizontalGustStep(Vec3 look) {
        double length = Math.hypot(look.x, look.z);
        if (length < 0.0001D) {
            return null;
        }
        double nx = look.x / length;
        double nz = look.z / length;
        // sin(22.5 degrees): splits the horizontal direction into eight octants
        double diagonalThreshold = 0.3826834323650898D;
        int dx = Math.abs(nx) >= diagonalThreshold ? (nx >= 0.0D ? 1 : -1) : 0;
        int dz = Math.abs(nz) >= diagonalThreshold ? (nz >= 0.0D ? 1 : -1) : 0;
        if (dx == 0 && dz == 0) {
            return null;
        }
        return new GustBlockStep(dx, dz);
    }

    private static int looseBlockSlideDistance(double along) {
        if (along <= 8.0D) {
            return 3;
        }
        if (along <= 18.0D) {
            return 2;
        }
        return 1;
    }

    private static boolean isWindPushableLooseBlock(BlockState state) {
        return state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.GRAVEL)
            || state.getBlock() instanceof ConcretePowderBlock;
    }

    private static boolean isWindBreakablePlant(BlockState state) {
        Block block = state.getBlock();
        return block instanceof BushBlock
            || state.is(Blocks.VINE)
            || state.is(Blocks.CAVE_VINES)
            || state.is(Blocks.CAVE_VINES_PLANT)
            || state.is(Blocks.WEEPING_VINES)
            || state.is(Blocks.WEEPING_VINES_PLANT)
            || state.is(Blocks.TWISTING_VINES)
            || state.is(Blocks.TWISTING_VINES_PLANT)
            || state.is(Blocks.SUGAR_CANE)
            || state.is(Blocks.BAMBOO)
            || state.is(Blocks.BAMBOO_SAPLING);
    }

    private static void tryPushLooseBlockLine(ServerLevel level, ActiveWindGust gust, BlockPos start, GustBlockStep step, int maxMovedPerGust) {
        int remaining = maxMovedPerGust - gust.pushedLooseBlocks;
        if (remaining <= 0) {
            return;
        }
        BlockPos first = start.immutable();
        // Walks upstream to the first block of the contiguous run, at most 20 steps. If a block
        // behind it was already pushed by this gust, the run is skipped.
        for (int i = 0; i < maxMovedPerGust; i++) {
            BlockPos upstream = step.move(first, -1);
            if (!isWindPushableLooseBlock(level.getBlockState(upstream))) {
                break;
            }
            if (gust.pushedLooseBlockPositions.contains(upstream)) {
                return;
            }
            first = upstream;
        }

        List<BlockPos> line = new ArrayList<>();
        // The line is moved whole or not at all. A line touching a position this gust already
        // pushed, or longer than the remaining budget, is left alone.
        for (BlockPos cursor = first; isWindPushableLooseBlock(level.getBlockState(cursor)); cursor = step.move(cursor, 1)) {
            if (gust.pushedLooseBlockPositions.contains(cursor)) {
                return;
            }
            line.add(cursor);
            if (line.size() > maxMovedPerGust || line.size() > remaining) {
                return;
            }
        }
        if (line.isEmpty()) {
            return;
        }
        // Slide distance comes from the upstream end only, so every block in the line moves the
        // same amount and the line stays contiguous.
        double closestAlong = Vec3.atCenterOf(first).subtract(gust.origin).dot(gust.look);
        int slideDistance = looseBlockSlideDistance(closestAlong);
        Set<BlockPos> sources = new HashSet<>(line);
        Set<BlockPos> plantsToBreak = new HashSet<>();
        // Every cell a block would cross must be air, another block of the line, or a breakable
        // plant. Anything else cancels the push before the world is changed.
        for (BlockPos from : line) {
            for (int stepIndex = 1; stepIndex <= slideDistance; stepIndex++) {
                BlockPos through = step.move(from, stepIndex);
                if (sources.contains(through)) {
                    continue;
                }
                BlockState throughState = level.getBlockState(through);
                if (throughState.isAir()) {
                    continue;
                }
                if (!isWindBreakablePlant(throughState)) {
                    return;
                }
                plantsToBreak.add(through.immutable());
            }
        }

        for (BlockPos plant : plantsToBreak) {
            if (isWindBreakablePlant(level.getBlockState(plant))) {
                level.destroyBlock(plant, true);
            }
        }

        // A 3-block slide takes 12 ticks, 2 blocks takes 9, and 1 block takes 6.
        int duration = 6 + (slideDistance - 1) * 3;
        // Slides start from the downstream end so each block's source is already air when the
        // block behind it checks that spot as its target. Example: with a slide distance of 1, the
        // second block's target is the first block's old position.
        for (int i = line.size() - 1; i >= 0; i--) {
            BlockPos from = line.get(i);
            BlockPos to = step.move(from, slideDistance);
            BlockState moving = level.getBlockState(from);
            if (!startLooseBlockSlide(level, gust.ownerId, from, to, moving, duration)) {
                return;
            }
            // Source and target are both recorded, so this gust never moves a block twice or
            // pushes anything into a cell it just filled.
            gust.pushedLooseBlockPositions.add(from.immutable());
            gust.pushedLooseBlockPositions.add(to.immutable());
        }
        gust.pushedLooseBlocks += line.size();
    }

    private static boolean startLooseBlockSlide(ServerLevel level, UUID ownerId, BlockPos from, BlockPos to, BlockState state, int durationTicks) {
        if (!isWindPushableLooseBlock(state) || !level.getBlockState(to).isAir()) {
            return false;
        }
        // The source is cleared at once. The block exists only in client animation until the slide
        // finishes in tickLooseBlockSlides.
        level.setBlock(from, Blocks.AIR.defaultBlockState(), 3);
        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
            from.getX(),
            from.getY(),
            from.getZ(),
            to.getX(),
            to.getY(),
            to.getZ(),
            net.minecraft.world.level.block.Block.getId(state),
            durationTicks
        );
        double mx = (from.getX() + to.getX()) * 0.5D + 0.5D;
        double my = (from.getY() + to.getY()) * 0.5D + 0.5D;
        double mz = (from.getZ() + to.getZ()) * 0.5D + 0.5D;
        // Only players within 64 blocks of the slide midpoint receive the animation.
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(mx, my, mz) <= 64.0D * 64.0D) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
        ACTIVE_LOOSE_BLOCK_SLIDES.computeIfAbsent(ownerId, ignored -> new ArrayList<>())
            .add(new ActiveLooseBlockSlide(from.immutable(), to.immutable(), state, durationTicks));
        return true;
    }

    private static void tickLooseBlockSlides(ServerPlayer owner) {
        List<ActiveLooseBlockSlide> slides = ACTIVE_LOOSE_BLOCK_SLIDES.get(owner.getUUID());
        if (slides == null || slides.isEmpty()) {
            return;
        }
        ServerLevel level = (ServerLevel) owner.level();
        for (int i = slides.size() - 1; i >= 0; i--) {
            ActiveLooseBlockSlide slide = slides.get(i);
            slide.age++;
            // At the end of the slide the block lands on its target if that is still air,
            // otherwise back at its source. If neither is free it drops as an item at the target.
            if (!slide.placed && slide.age >= slide.durationTicks) {
                if (level.getBlockState(slide.target).isAir()) {
                    level.setBlock(slide.target, slide.state, 3);
                } else if (level.getBlockState(slide.source).isAir()) {
                    level.setBlock(slide.source, slide.state, 3);
                } else {
                    net.minecraft.world.level.block.Block.popResource(level, slide.target, new ItemStack(slide.state.getBlock().asItem()));
                }
                slide.placed = true;
            }
            // The entry is kept 2 ticks past placement before removal. Iterating backwards lets
            // entries be removed in place.
            if (slide.age >= slide.durationTicks + 2) {
                slides.remove(i);
            }
        }
        if (slides.isEmpty()) {
            ACTIVE_LOOSE_BLOCK_SLIDES.remove(owner.getUUID());
        }
    }

    private static void tickLavaProofImpactBurst(ServerPlayer player) {
        ActiveLavaProofImpactBurst burst = ACTIVE_LAVA_PROOF_BURSTS.get(player.getUUID());
        if (burst == null) {
            return;
        }
        burst.age++;
        ServerLevel level = (ServerLevel) player.level();
        // Emits one flame per tick for 8 ticks with extra lava at ticks 3 and 6. The burst is
        // removed on tick 9.
        if (burst.age <= 8) {
            level.sendParticles(ParticleTypes.SMALL_FLAME, burst.origin.x, burst.origin.y, burst.origin.z,
                1, 0.28D, 0.07D, 0.28D, 0.01D);
            if (burst.age == 3 || burst.age == 6) {
                level.sendParticles(ParticleTypes.LAVA, burst.origin.x, burst.origin.y, burst.origin.z,
                    1, 0.25D, 0.025D, 0.25D, 0.01D);
            }
        } else {
            ACTIVE_LAVA_PROOF_BURSTS.remove(player.getUUID());
        }
    }

    private static void spawnLavaProofImpactSparks(ServerLevel level, ServerPlayer player, BlockPos impactPos) {
        // The origin is at the player's horizontal position, just above the top face of the
        // impacted block.
        Vec3 origin = new Vec3(player.getX(), impactPos.getY() + 1.035D, player.getZ());
        level.sendParticles(ParticleTypes.LAVA, origin.x, origin.y, origin.z,
            3, 0.30D, 0.04D, 0.30D, 0.018D);
        level.sendParticles(ParticleTypes.SMALL_FLAME, origin.x, origin.y, origin.z,
            3, 0.30D, 0.065D, 0.30D, 0.012D);
        // A new impact replaces any running burst for this player and restarts it from age 0.
        ACTIVE_LAVA_PROOF_BURSTS.put(player.getUUID(), new ActiveLavaProofImpactBurst(origin));
    }

    private static void markPendingSilkPickup(ServerPlayer player, Item item, int inventoryCountBefore) {
        // The pickup window is 100 game ticks after the mark.
        long expiryTick = player.level().getGameTime() + 100L;
        Map<Item, PendingSilkPickup> pending = PENDING_SILK_PICKUPS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        // A repeated mark for the same item keeps the smaller earlier count and the later expiry.
        pending.compute(item, (ignored, existing) -> {
            if (existing == null) {
                return new PendingSilkPickup(inventoryCountBefore, expiryTick);
            }
            return new PendingSilkPickup(Math.min(existing.inventoryCountBefore(), inventoryCountBefore), Math.max(existing.expiryTick(), expiryTick));
        });
    }

    @SubscribeEvent
    public static void onSilkPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack originalPickup = event.getOriginalStack();
        // Coin pickups return here, so they never trigger the shovel, ritual or silk-pickup checks
        // below.
        if (originalPickup.is(BelvotorItems.VERDANT_COIN.get())) {
            awardAdvancement(player, FIRST_VERDANT_COIN_ADVANCEMENT_ID, "first_verdant_coin");
            // A stack reporting 0 still counts as one coin. The balance is read before the
            // collected coin items are removed.
            int collected = Math.max(1, originalPickup.getCount());
            int startingCoins = BelvotorPlayerData.getCoinCount(player);
            removeCollectedCoinItems(player, collected);
            CoinBalanceResult balance = resolveCoinPouchPickup(player, startingCoins, collected);
            BelvotorPlayerData.applyBalancedCoinPickup(
                player,
                balance.finalCoins(),
                collected,
                balance.acceptedIncoming(),
                0
            );
            if (balance.rejectedIncoming() > 0) {
                scheduleCoinRedrop(player, balance.rejectedIncoming());
            }
            return;
        }

        if (isCursedRitualShovel(event.getOriginalStack())) {
            player.addEffect(new MobEffectInstance(BelvotorEffects.FEAR, -1, 0, false, false, true));
        }
        if (BelvotorOminousData.isAwakened(event.getOriginalStack())) {
            awardAdvancement(player, CURSED_LIGHTNING_ADVANCEMENT_ID, "answered_by_the_storm");
            if (player.level() instanceof ServerLevel serverLevel) {
                BlockPos pickupPos = event.getItemEntity().blockPosition();
                broadcastRitualMusic(serverLevel, new RitualMusicPayload(1, pickupPos.getX(), pickupPos.getY(), pickupPos.getZ()), pickupPos, 96.0D);
                scheduleRitualArenaBarDecay(serverLevel, pickupPos);
            }
        }

        Map<Item, PendingSilkPickup> pending = PENDING_SILK_PICKUPS.get(player.getUUID());
        if (pending == null || pending.isEmpty()) {
            return;
        }

        long now = player.level().getGameTime();
        // Expired entries are pruned before the lookup. A match within the window awards the
        // advancement once and clears every pending item for this player.
        pending.entrySet().removeIf(entry -> entry.getValue().expiryTick() < now);

        ItemStack picked = originalPickup;
        PendingSilkPickup expected = pending.get(picked.getItem());
        if (expected != null && expected.expiryTick() >= now && !picked.isEmpty()) {
            awardAdvancement(player, ILL_TAKE_THAT_ADVANCEMENT_ID, "ill_take_that");
            pending.clear();
        }

        // Empty per-player maps are removed so the static map only holds players with live
        // entries.
        if (pending.isEmpty()) {
            PENDING_SILK_PICKUPS.remove(player.getUUID());
        }
    }

    /**
     * The starting balance is clamped to 0..38. Below 20 every coin stays, from 20 to 37 each coin
     * stays with a 33% chance, and at 38 none stay. Example: 18 coins plus 5 incoming means 2 are
     * certain, then 3 rolls.
     */
    private static CoinBalanceResult resolveCoinPouchPickup(ServerPlayer player, int startingCoins, int incomingCoins) {
        int coins = Mth.clamp(startingCoins, 0, 38);
        int incoming = Math.max(0, incomingCoins);

        int accepted = 0;
        for (int i = 0; i < incoming; i++) {
            boolean stays;
            if (coins < 20) {
                stays = true;
            } else if (coins >= 38) {
                stays = false;
            } else {
                stays = player.getRandom().nextDouble() < 0.33D;
            }

            if (stays) {
                coins++;
                accepted++;
            }
        }

        int rejected = Math.max(0, incoming - accepted);
        return new CoinBalanceResult(coins, accepted, 0, rejected);
    }

    private static void scheduleCoinRedrop(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }

        long now = player.level().getGameTime();
        // Amounts merge into one queue. A new rejection can push the next drop later, to 44 ticks
        // from now, but never earlier.
        PENDING_COIN_REDROPS.compute(player.getUUID(), (id, existing) -> {
            if (existing == null) {
                return new PendingCoinRedrop(amount, now + 44L);
            }

            existing.remaining += amount;
            existing.nextDropTick = Math.max(existing.nextDropTick, now + 44L);
            return existing;
        });
    }

    private static void tickPendingCoinRedrops(ServerPlayer player) {
        PendingCoinRedrop pending = PENDING_COIN_REDROPS.get(player.getUUID());
        if (pending == null || pending.remaining <= 0) {
            PENDING_COIN_REDROPS.remove(player.getUUID());
            return;
        }

        long now = player.level().getGameTime();
        if (now < pending.nextDropTick) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        // At most 2 coins leave every 6 ticks. Example: 5 rejected coins drop 2, 2 and 1 at 44, 50
        // and 56 ticks after scheduling.
        int dropNow = Math.min(2, pending.remaining);
        for (int i = 0; i < dropNow; i++) {
            ItemStack coinStack = new ItemStack(BelvotorItems.VERDANT_COIN.get());
            BelvotorVerdantCoinData.randomizeColor(coinStack, player.getRandom());
            ItemEntity coin = new ItemEntity(level, player.getX(), player.getY() + 1.15D, player.getZ(), coinStack);
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double speed = 0.13D + player.getRandom().nextDouble() * 0.08D;
            coin.setDeltaMovement(Math.cos(angle) * speed, 0.20D + player.getRandom().nextDouble() * 0.055D, Math.sin(angle) * speed);
            // Each coin is thrown in a random horizontal direction at 0.13–0.21 speed and
            // 0.20–0.255 upward. It can be picked up after 32 ticks and then goes through the
            // pouch balance again.
            coin.setPickUpDelay(32);
            coin.setInvulnerable(true);
            level.addFreshEntity(coin);
        }

        level.playSound(null, player.blockPosition(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 0.48F, 1.42F + player.getRandom().nextFloat() * 0.14F);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.22F, 1.28F + player.getRandom().nextFloat() * 0.12F);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.24F, 1.62F + player.getRandom().nextFloat() * 0.20F);

        pending.remaining -= dropNow;
        pending.nextDropTick = now + 6L;
        if (pending.remaining <= 0) {
            PENDING_COIN_REDROPS.remove(player.getUUID());
        }
    }
}
