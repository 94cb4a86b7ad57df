package com.belvotor.belvotor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.belvotor.belvotor.state.BelvotorState;
import com.belvotor.belvotor.state.BelvotorStateManager;
import java.util.UUID;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Static event handlers. All runtime state lives in static maps shared by the whole server, keyed
 * by player UUID, victim UUID or dimension, so nothing here is per-instance.
 */
public final class BelvotorEvents {
    private static final ResourceLocation ILL_TAKE_THAT_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "ill_take_that");
    private static final ResourceLocation TAKE_THE_PLUNGE_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "take_the_plunge");
    /**
     * Per player, then per item: the inventory count of that item before a silk pickup, and the
     * game tick after which the pickup no longer counts. A player's inner map is dropped once it
     * becomes empty.
     */
    private static final java.util.Map<UUID, java.util.Map<net.minecraft.world.item.Item, PendingSilkPickup>> PENDING_SILK_PICKUPS =
            new java.util.HashMap<>();
    /**
     * Planted shovels per dimension, keyed by block position. Trial checks and death checks only
     * scan the map for the level they run in.
     */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new java.util.HashMap<>();
    /**
     * Keyed by the UUID of the victim, not the owner. Entries are consumed on that entity's death
     * and pruned every 40 player ticks once expired.
     */
    private static final java.util.Map<UUID, PendingUltCoinKill> PENDING_ULT_COIN_KILLS = new java.util.HashMap<>();

    private record PendingSilkPickup(int inventoryCountBefore, long expiryTick) {
    }

    private record PendingUltCoinKill(UUID ownerId, long expiryTick, ActiveWindGust gust) {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("spadeboundult")
                .requires(source -> source.hasPermission(2)).then(Commands.literal("fill")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            BelvotorPlayerData.setPersistanceUltCharge(player, 5);
                            context.getSource().sendSuccess(() -> Component.literal("Persistance ULT filled to 5/5."), false);
                            return 1;
                        }))
                .then(Commands.literal("add")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            int charge = BelvotorPlayerData.addPersistanceUltCharge(player);
                            context.getSource().sendSuccess(() -> Component.literal("Potion +1 PERFECT: " + charge + "/5."), false);
                            return 1;
                        }))
                .then(Commands.literal("perfect")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            int charge = BelvotorPlayerData.addPersistanceUltCharge(player);
                            context.getSource().sendSuccess(() -> Component.literal("Potion +1 PERFECT: " + charge + "/5."), false);
                            return 1;
                        }))
                .then(Commands.literal("clear")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            BelvotorPlayerData.setPersistanceUltCharge(player, 0);
                            context.getSource().sendSuccess(() -> Component.literal("Persistance potion cleared."), false);
                            return 1;
                        })));
        event.getDispatcher().register(Commands.literal("spadeboundpersistance")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ItemStack persistance = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
                            BelvotorOminousData.awaken(persistance);
                            BelvotorOminousData.markAgilityClaimed(persistance);
                            // A full inventory drops the shovel at the player instead.
                            if (!player.getInventory().add(persistance)) {
                                player.drop(persistance, false);
                            }
                            context.getSource().sendSuccess(() -> Component.literal("Gave debug Persistance."), false);
                            return 1;
                        })));
        event.getDispatcher().register(Commands.literal("spadeboundcoin")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            dropVerdantCoinsAtPlayer(player, 1, 0);
                            context.getSource().sendSuccess(() -> Component.literal("Dropped one Verdant Coin for pickup testing."), false);
                            return 1;
                        })
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 128))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    int amount = IntegerArgumentType.getInteger(context, "amount");
                                    dropVerdantCoinsAtPlayer(player, amount, 0);
                                    context.getSource().sendSuccess(() -> Component.literal("Dropped " + amount + " Verdant Coins for pickup testing."), false);
                                    return amount;
                                }))));
        event.getDispatcher().register(Commands.literal("spadeboundhearts")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reset")
                        .executes(context -> {
                            int removed = BelvotorWorldData.get(context.getSource().getServer())
                                    .debugResetAllStatueHearts(context.getSource().getServer());
                            context.getSource().sendSuccess(() -> Component.literal(
                                    "Reset Shovel Knight statue progress and removed " + removed
                                            + " Belvotor bonus heart" + (removed == 1 ? "." : "s.")), true);
                            // The command result is at least 1, so resetting with no hearts
                            // removed still reports success.
                            return Math.max(1, removed);
                        })));
    }


    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // A creeper's explosion is cancelled only while it stands inside a running trial. Setting
        // the swell direction to -1 makes its fuse count back down rather than staying at the
        // explosion point.
        if (event.getExplosion().getDirectSourceEntity() instanceof Creeper creeper
                && isInsideActiveOminousTrial(level, creeper.position())) {
            event.setCanceled(true);
            creeper.setSwellDir(-1);
            level.sendParticles(ParticleTypes.WHITE_SMOKE, creeper.getX(), creeper.getY() + 0.85D,
                    creeper.getZ(), 9, 0.24D, 0.34D, 0.24D, 0.018D);
            level.playSound(null, creeper.blockPosition(), SoundEvents.CANDLE_EXTINGUISH,
                    SoundSource.HOSTILE, 0.42F, 0.82F);
        }
    }

    // True when the position lies within a running, not yet failed storm trial around a planted, unawakened shovel.
    private static boolean isInsideActiveOminousTrial(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return false;
        }

        java.util.Map<BlockPos, ActiveStuckShovel> planted = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        if (planted == null || planted.isEmpty()) {
            return false;
        }

        double radius = 16.0D;
        double radiusSqr = radius * radius;
        for (java.util.Map.Entry<BlockPos, ActiveStuckShovel> entry : planted.entrySet()) {
            ActiveStuckShovel stuck = entry.getValue();
            if (stuck != null && stuck.stormTrialActive && !stuck.failed
                    && !BelvotorOminousData.isAwakened(stuck.shovel)) {
                Vec3 center = Vec3.atCenterOf(entry.getKey());
                double dx = position.x - center.x;
                double dz = position.z - center.z;
                if (dx * dx + dz * dz <= radiusSqr && Math.abs(position.y - center.y) <= 10.0D) {
                    return true;
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer clone) {
            // Ult charge is carried over to the new player entity on respawn or return from the
            // End.
            BelvotorPlayerData.copyPersistanceUltCharge(original, clone);
        }
    }

    @SubscribeEvent
    public static void onRitualParticipantDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level() instanceof ServerLevel deathLevel) {
            // The entry is removed on the first death even when it has expired. Expiry is
            // inclusive, so a death on the expiry tick still counts.
            PendingUltCoinKill pending = PENDING_ULT_COIN_KILLS.remove(dead.getUUID());
            if (pending != null && pending.expiryTick() >= deathLevel.getGameTime()) {
                ServerPlayer owner = deathLevel.getServer().getPlayerList().getPlayer(pending.ownerId());
                ActiveWindGust gust = pending.gust();
                // The coin is only awarded if the owner is online, the gust is corrupted and the
                // victim is a valid coin target.
                if (owner != null && gust != null && gust.corrupted && isVerdantCoinTarget(dead)) {
                    awardVerdantUltCoin(deathLevel, owner, dead, gust);
                }
            }
        }

        // Only player deaths reach the ritual bookkeeping below. Non-player deaths stop after the
        // coin check.
        if (!(dead instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        java.util.Map<BlockPos, ActiveStuckShovel> planted = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        if (planted == null) {
            return;
        }

        for (java.util.Map.Entry<BlockPos, ActiveStuckShovel> entry : planted.entrySet()) {
            ActiveStuckShovel stuck = entry.getValue();
            BlockPos origin = entry.getKey();
            double dx = player.getX() - (origin.getX() + 0.5D);
            double dz = player.getZ() - (origin.getZ() + 0.5D);
            // The death circle is 14 blocks horizontally from the block centre and 12 blocks
            // vertically from the block's own Y. This is tighter than the 16-block creeper area.
            // Every active shovel in range is checked, so one death can mark the player at several
            // shovels.
            boolean diedInCircle = dx * dx + dz * dz <= 14.0D * 14.0D
                    && Math.abs(player.getY() - origin.getY()) <= 12.0D;
            if (stuck.stormTrialActive
                    && diedInCircle
                    && stuck.ritualParticipantIds.contains(player.getUUID())) {
                stuck.deadRitualParticipantIds.add(player.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // These world-wide ticks run once per online player in this level on every game tick, not
        // once per level.
        tickStuckShovelStorms((ServerLevel) player.level());
        tickRitualBlockMorphs((ServerLevel) player.level());
        tickUpheavalBlocks((ServerLevel) player.level());
        tickRitualBarDecays((ServerLevel) player.level());
        tickGoodEndingWaves((ServerLevel) player.level());

        // Applied once a second (every 20 ticks).
        if (player.tickCount % 20 == 0) {
            BelvotorWorldData.applyToPlayer(player);
        }
        tickFunctionalPaddingEffect(player);
        BelvotorPlayerData.migrateLegacyStackCharge(player, player.getMainHandItem());
        if (player.tickCount % 20 == 0 && BelvotorOminousData.isAwakened(player.getMainHandItem())) {
            BelvotorPlayerData.syncPersistanceUltCharge(player);
        }
        // Checked every 100 ticks. getChunkNow returns null for a chunk that isn't loaded, so no
        // chunk is ever loaded just for the painting.
        if (player.tickCount % 100 == 0 && player.level() instanceof ServerLevel serverLevel) {
            ChunkPos currentChunk = player.chunkPosition();
            if (serverLevel.getChunkSource().getChunkNow(currentChunk.x, currentChunk.z) != null) {
                trySpawnVillageHintPainting(serverLevel, currentChunk);
            }
        }
        if (player.tickCount % 40 == 0) {
            long now = player.level().getGameTime();
            // Expired ult coin kills are pruned for all players here, using this player's level
            // time.
            PENDING_ULT_COIN_KILLS.entrySet().removeIf(entry -> entry.getValue().expiryTick() < now);
            int legacyOverflow = BelvotorPlayerData.takeCoinOverflow(player);
            if (legacyOverflow > 0) {
                dropVerdantCoinsAtPlayer(player, legacyOverflow, 30);
            }
            BelvotorPlayerData.syncCoinCount(player);
        }
        tickPendingCoinRedrops(player);
        tickOminousGroundRot(player);
        tickCursedShovelFear(player);
        tickCursedDroppedShovelCreep(player);
        tickOminousArmorStandStalkers((ServerLevel) player.level());
        tickPersistanceEffects((ServerLevel) player.level());
        tickCookedSlamEffects((ServerLevel) player.level());
        tickSubmergedLilyPads((ServerLevel) player.level());
        tickLooseBlockSlides(player);
        tickLavaProofImpactBurst(player);
        tickActiveWindGust(player);
        tryWallBounce(player);
        BelvotorMomentumTracker.tick(player);
        BelvotorImpactMarks.tickOwner(player);
        BelvotorPerfectTrails.tickOwner(player);
        BelvotorRocketTrails.tickOwner(player);

        // A silk pickup completes when any unexpired item's count has risen above its recorded
        // count. On success every pending entry for the player is cleared. Otherwise only expired
        // ones are pruned.
        java.util.Map<net.minecraft.world.item.Item, PendingSilkPickup> pendingSilk =
                PENDING_SILK_PICKUPS.get(player.getUUID());
        if (pendingSilk != null) {
            long now = player.level().getGameTime();
            boolean completedSilkPickup = false;
            for (java.util.Map.Entry<net.minecraft.world.item.Item, PendingSilkPickup> entry
                    : pendingSilk.entrySet()) {
                PendingSilkPickup pending = entry.getValue();
                if (pending.expiryTick() >= now
                        && player.getInventory().countItem(entry.getKey()) > pending.inventoryCountBefore()) {
                    completedSilkPickup = true;
                    break;
                }
            }
            if (completedSilkPickup) {
                awardAdvancement(player, ILL_TAKE_THAT_ADVANCEMENT_ID, "ill_take_that");
                pendingSilk.clear();
            } else {
                pendingSilk.entrySet().removeIf(entry -> entry.getValue().expiryTick() < now);
            }
            if (pendingSilk.isEmpty()) {
                PENDING_SILK_PICKUPS.remove(player.getUUID());
            }
        }

        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        ItemStack walkingShovel = player.getMainHandItem();
        // The walking trail only shows while no brace state exists, with a shovel in the main hand
        // that has Elegance.
        if (state == null && walkingShovel.is(ItemTags.SHOVELS) && getEleganceLevel(player, walkingShovel) > 0) {
            BelvotorPerfectTrails.tickWalkingElegance(player);
        }
        // With no brace state, a chain ends after 5 consecutive grounded ticks. It also ends on
        // the first airborne tick after the player has touched ground. Otherwise an airborne tick
        // resets the grounded count, so the 5 ticks must be in a row.
        if (state == null) {
            if (BelvotorStateManager.isChainActive(player.getUUID())) {
                if (player.onGround()) {
                    int grounded = BelvotorStateManager.incrementChainGroundedTicks(player.getUUID());
                    if (grounded >= 5) {
                        BelvotorStateManager.clearChain(player.getUUID());
                    }
                } else if (BelvotorStateManager.hasTouchedGroundSinceChain(player.getUUID())) {
                    BelvotorStateManager.clearChain(player.getUUID());
                } else {
                    BelvotorStateManager.resetChainGroundedTicks(player.getUUID());
                }
            }
            return;
        }

        // While bracing, chain grounded ticks are kept at zero.
        BelvotorStateManager.resetChainGroundedTicks(player.getUUID());

        // The brace ends if the selected slot changed from the one it started on, the main hand is
        // no longer a shovel, or the player rides, glides or stands in a cobweb.
        boolean invalidTool = player.getInventory().selected != state.hotbarSlot
                || !player.getMainHandItem().is(ItemTags.SHOVELS);
        boolean invalidMovementState = player.isPassenger() || player.isFallFlying();
        boolean inCobweb = player.level().getBlockState(player.blockPosition()).is(Blocks.COBWEB);

        if (invalidTool || invalidMovementState || inCobweb) {
            clearBraceAndChain(player);
            return;
        }

        // PRIMING lasts exactly one tick. The PRIMED checks below already run on that same tick.
        if (state.phase == BelvotorState.Phase.PRIMING) {
            state.phase = BelvotorState.Phase.PRIMED;
        }

        // The horn plays once per crouch when the effective fall is over 3 blocks. Only releasing
        // sneak re-arms it, so staying crouched below 3 blocks keeps the flag set.
        if (state.phase == BelvotorState.Phase.PRIMED) {
            double crouchDescent = effectiveFallDistance(player, state, 0.0);
            boolean crouchArmed = player.isShiftKeyDown()
                    && crouchDescent > 3.0D;
            if (crouchArmed) {
                if (!state.crouchHornPlayed) {
                    playCrouchBraceHorn((ServerLevel) player.level(), player);
                    state.crouchHornPlayed = true;
                }
            } else if (!player.isShiftKeyDown()) {
                state.crouchHornPlayed = false;
            }
        }

        // An ongoing plunge skips all land handling. tickWaterPlunge itself ends the brace when
        // the player leaves water.
        if (state.waterPlunging) {
            tickWaterPlunge(player, state);
            return;
        }

        // Entering water either starts a qualifying plunge or ends the brace. A brace never
        // continues in water without one.
        if (player.isInWater()) {
            if (!beginWaterPlunge(player, state)) {
                clearBraceAndChain(player);
                return;
            }
            tickWaterPlunge(player, state);
            return;
        }

        if (!player.onGround()) {
            captureAirborneState(player, state);
        }

        // A fall under 3 blocks that can already bounce resolves on the first grounded tick.
        // Anything else waits for 3 grounded ticks, then resolves or clears. groundedTicks only
        // resets while airborne.
        if (player.onGround()) {
            state.groundedTicks++;
            double effectiveFall = effectiveFallDistance(player, state, 0.0);
            boolean rocketStompAvailable = !player.isShiftKeyDown()
                    && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                    && hasFunctionalRocket(player.getMainHandItem());
            if (effectiveFall < 3.0D
                    && BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketStompAvailable,
                    hasPaddingBounceWindow(player))) {
                resolveImpact(player, state, effectiveFall, null, false, false, null);
                return;
            }
            if (state.groundedTicks >= 3) {
                if (BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketStompAvailable,
                        hasPaddingBounceWindow(player))) {
                    resolveImpact(player, state, effectiveFall, null, false, false, null);
                } else {
                    clearBraceAndChain(player);
                }
            }
            return;
        }

        state.groundedTicks = 0;
    }

    /**
     * The highest Y and the tracked fall only ever grow during a brace. Example: highest Y 80, now
     * at 71, vanilla fallDistance 6, so the tracked fall becomes 9.
     */
    private static void captureAirborneState(ServerPlayer player, BelvotorState state) {
        Vec3 airborne = player.getDeltaMovement();
        state.captureAirborne(airborne.x, airborne.y, airborne.z);
        state.highestBraceY = Math.max(state.highestBraceY, player.getY());
        double geometricDescent = Math.max(0.0D, state.highestBraceY - player.getY());
        state.trackedFallDistance = Math.max(state.trackedFallDistance,
                Math.max(player.fallDistance, geometricDescent));
    }

    /**
     * Largest of the event distance, tracked fall and current drop below the highest point, plus
     * the carried distance, floored at 0. Example: tracked 6, drop 7, carried 2 gives 9.
     */
    private static double effectiveFallDistance(ServerPlayer player, BelvotorState state, double eventDistance) {
        double geometricDescent = Math.max(0.0D, state.highestBraceY - player.getY());
        double raw = Math.max(eventDistance, Math.max(state.trackedFallDistance, geometricDescent));
        return Math.max(0.0D, raw + state.carriedFallDistance);
    }

    /**
     * A plunge needs at least 8 blocks stored and a downward speed of at least 0.55 blocks per
     * tick. When an airborne velocity was captured, that is used instead of the current in-water
     * velocity.
     */
    private static boolean beginWaterPlunge(ServerPlayer player, BelvotorState state) {
        double stored = Math.max(0.0D, state.trackedFallDistance + state.carriedFallDistance);
        double downwardSpeed = state.hasAirborneVelocity ? state.lastAirborneY : player.getDeltaMovement().y;
        if (stored < 8.0D
                || downwardSpeed > -0.55D) {
            return false;
        }

        state.waterPlunging = true;
        state.waterPlungeTicks = 0;
        state.waterStoredFallDistance = stored;
        awardAdvancement(player, TAKE_THE_PLUNGE_ADVANCEMENT_ID, "take_the_plunge");
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.90F, 0.78F);
        return true;
    }

    /**
     * Reaching the floor while still in water resolves with the remaining stored distance, flagged
     * as a water impact.
     */
    private static void tickWaterPlunge(ServerPlayer player, BelvotorState state) {
        if (!player.isInWater()) {
            clearBraceAndChain(player);
            return;
        }

        if (player.onGround()) {
            if (BelvotorRules.isEnoughForBounce(state.waterStoredFallDistance)) {
                resolveImpact(player, state, state.waterStoredFallDistance, null, true, false, null);
            } else {
                clearBraceAndChain(player);
            }
            return;
        }

        state.waterPlungeTicks++;
        // The stored distance loses 1.25 per tick. Example: 20 stored leaves 7.5 after 10 ticks.
        // The plunge stops after 18 ticks, or sooner once the rest is too small to bounce.
        state.waterStoredFallDistance = Math.max(0.0D,
                state.waterStoredFallDistance - 1.25D);

        if (state.waterPlungeTicks > 18
                || !BelvotorRules.isEnoughForBounce(state.waterStoredFallDistance)) {
            clearBraceAndChain(player);
            return;
        }

        Vec3 current = player.getDeltaMovement();
        double plungeY = BelvotorRules.waterPlungeSpeed(state.waterPlungeTicks);
        // Math.min keeps the faster downward speed of the current and plunge values, so the plunge
        // never slows a deeper dive.
        player.setDeltaMovement(current.x, Math.min(current.y, plungeY), current.z);
        // hurtMarked makes the server send the changed velocity to the client.
        player.hurtMarked = true;
        player.hasImpulse = true;
        player.setOnGround(false);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The normal block-breaking click is cancelled only when it was used on a stuck shovel.
        if (handleStuckShovelInteraction(player, event.getPos(), true)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ChunkPos loadedChunk = event.getChunk().getPos();
        // Runs later as a task on the server thread instead of inside the chunk load event.
        level.getServer().execute(() -> trySpawnVillageStatue(level, loadedChunk));
    }
}
