package com.belvotor.belvotor.client;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRules;
import com.belvotor.belvotor.BelvotorTags;
import com.belvotor.belvotor.network.BounceGooPayload;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.WindGustPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private enum ClientPhase { IDLE, PRIMING, PRIMED }

    private enum LandingPrediction { NONE, BOUNCE }

    private static ClientPhase phase = ClientPhase.IDLE;
    private static boolean suppressUseUntilRelease = false;
    private static boolean waterPlunging = false;
    private static int clientPersistanceUltCharge = 0;
    private static long persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
    private static int persistanceUltGainAnimTicks = 0;
    private static int persistanceUltPredictedConsumedTicks = 0;
    private static int persistanceUltConsumeFadeTicks = 0;
    private static int persistanceUltConsumeFadeCharge = 0;
    private static int persistanceUltReadyTextTicks = 0;
    private static int persistanceUltFullFlashTicks = 0;
    private static int windGustCooldownTicks = 0;
    private static boolean clientRocketUsed = false;
    private static int clientLavaBouncesUsed = 0;
    private static final List<ClientGroundRumble> ACTIVE_GROUND_RUMBLES = new ArrayList<>();
    private static final List<ClientVegetationRumble> ACTIVE_VEGETATION_RUMBLES = new ArrayList<>();
    /**
     * Positions are stored as BlockPos.asLong values. It is a concurrent key set, so lookups need
     * no outside locking.
     */
    private static final Set<Long> SUPPRESSED_VEGETATION_BLOCKS = ConcurrentHashMap.newKeySet();
    /**
     * Per-thread flag that starts false. isRenderingAnimatedVegetationCopy reports it for the
     * current thread only.
     */
    private static final ThreadLocal<Boolean> RENDERING_VEGETATION_COPY = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final List<ClientLooseBlockSlide> ACTIVE_LOOSE_BLOCK_SLIDES = new ArrayList<>();
    private static final List<ClientBounceGoo> ACTIVE_BOUNCE_GOO = new ArrayList<>();

    private static final class ClientGroundRumble {
        final BlockPos center;
        final int lifetime;
        final float strength;
        final int innerRadius;
        final int outerRadius;
        int age;

        ClientGroundRumble(BlockPos center, int lifetime, float strength, int innerRadius, int outerRadius) {
            this.center = center.immutable();
            this.lifetime = Math.max(1, lifetime);
            this.strength = Math.max(0.1F, strength);
            this.innerRadius = Math.max(0, innerRadius);
            this.outerRadius = Math.max(0, outerRadius);
        }

        /**
         * Rumbles from the three-argument overload have outerRadius 0, so they never count as a
         * ring.
         */
        boolean isExplicitRing() {
            return this.outerRadius > 0;
        }
    }

    private static final class ClientVegetationRumble {
        final BlockPos pos;
        final int lifetime;
        final float strength;
        int age;

        ClientVegetationRumble(BlockPos pos, int lifetime, float strength) {
            this.pos = pos.immutable();
            this.lifetime = Math.max(1, lifetime);
            this.strength = Math.max(0.1F, strength);
        }
    }

    private static final class ClientLooseBlockSlide {
        final BlockPos source;
        final BlockPos target;
        final BlockState state;
        final int durationTicks;
        int age;

        ClientLooseBlockSlide(BlockPos source, BlockPos target, BlockState state, int durationTicks) {
            this.source = source.immutable();
            this.target = target.immutable();
            this.state = state;
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

    private static final class ClientBounceGoo {
        final BlockPos pos;
        final int stepX;
        final int stepZ;
        final int lifetime;
        int age;

        ClientBounceGoo(BlockPos pos, int stepX, int stepZ, int lifetime) {
            this.pos = pos.immutable();
            // Steps are reduced to -1, 0 or 1. startBounceGoo compares signum values against these
            // when it replaces an existing goo.
            this.stepX = Integer.signum(stepX);
            this.stepZ = Integer.signum(stepZ);
            this.lifetime = Math.max(20, lifetime);
        }
    }

    private static void startLooseBlockSlide(LooseBlockSlidePayload payload) {
        BlockState state = Block.stateById(payload.blockStateId());
        if (state == null || state.isAir()) {
            return;
        }
        BlockPos source = new BlockPos(payload.sourceX(), payload.sourceY(), payload.sourceZ());
        BlockPos target = new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ());
        // A new slide replaces any slide from the same source. It also replaces a slide of the
        // same state that moves straight up or down in the same column, when the new source lies
        // within that slide's Y span widened by one block. This keeps one falling block in a
        // column from stacking into several overlapping animations.
        ACTIVE_LOOSE_BLOCK_SLIDES.removeIf(active -> active.source.equals(source)
                || (active.state.equals(state)
                && active.source.getX() == active.target.getX()
                && active.source.getZ() == active.target.getZ()
                && active.source.getX() == source.getX()
                && active.source.getZ() == source.getZ()
                && source.getY() >= Math.min(active.source.getY(), active.target.getY()) - 1
                && source.getY() <= Math.max(active.source.getY(), active.target.getY()) + 1));
        // Duration is clamped to at least 2 ticks here, so the constructor's own floor of 1 never
        // applies to slides started this way.
        ACTIVE_LOOSE_BLOCK_SLIDES.add(new ClientLooseBlockSlide(source, target, state, Math.max(2, payload.durationTicks())));
    }

    public static boolean shouldSuppressVegetationBlock(BlockPos pos) {
        return pos != null && SUPPRESSED_VEGETATION_BLOCKS.contains(pos.asLong());
    }

    public static boolean isRenderingAnimatedVegetationCopy() {
        return RENDERING_VEGETATION_COPY.get();
    }

    private static void setVegetationSuppressed(BlockPos pos, boolean suppressed) {
        if (pos == null) {
            return;
        }
        // add/remove report whether membership actually changed, so a repeated call does not mark
        // the block dirty again.
        boolean changed = suppressed
                ? SUPPRESSED_VEGETATION_BLOCKS.add(pos.asLong())
                : SUPPRESSED_VEGETATION_BLOCKS.remove(pos.asLong());
        if (!changed) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.levelRenderer != null) {
            // Re-meshes only this one block, so the static copy is hidden or shown again to match
            // the set.
            mc.levelRenderer.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX(), pos.getY(), pos.getZ());
        }
    }

    private static void clearSuppressedVegetation() {
        if (SUPPRESSED_VEGETATION_BLOCKS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.levelRenderer != null) {
            for (long packed : SUPPRESSED_VEGETATION_BLOCKS) {
                BlockPos pos = BlockPos.of(packed);
                mc.levelRenderer.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(),
                        pos.getX(), pos.getY(), pos.getZ());
            }
        }
        // Cleared only after the loop, which needs the stored positions to mark each block dirty.
        SUPPRESSED_VEGETATION_BLOCKS.clear();
    }

    private static void startVegetationRumble(BlockPos pos, int lifetime, float strength) {
        if (pos == null) {
            return;
        }
        // Keeps at most one vegetation rumble per position. A restart replaces the old one with a
        // lifetime of at least 6 ticks.
        ACTIVE_VEGETATION_RUMBLES.removeIf(active -> active.pos.equals(pos));
        ACTIVE_VEGETATION_RUMBLES.add(new ClientVegetationRumble(pos, Math.max(6, lifetime), strength));
        setVegetationSuppressed(pos, true);
    }

    private static void startGroundRumble(BlockPos center, int lifetime, float strength) {
        startGroundRumble(center, lifetime, strength, 0, 0);
    }

    private static void startGroundRumble(BlockPos center, int lifetime, float strength,
                                          int innerRadius, int outerRadius) {
        if (center == null) {
            return;
        }
        // Treats a rumble within one block on every axis with the same radii as the same effect.
        // Radii are clamped here the same way the constructor clamps them, so the comparison
        // matches stored values. The replacement lasts at least 12 ticks.
        ACTIVE_GROUND_RUMBLES.removeIf(active ->
                Math.abs(active.center.getX() - center.getX()) <= 1
                        && Math.abs(active.center.getY() - center.getY()) <= 1
                        && Math.abs(active.center.getZ() - center.getZ()) <= 1
                        && active.innerRadius == Math.max(0, innerRadius)
                        && active.outerRadius == Math.max(0, outerRadius));
        ACTIVE_GROUND_RUMBLES.add(new ClientGroundRumble(center, Math.max(12, lifetime), strength,
                innerRadius, outerRadius));
    }

    private static void startBounceGoo(BounceGooPayload payload) {
        BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
        ACTIVE_BOUNCE_GOO.removeIf(active -> active.pos.equals(pos)
                && active.stepX == Integer.signum(payload.stepX())
                && active.stepZ == Integer.signum(payload.stepZ()));
        ACTIVE_BOUNCE_GOO.add(new ClientBounceGoo(pos, payload.stepX(), payload.stepZ(), payload.lifetimeTicks()));
    }

    private static float braceVisualProgress = 0.0F;
    private static int braceSettleTicks = 0;
    private static boolean braceReadySoundPlayed = false;

    private static int impactRecoilTicks = 0;
    private static int impactRecoilDuration = 0;

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) {
            return;
        }

        if (event.isUseItem()) {
            // While this flag is set, every use press is cancelled without a swing.
            if (suppressUseUntilRelease) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            if (player.isFallFlying() && player.getMainHandItem().is(ItemTags.SHOVELS)) {
                suppressUseUntilRelease = true;
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // The ultimate needs shift on the ground, an awakened main-hand item, a charge of at
            // least 5, and an expired gust cooldown.
            boolean requestsPersistanceUlt = phase == ClientPhase.IDLE
                    && player.onGround()
                    && player.isShiftKeyDown()
                    && BelvotorOminousData.isAwakened(player.getMainHandItem())
                    && clientPersistanceUltCharge >= 5
                    && windGustCooldownTicks <= 0;
            if (requestsPersistanceUlt) {
                PacketDistributor.sendToServer(new WindGustPayload(true));
                // 40 ticks is 2 seconds at 20 ticks per second. The attack-triggered gust shares
                // this same cooldown.
                windGustCooldownTicks = 40;
                // Keeps the old charge so the 16-tick fade can still draw it after the charge is
                // zeroed.
                persistanceUltConsumeFadeCharge = clientPersistanceUltCharge;
                persistanceUltConsumeFadeTicks = 16;
                clientPersistanceUltCharge = 0;
                // Long.MIN_VALUE means no perfect hit is on record.
                persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
                persistanceUltGainAnimTicks = 0;
                persistanceUltReadyTextTicks = 0;
                persistanceUltFullFlashTicks = 0;
                persistanceUltPredictedConsumedTicks = 20;
                suppressUseUntilRelease = true;
                event.setCanceled(true);
                event.setSwingHand(true);
                return;
            }
            if (phase == ClientPhase.IDLE && canStart(player)) {
                beginPrime(player);
            }
            // Covers both a prime that just began and one already running, so vanilla item use
            // never fires during a prime.
            if (phase != ClientPhase.IDLE) {
                suppressUseUntilRelease = true;
                event.setCanceled(true);
                event.setSwingHand(false);
            }
        }

        if (event.isAttack()) {
            if (phase != ClientPhase.IDLE) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            if (hasWindGhustShovel(player) && canUseWindGustNearGround(player) && windGustCooldownTicks <= 0) {
                PacketDistributor.sendToServer(new WindGustPayload(false));
                windGustCooldownTicks = 40;
                event.setCanceled(true);
                event.setSwingHand(true);
            }
        }
    }

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (phase != ClientPhase.PRIMED || waterPlunging) {
            return;
        }
        // Runs only while falling faster than 0.01 blocks per tick.
        if (player.getDeltaMovement().y >= -0.01) {
            return;
        }
        // Use whichever surface, solid or lava, is reached first.
        ClientPreImpactHit solidHit = findClientPreImpactSurface(player);
        // Lava is only checked with a working lava-proof item and fewer than 2 lava bounces used.
        ClientPreImpactHit lavaHit = hasFunctionalLavaProof(player.getMainHandItem())
                && clientLavaBouncesUsed < 2
                ? findClientPreImpactLavaSurface(player) : null;
        // On a tie the lava hit wins, because of the <=.
        boolean lavaImpact = lavaHit != null
                && (solidHit == null || lavaHit.distance() <= solidHit.distance());
        ClientPreImpactHit hit = lavaImpact ? lavaHit : solidHit;
        if (hit == null) {
            return;
        }
        // Adds the gap still to fall, less the 0.15 hover height. For example, a fall of 10.0 with
        // a hit 0.4 below gives 10.25.
        double effectiveFall = effectiveClientFallDistance(player)
                + Math.max(0.0, hit.distance() - 0.15);
        // A cursed ritual shovel cannot bounce from more than 16 blocks unless shift is held. The
        // prime is cancelled with a fail sound, and use stays blocked.
        if (!player.isShiftKeyDown()
                && isCursedRitualShovel(player.getMainHandItem())
                && effectiveFall > 16.0D) {
            mc.level.playLocalSound(
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.DISPENSER_FAIL,
                    SoundSource.PLAYERS,
                    0.72F,
                    0.72F,
                    false
            );
            suppressUseUntilRelease = true;
            resetLocal(true);
            return;
        }
        boolean rocketStompAvailable = !player.isShiftKeyDown()
                && !clientRocketUsed
                && hasFunctionalRocket(player.getMainHandItem());
        if (!BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketStompAvailable, clientHasPaddingBounceWindow(player))) {
            return;
        }
        BlockState support = lavaImpact
                ? Blocks.LAVA.defaultBlockState()
                : player.level().getBlockState(hit.pos());
        if (!lavaImpact && support.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            return;
        }
        // Snaps the player 0.15 above the surface, the same margin the scan uses, before
        // predicting the landing.
        player.setPos(player.getX(), hit.surfaceY() + 0.15, player.getZ());
        LandingPrediction result = predictLandingAt(player, hit.pos(), effectiveFall, lavaImpact);
        // Local state is reset only on a predicted bounce. Otherwise the prime stays armed.
        if (result == LandingPrediction.BOUNCE) {
            resetLocal(false);
        }
    }

    private static ClientPreImpactHit findClientPreImpactSurface(LocalPlayer player) {
        // Sample a 3x3 grid under the feet so slight horizontal drift still finds the surface.
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        // The ray reaches this tick's fall plus 0.25, with a minimum of 0.2. At a vertical speed
        // of -1.0 it scans 1.25 blocks.
        double scan = Math.max(0.2D, -velocity.y + 0.15D + 0.1D);
        // Offsets of ±0.27 stay just inside the player's 0.6-wide box, so every ray starts under
        // the feet.
        double[] offsets = {-0.27D, 0.0D, 0.27D};
        ClientPreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                // Starting 0.001 above the feet lets a ray that begins exactly on a surface still
                // hit it.
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001D, player.getZ() + oz);
                Vec3 end = start.add(0.0D, -scan, 0.0D);
                BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.BLOCK) {
                    continue;
                }
                double distance = Math.max(0.0D, start.y - hit.getLocation().y);
                // Only fire once this drop lands within the next tick.
                if (distance + velocity.y > 0.15D) {
                    continue;
                }
                // Keeps the closest of the nine hits.
                if (best == null || distance < best.distance()) {
                    best = new ClientPreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    /** Fluid-aware variant that reports only a lava surface. */
    private static ClientPreImpactHit findClientPreImpactLavaSurface(LocalPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        double scan = Math.max(0.2D, -velocity.y + 0.15D + 0.1D);
        double[] offsets = {-0.27D, 0.0D, 0.27D};
        ClientPreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001D, player.getZ() + oz);
                Vec3 end = start.add(0.0D, -scan, 0.0D);
                // Fluid.ANY lets the ray stop at fluid surfaces. Any hit whose block holds no lava
                // is then skipped, including solid blocks.
                BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
                if (hit.getType() != HitResult.Type.BLOCK
                        || !player.level().getFluidState(hit.getBlockPos()).is(FluidTags.LAVA)) {
                    continue;
                }
                double distance = Math.max(0.0D, start.y - hit.getLocation().y);
                if (distance + velocity.y > 0.15D) {
                    continue;
                }
                if (best == null || distance < best.distance()) {
                    best = new ClientPreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    /**
     * surfaceY is the world Y of the hit. distance is the drop from the ray start to that hit,
     * never negative.
     */
    private record ClientPreImpactHit(BlockPos pos, double surfaceY, double distance) {}
}
