package com.belvotor.belvotor;
import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.state.BelvotorState;
import com.belvotor.belvotor.state.BelvotorStateManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorEvents {
    private static final ResourceLocation FOR_HONOUR_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "belvotor",
            "for_honour"
    );
    private static final ResourceLocation THREAD_THE_NEEDLE_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "belvotor",
            "thread_the_needle"
    );
    private static final ResourceLocation HOT_FOOT_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "belvotor",
            "hot_foot"
    );
    private static final ResourceLocation HOP_SKIP_JUMP_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "belvotor",
            "hop_skip_and_a_jump"
    );

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the server-side player is handled, so the client-side firing of this event is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Right-click fires once for each hand, so only the main-hand pass deposits. Otherwise the
        // offhand pass could deposit or scold a second time.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && player.level().getBlockState(event.getPos()).is(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get())
                && player.level().getBlockEntity(event.getPos()) instanceof ShovelKnightStatueBlockEntity statue) {
            int coins = BelvotorPlayerData.getCoinCount(player);
            // With coins but a full statue nothing is deposited, yet the click is still consumed
            // below.
            if (coins > 0 && statue.getCoinRoom() > 0) {
                ShovelKnightStatueBlockEntity.DepositResult deposit = statue.depositCoins((ServerLevel) player.level(), coins);
                int accepted = deposit.acceptedCoins();
                if (accepted > 0) {
                    // Coins the statue refuses stay with the player. For example, 10 held and 6
                    // accepted leaves 4.
                    BelvotorPlayerData.setCoinCount(player, coins - accepted);
                    player.level().playSound(
                            null,
                            event.getPos(),
                            SoundEvents.ARMOR_EQUIP_CHAIN.value(),
                            net.minecraft.sounds.SoundSource.BLOCKS,
                            0.7f,
                            1.35f
                    );
                    ((ServerLevel) player.level()).sendParticles(
                            ParticleTypes.HAPPY_VILLAGER,
                            event.getPos().getX() + 0.5,
                            event.getPos().getY() + 0.45,
                            event.getPos().getZ() + 0.5,
                            Math.min(18, Math.max(4, accepted)),
                            0.42,
                            0.2,
                            0.42,
                            0.05
                    );
                    if (deposit.globalHeartDelta() > 0) {
                        player.level().playSound(
                                null,
                                event.getPos(),
                                SoundEvents.BEACON_POWER_SELECT,
                                net.minecraft.sounds.SoundSource.BLOCKS,
                                1.1f,
                                0.72f
                        );
                    }
                }
            } else if (coins <= 0) {
                statue.triggerDispleasure((ServerLevel) player.level());
                player.displayClientMessage(
                        Component.literal("The statue seems displeased.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                        true
                );
                player.level().playSound(
                        null,
                        event.getPos(),
                        SoundEvents.ARMOR_STAND_HIT,
                        net.minecraft.sounds.SoundSource.BLOCKS,
                        0.85f,
                        0.82f
                );
            }
            // Any main-hand click on the statue is consumed, so the block's own use never runs.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        if (handleStuckShovelInteraction(player, event.getPos(), false)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // While a player has spade state, every block right-click is consumed.
        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        if (state == null) {
            return;
        }

        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            LivingEntity living = event.getEntity();
            // Entities tagged with a trial spawn tick above zero take no fall damage, and their
            // fall distance is reset.
            if (living.getPersistentData().getLong("BelvotorTrialSpawnTick") > 0L) {
                living.fallDistance = 0.0f;
                event.setCanceled(true);
            }
            return;
        }

        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        // Players without a primed state, or who are water plunging, take an ordinary padded fall.
        if (state == null || state.phase != BelvotorState.Phase.PRIMED || state.waterPlunging) {
            applyPaddingToOrdinaryFall(event, player);
            return;
        }

        double fallDistance = effectiveFallDistance(player, state, event.getDistance());

        // Sneaking disables the rocket, and an available rocket lowers what counts as enough
        // height to bounce.
        boolean rocketStompAvailable = !player.isShiftKeyDown()
                && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                && hasFunctionalRocket(player.getMainHandItem());
        // Falls too short for any bounce also end the brace and chain.
        if (!BelvotorRules.isEnoughForAnyBounce(fallDistance, rocketStompAvailable, hasPaddingBounceWindow(player))) {
            clearBraceAndChain(player);
            applyPaddingToOrdinaryFall(event, player);
            return;
        }

        resolveImpact(player, state, fallDistance, event, false, false, null);
    }

    private static void resolveImpact(
            ServerPlayer player,
            BelvotorState state,
            double fallDistance,
            LivingFallEvent fallEvent,
            boolean fromWater,
            boolean fromLava,
            BlockPos anticipatedLandingPos
    ) {
        // An anticipated position is used when the landing is known before contact. Otherwise the
        // block under the player is used.
        BlockPos landingPos = anticipatedLandingPos != null ? anticipatedLandingPos : player.getOnPos();
        // Lava bounces treat the surface as lava whatever block sits at the position.
        BlockState landingState = fromLava
                ? Blocks.LAVA.defaultBlockState()
                : player.level().getBlockState(landingPos);
        // Sneaking absorbs the impact only for falls over 3 blocks. Shorter sneaking falls still
        // bounce.
        boolean absorbing = player.isShiftKeyDown() && fallDistance > 3.0;
        boolean lilyPadLanding = !fromLava && landingState.is(Blocks.LILY_PAD);
        boolean chained = BelvotorStateManager.isChainActive(player.getUUID());
        ItemStack shovel = player.getMainHandItem();
        int maxChainJumps = BelvotorUpgradeData.maxChainJumps(shovel);
        // A cursed ritual shovel refuses to bounce from more than 16 blocks. The fall event is not
        // changed here, so the fall is not padded.
        if (!absorbing
                && isCursedRitualShovel(shovel)
                && fallDistance > 16.0) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled());
            clearBraceAndChain(player);
            if (fallEvent != null) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.DISPENSER_FAIL,
                        SoundSource.PLAYERS, 0.68f, 0.72f);
            }
            return;
        }
        // Once the chain limit is reached only the brace is cancelled, and the fall is padded as
        // an ordinary one.
        if (!absorbing
                && !BelvotorStateManager.canContinueChain(player.getUUID(), maxChainJumps)) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled());
            BelvotorStateManager.cancelBrace(player.getUUID());
            if (fallEvent != null) {
                applyPaddingToOrdinaryFall(fallEvent, player);
            }
            return;
        }
        int eleganceLevel = getEleganceLevel(player, shovel);
        boolean elegant = eleganceLevel > 0;
        ServerLevel level = (ServerLevel) player.level();
        // Anticipated landings get 0.15 extra credit for reward checks only. For example, 19.9
        // counts as 20.05 and clears the 20-block thresholds, but durability, damage and bounce
        // height still use the raw distance.
        double rewardFallDistance = fallDistance + (anticipatedLandingPos != null ? 0.15 : 0.0);
        boolean persistance = BelvotorOminousData.isAwakened(shovel);
        boolean cursedOminous = isCursedRitualShovel(shovel);
        boolean perfectJump = !absorbing && (persistance
                ? BelvotorRules.isPersistancePerfectJump(rewardFallDistance)
                : BelvotorRules.isPerfectJump(rewardFallDistance));
        boolean precisionLanding = !absorbing && landingState.is(BelvotorTags.PRECISION_SURFACES);
        int shatteredGlass = 0;
        boolean clearedSnow = false;
        boolean trampledFarmland = false;
        BlockPos impactPos = landingPos;

        // A snow layer is broken without drops and the impact moves one block down. Every later
        // surface check then sees the block under the snow.
        if (!fromLava && landingState.is(Blocks.SNOW)) {
            level.destroyBlock(landingPos, false, player, 512);
            clearedSnow = true;
            impactPos = landingPos.below();
            landingState = level.getBlockState(impactPos);
        }

        // This is recomputed after snow clearing, so a precision surface buried under snow still
        // counts.
        precisionLanding = !absorbing && landingState.is(BelvotorTags.PRECISION_SURFACES);
        // No-bounce surfaces are tested after snow removal, so a layer on top of one does not hide
        // it.
        if (!fromLava && landingState.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled());
            clearBraceAndChain(player);
            if (fallEvent != null) {
                applyPaddingToOrdinaryFall(fallEvent, player);
            }
            return;
        }

        if (!fromLava && landingState.is(BelvotorTags.FRAGILE_GLASS)) {
            shatteredGlass = shatterGlass(level, player, shovel, impactPos, fallDistance);
        }
        // Farmland becomes dirt, and later particles, sounds and marks use dirt.
        if (!fromLava && landingState.is(Blocks.FARMLAND)) {
            level.setBlockAndUpdate(impactPos, Blocks.DIRT.defaultBlockState());
            landingState = Blocks.DIRT.defaultBlockState();
            trampledFarmland = true;
        }

        if (!fromLava) {
            reactToRedstoneImpact(level, player, impactPos, landingState, rewardFallDistance, absorbing);
            if (!precisionLanding) {
                playPreImpactDigFeedback(level, player, landingState, impactPos, rewardFallDistance);
            }
            spawnTieredImpactParticles(level, player, landingState, impactPos, rewardFallDistance, elegant);
            if (rewardFallDistance >= 40.0) {
                spawnWhiteImpactSpiral(level, player, impactPos, rewardFallDistance, elegant);
            }
        } else {
            playLavaBounceFeedback(level, player, impactPos, rewardFallDistance);
            player.clearFire();
        }

        if (!fromLava && BelvotorUpgradeData.isLavaProof(shovel)) {
            spawnLavaProofImpactSparks(level, player, impactPos);
        }

        Vec3 current = player.getDeltaMovement();
        double directionX = state.hasAirborneVelocity ? state.lastAirborneX : current.x;
        double directionZ = state.hasAirborneVelocity ? state.lastAirborneZ : current.z;
        double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // A chained bounce takes its direction from the player's yaw with unit length. Otherwise a
        // near-zero incoming direction (under 0.035) falls back to the banked speed, then to the
        // peak airborne velocity.
        if (chained) {
            float yawRadians = (float) (player.getYRot() * Mth.DEG_TO_RAD);
            directionX = -Mth.sin(yawRadians);
            directionZ = Mth.cos(yawRadians);
            directionLength = 1.0;
        } else if (directionLength < 0.035) {
            double bankLength = state.bankedHorizontalSpeed();
            if (bankLength >= 0.035) {
                directionX = state.bankedHorizontalX;
                directionZ = state.bankedHorizontalZ;
                directionLength = bankLength;
            } else if (state.hasPeakHorizontalVelocity) {
                directionX = state.peakHorizontalX;
                directionZ = state.peakHorizontalZ;
                directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            }
        }

        // Water entries use the live velocity, because the stored airborne speed does not apply
        // there.
        double preservedHorizontalSpeed = fromWater
                ? Math.sqrt(current.x * current.x + current.z * current.z)
                : state.preservedHorizontalSpeed();
        // The direction is normalised and scaled by the preserved speed. The guard avoids dividing
        // by a zero length, leaving no horizontal motion.
        double incomingX = directionLength > 1.0E-5 ? (directionX / directionLength) * preservedHorizontalSpeed : 0.0;
        double incomingZ = directionLength > 1.0E-5 ? (directionZ / directionLength) * preservedHorizontalSpeed : 0.0;
        int routeJumpCountBeforeImpact = BelvotorStateManager.getChainJumpCount(player.getUUID());
        boolean rocketAssisted = !absorbing
                && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                && hasFunctionalRocket(shovel);
        // This fires only on the last allowed chain jump. For example, with 5 max jumps the count
        // before impact must be 4.
        boolean concordanceFinalRocket = !absorbing
                && persistance
                && hasPersistanceAgilityCombo(player, shovel)
                && routeJumpCountBeforeImpact == maxChainJumps - 1;

        if (!absorbing && !fromLava && rewardFallDistance >= 20.0) {
            damageEntitiesBelow(level, player, shovel, impactPos, rewardFallDistance);
        }

        // Awakened shovels never lose durability from impacts.
        int durabilityCost = BelvotorRules.durabilityCost(fallDistance, absorbing);
        if (!BelvotorOminousData.isAwakened(shovel)) {
            shovel.hurtAndBreak(durabilityCost, player, EquipmentSlot.MAINHAND);
        }

        // Real fall events get the event-based rule, and anticipated landings get direct damage. A
        // call with neither applies no fall damage rule here.
        if (fallEvent != null) {
            applyFallDamageRule(fallEvent, player, fallDistance);
        } else if (anticipatedLandingPos != null) {
            applyDirectFallDamageRule(player, fallDistance);
        }

        if (!fromLava) {
            // Bounces with a cursed shovel play no impact sounds. Its own squish and refusal
            // sounds play later instead.
            if (!cursedOminous || absorbing) {
                playImpactSounds(player, landingState, rewardFallDistance, absorbing, perfectJump);
            }
        } else if (!absorbing) {
            awardAdvancement(player, HOT_FOOT_ADVANCEMENT_ID, "hot_foot");
        }

        if (precisionLanding) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 0, false, true, true));
            if (rewardFallDistance >= 20.0) {
                awardAdvancement(player, THREAD_THE_NEEDLE_ADVANCEMENT_ID, "thread_the_needle");
            }
        }
        long gameTime = level.getGameTime();
        // The rumble covers only the 36–40 band, because from 40 the crouch-slam shockwave takes
        // over.
        if (absorbing
                && !fromLava
                && rewardFallDistance >= 36.0
                && rewardFallDistance < 40.0) {
            sendGroundRumble(level, player, impactPos, rewardFallDistance, false,
                    isCursedRitualShovel(shovel) ? 0.33f : 1.0f);
        }
        if (absorbing && !fromLava && BelvotorOminousData.isAwakened(shovel) && rewardFallDistance > 3.0) {
            queueCookableSlamTargets(level, player, impactPos);
        }

        if (absorbing && !fromLava && rewardFallDistance >= 40.0) {
            boolean damagedEntity = playCrouchSlamShockwave(level, player, impactPos, landingState, shovel, rewardFallDistance);
            if (damagedEntity && rewardFallDistance >= 40.0) {
                awardAdvancement(player, FOR_HONOUR_ADVANCEMENT_ID, "for_honour");
            }
        }
        if (absorbing && !fromLava && BelvotorOminousData.isAwakened(shovel)) {
            applyPersistanceSlam(level, player, impactPos, rewardFallDistance);
        }
        if (absorbing && !fromLava && rewardFallDistance > 3.0 && hasFunctionalUpheaval(player, shovel)) {
            scheduleUpheavalSlam(level, player, impactPos, rewardFallDistance);
        }
        if (absorbing && !fromLava && rewardFallDistance > 3.0) {
            plantStuckShovel(level, player, impactPos, landingState);
        }

        double safeJumpMax = belvotorImpactSafeFallLimit(player, shovel);
        // Overload is the distance past the safe limit, never negative. For example, a safe limit
        // of 30 and a fall of 42 gives 12.
        double overload = Math.max(0.0, fallDistance - safeJumpMax);
        boolean woodenChaos = false;
        int chainJumpCount = 0;
        int lavaBouncesUsed = BelvotorStateManager.getLavaBouncesUsed(player.getUUID());
        Vec3 outgoing;
        if (!absorbing) {
            // Awakened shovels skip the normal height rule, using min(fall, 85) / 1.6. So 40 gives
            // 25 and 100 gives 53.125.
            double baseHeight = BelvotorOminousData.isAwakened(shovel)
                    ? Math.min(fallDistance, 85.0) / 1.6
                    : BelvotorRules.targetBounceHeight(fallDistance);
            double launchY = BelvotorRules.launchVelocityForHeight(player, baseHeight);
            // A chained bounce gets no 2.5x horizontal boost, and its speed is also limited
            // against the launch speed.
            double horizontalMultiplier = chained ? 1.0 : 2.5;
            double recoverableHorizontalSpeed = preservedHorizontalSpeed;
            if (chained && !fromWater) {
                recoverableHorizontalSpeed = BelvotorRules.limitChainedHorizontalSpeed(
                        recoverableHorizontalSpeed,
                        launchY
                );
            }
            double baseHorizontalSpeed = recoverableHorizontalSpeed * horizontalMultiplier;
            double aimedHorizontalSpeed = BelvotorRules.aimedHorizontalSpeed(
                    baseHorizontalSpeed,
                    launchY,
                    player.getXRot()
            );
            double aimedVerticalSpeed = BelvotorRules.aimedVerticalSpeed(
                    baseHorizontalSpeed,
                    launchY,
                    player.getXRot()
            );
            // The bounce direction comes from yaw, not from the incoming direction. Incoming
            // motion only contributes its speed.
            float yawRadians = (float) (player.getYRot() * Mth.DEG_TO_RAD);
            double aimedDirectionX = -Mth.sin(yawRadians);
            double aimedDirectionZ = Mth.cos(yawRadians);
            outgoing = new Vec3(
                    aimedDirectionX * aimedHorizontalSpeed,
                    aimedVerticalSpeed,
                    aimedDirectionZ * aimedHorizontalSpeed
            );
            // The opening rocket is marked used here, so it helps at most once until that flag is
            // reset.
            if (rocketAssisted) {
                BelvotorStateManager.markOpeningRocketUsed(player.getUUID());
                double rocketBonus = BelvotorRules.rocketBonusVelocity(player);
                double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
                double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
                double rocketVertical = rocketBonus * Math.sin(rocketAngle);
                outgoing = outgoing.add(
                        aimedDirectionX * rocketHorizontal,
                        rocketVertical,
                        aimedDirectionZ * rocketHorizontal
                );
            }
            if (concordanceFinalRocket) {
                double rocketBonus = BelvotorRules.concordanceFinalRocketBonusVelocity(player);
                double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
                double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
                double rocketVertical = rocketBonus * Math.sin(rocketAngle);
                outgoing = outgoing.add(
                        aimedDirectionX * rocketHorizontal,
                        rocketVertical,
                        aimedDirectionZ * rocketHorizontal
                );
            }
            // Doubling comes after both rocket bonuses, so their horizontal part is doubled too.
            // Vertical speed is unchanged.
            if (precisionLanding) {
                outgoing = new Vec3(outgoing.x * 2.0, outgoing.y, outgoing.z * 2.0);
            }
            // A cursed shovel throws the player in a random direction. Horizontal speed is 78–98%
            // of the computed value with a floor of 0.34, and lift is 84–102%.
            if (isCursedRitualShovel(shovel)) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                double horizontal = Math.max(0.34, Math.hypot(outgoing.x, outgoing.z)
                        * (0.78 + level.getRandom().nextDouble() * 0.20));
                double awkwardLift = outgoing.y * (0.84 + level.getRandom().nextDouble() * 0.18);
                outgoing = new Vec3(Math.cos(angle) * horizontal, awkwardLift, Math.sin(angle) * horizontal);
                level.playSound(null, impactPos, SoundEvents.VILLAGER_NO, SoundSource.PLAYERS,
                        0.42f, 1.22f + level.getRandom().nextFloat() * 0.18f);
                level.playSound(null, impactPos, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS,
                        0.34f, 0.72f + level.getRandom().nextFloat() * 0.12f);
            }
            // Chain, lava and lily-pad counters advance only on real bounces, never on absorbing
            // slams.
            chainJumpCount = BelvotorStateManager.recordChainJump(player.getUUID(), gameTime, maxChainJumps);
            if (fromLava) {
                lavaBouncesUsed = BelvotorStateManager.recordLavaBounce(player.getUUID());
            }
            // Every bounce reports whether it landed on a lily pad, so a non-lily landing can
            // affect the streak. Three or more awards the advancement.
            int lilyPadStreak = BelvotorStateManager.recordLilyPadJump(player.getUUID(), lilyPadLanding);
            if (lilyPadLanding) {
                submergeLilyPad(level, player, impactPos);
                if (lilyPadStreak >= 3) {
                    awardAdvancement(player, HOP_SKIP_JUMP_ADVANCEMENT_ID, "hop_skip_and_a_jump");
                }
            }
            if (rocketAssisted) {
                if (persistance) {
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.18f, 1.12f);
                } else {
                    playRocketAssist(level, player, outgoing, precisionLanding);
                }
            }
            if (concordanceFinalRocket) {
                playRocketAssist(level, player, outgoing, precisionLanding);
            }
        } else {
            // An absorbing slam keeps the incoming horizontal speed, drops vertical speed to zero
            // and ends the chain.
            outgoing = new Vec3(incomingX, 0.0, incomingZ);
            BelvotorStateManager.clearChain(player.getUUID());
        }
        // Both ends are inclusive, so 55.0 and 65.0 both boom.
        if (!absorbing
                && !precisionLanding
                && rewardFallDistance >= 55.0
                && rewardFallDistance <= 65.0) {
            playMomentumBoom(level, player);
        }
        if (!absorbing
                && !fromLava
                && !precisionLanding
                && rewardFallDistance >= 90.0) {
            playMassiveGroundQuake(level, player, impactPos, landingState, rewardFallDistance);
        }

        if (perfectJump) {
            celebratePerfectJump(level, player, shovel, eleganceLevel, precisionLanding);
        }
        if (!absorbing && (elegant || perfectJump)) {
            BelvotorPerfectTrails.start(player, elegant);
        }

        if (!fromLava) {
            BelvotorImpactMarks.add(player, impactPos, landingState, rewardFallDistance);
        }
        PacketDistributor.sendToPlayer(player, new ImpactFeedbackPayload(
                !absorbing,
                absorbing,
                (float) overload,
                true,
                outgoing.x,
                outgoing.y,
                outgoing.z,
                woodenChaos,
                perfectJump,
                rocketAssisted,
                chainJumpCount,
                lavaBouncesUsed,
                BelvotorPlayerData.getPersistanceUltCharge(player)
        ));
        // The launch is applied on the server as well as sent in the payload.
        applyLaunchImmediately(player, outgoing);
        if (!absorbing) {
            BelvotorMomentumTracker.restartAfterBounce(player, outgoing);
            BelvotorLeafPass.grantPostBounceGrace(player);
        }
        // Per-fall state is cleared only after the launch has been applied and sent.
        BelvotorStateManager.clear(player.getUUID());
    }
}
