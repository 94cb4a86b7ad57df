package com.belvotor.belvotor.client;

import com.belvotor.belvotor.BelvotorLeafPass;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.network.BounceFeedbackPayload;
import com.belvotor.belvotor.network.BounceGooPayload;
import com.belvotor.belvotor.network.BraceActionPayload;
import com.belvotor.belvotor.network.ClientFeedbackState;
import com.belvotor.belvotor.network.CoinPouchPayload;
import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.network.LilyPadDipPayload;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.OminousWordPayload;
import com.belvotor.belvotor.network.PersistanceUltPayload;
import com.belvotor.belvotor.network.RitualFocusPayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;
import com.belvotor.belvotor.network.VegetationRumblePayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side tick driver for bracing, chaining and feedback effects. All state is static and
 * tracks only the local player; it is cleared whenever the player or level is missing.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    /**
     * IDLE means no brace. PRIMING and PRIMED are both treated as braced by the tick loop, which
     * only checks for IDLE or PRIMED.
     */
    private enum ClientPhase {
        IDLE,
        PRIMING,
        PRIMED
    }

    private enum LandingPrediction {
        NONE,
        BOUNCE
    }

    private static ClientPhase phase = ClientPhase.IDLE;
    /**
     * Hotbar slot the brace began in; switching away ends the brace.
     */
    private static int hotbarSlot = -1;
    private static boolean useWasDown;
    private static boolean suppressUseUntilRelease;
    private static int groundedGraceTicks;
    private static boolean autoChainRequested;
    private static int normalFallSoundSuppressionTicks;
    private static boolean predictedImpact;
    private static boolean serverBounceConfirmed;
    private static boolean waterPlunging;
    private static boolean clientChainActive;
    private static int clientChainJumpCount;
    private static int clientChainGroundedTicks;
    private static int shakeTicks;
    private static int fovKickTicks;
    private static boolean chainFovActive;
    private static float chainFovBlend;
    private static int clientCooldownTicks;
    private static int chainBreakTicks;
    private static int chainBreakSlot;
    private static int chainBreakSoundDelayTicks;
    private static int perfectConfirmTicks;
    private static String perfectPraise = "PERFECT";
    /**
     * Game-time fields set to Long.MIN_VALUE mean "never happened yet".
     */
    private static long perfectPraiseRollGameTime = Long.MIN_VALUE;
    private static boolean predictedCrouchImpactFeedback;
    private static long hudMeterLastActiveGameTime = Long.MIN_VALUE;
    private static float hudMeterLastProgress;
    private static float hudMeterLastDangerBlend;
    private static boolean hudMeterLastPerfect;
    private static int clientPersistanceUltCharge;
    private static boolean clientPersistanceUltUsedOnce;
    private static long persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
    private static int persistanceUltGainAnimTicks;
    private static int persistanceUltPerfectGlowTicks;
    private static int persistanceUltPredictedConsumedTicks;
    private static int persistanceUltConsumeFadeTicks;
    private static int persistanceUltConsumeFadeCharge;
    private static int persistanceUltReadyTextTicks;
    private static int persistanceUltFullFlashTicks;
    private static int clientCoinCount;
    private static int coinPouchGainAnimTicks;
    private static int coinPouchGainAmount;
    private static long coinPouchLastChangeGameTime = Long.MIN_VALUE;
    private static long coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
    private static final List<CoinHudDrop> COIN_HUD_DROPS = new ArrayList<>();
    private static int ominousLoreHoldTicks;
    private static int ominousLoreVisibleTicks;
    private static int ominousLoreVisibleAge;
    private static String ominousLoreCurrent = "";
    private static float ritualFocusTarget;
    private static float ritualFocusBlend;
    private static long ritualFocusLastUpdateGameTime = Long.MIN_VALUE;
    private static int windGustCooldownTicks;
    private static int rocketHudFlyTicks;
    private static int persistanceRocketTingleTicks;
    private static int slimeHudDelayTicks;
    private static int slimeHudFadeTicks;
    private static int rocketModelRebuildTicks;
    private static boolean clientRocketUsed;
    private static boolean clientRocketVisualSpent;
    private static int clientWallBounceCount;
    private static int slimeHudShakeTicks;
    private static int clientLavaBouncesUsed;
    private static int lavaHudFlameTicks;
    private static int lavaHudAshTransitionTicks;
    /**
     * Default brace pitch ease start; the full reset restores this same value.
     */
    private static float bracePitchEaseStart = 70.0F;
    private static long bracePitchEaseStartGameTime = Long.MIN_VALUE;
    private static final List<ClientGroundRumble> ACTIVE_GROUND_RUMBLES = new ArrayList<>();
    private static final List<ClientVegetationRumble> ACTIVE_VEGETATION_RUMBLES = new ArrayList<>();
    private static final List<ClientLooseBlockSlide> ACTIVE_LOOSE_BLOCK_SLIDES = new ArrayList<>();
    private static final List<ClientLilyPadDip> ACTIVE_LILY_PAD_DIPS = new ArrayList<>();
    private static final List<ClientStuckShovel> ACTIVE_STUCK_SHOVELS = new ArrayList<>();
    private static final List<ClientBounceGoo> ACTIVE_BOUNCE_GOO = new ArrayList<>();
    private static final List<ClientOminousWord> ACTIVE_OMINOUS_WORDS = new ArrayList<>();
    private static boolean startupTitleConsumedThisLaunch;
    private static int startupTitleTicksRemaining;

    private static float braceVisualProgress;
    private static int braceSettleTicks;
    private static int impactRecoilTicks;
    private static int impactRecoilDuration;

    /**
     * Each tick first counts down timers, then drains the server feedback queues, then ages world
     * effects, and only then runs the brace state machine. An early return in the brace logic
     * skips only what follows it.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The title starts on the first tick that has both a player and a level. It runs for 80
        // ticks, 4 seconds at 20 ticks per second. The flag is never cleared, not even by the full
        // reset, so the title shows once per launch. The else-if means the countdown starts on the
        // tick after it is set.
        if (!startupTitleConsumedThisLaunch && player != null && mc.level != null) {
            startupTitleConsumedThisLaunch = true;
            startupTitleTicksRemaining = 80;
        } else if (startupTitleTicksRemaining > 0) {
            startupTitleTicksRemaining--;
        }

        if (shakeTicks > 0) {
            shakeTicks--;
        }

        if (fovKickTicks > 0) {
            fovKickTicks--;
        }

        if (chainBreakTicks > 0) {
            chainBreakTicks--;
        }

        if (perfectConfirmTicks > 0) {
            perfectConfirmTicks--;
        }

        if (persistanceUltGainAnimTicks > 0) {
            persistanceUltGainAnimTicks--;
        }

        if (persistanceUltPerfectGlowTicks > 0) {
            persistanceUltPerfectGlowTicks--;
        }

        if (persistanceUltPredictedConsumedTicks > 0) {
            persistanceUltPredictedConsumedTicks--;
        }
        if (persistanceUltConsumeFadeTicks > 0) {
            persistanceUltConsumeFadeTicks--;
            if (persistanceUltConsumeFadeTicks == 0) {
                persistanceUltConsumeFadeCharge = 0;
            }
        }
        if (persistanceUltReadyTextTicks > 0) {
            persistanceUltReadyTextTicks--;
        }
        if (persistanceUltFullFlashTicks > 0) {
            persistanceUltFullFlashTicks--;
        }

        if (coinPouchGainAnimTicks > 0) {
            coinPouchGainAnimTicks--;
        }

        if (ominousLoreVisibleTicks > 0) {
            ominousLoreVisibleTicks--;
            ominousLoreVisibleAge++;
        }

        tickCoinHudDrops(mc);
        tickOminousHeldLore(mc, player);
        tickRitualFocusClient(mc);
        if (windGustCooldownTicks > 0) {
            windGustCooldownTicks--;
        }

        if (rocketHudFlyTicks > 0) {
            rocketHudFlyTicks--;
        }
        if (persistanceRocketTingleTicks > 0) {
            persistanceRocketTingleTicks--;
        }
        if (rocketModelRebuildTicks > 0) {
            rocketModelRebuildTicks--;
        }

        if (slimeHudShakeTicks > 0) {
            slimeHudShakeTicks--;
        }

        // A pending delay holds the fade back. When the delay reaches zero, a 14-tick fade starts,
        // and it counts down only while no new delay is pending.
        if (slimeHudDelayTicks > 0) {
            slimeHudDelayTicks--;
            if (slimeHudDelayTicks == 0) {
                slimeHudFadeTicks = 14;
            }
        } else if (slimeHudFadeTicks > 0) {
            slimeHudFadeTicks--;
        }
        if (lavaHudFlameTicks > 0) {
            lavaHudFlameTicks--;
        }
        if (lavaHudAshTransitionTicks > 0) {
            lavaHudAshTransitionTicks--;
        }

        if (chainBreakSoundDelayTicks > 0) {
            chainBreakSoundDelayTicks--;
            // The delayed chain-break sound is lost if the player is gone on the tick the delay
            // ends.
            if (chainBreakSoundDelayTicks == 0 && player != null) {
                player.playSound(SoundEvents.CHAIN_BREAK, 1.08F, 0.48F);
            }
        }

        if (clientCooldownTicks > 0) {
            clientCooldownTicks--;
            if (clientCooldownTicks == 0) {
                // A use key still held when the cooldown ends must be released before it counts again.
                autoChainRequested = false;
                if (player != null && mc.options.keyUse.isDown()) {
                    suppressUseUntilRelease = true;
                }
            }
        }

        float chainFovTarget = chainFovActive ? 1.0F : 0.0F;
        // Each tick closes 34% of the gap to the target. Going from 0 toward 1, the gap is 0.66^n,
        // so it falls below 0.002 after 15 ticks and then snaps to the exact target.
        chainFovBlend += (chainFovTarget - chainFovBlend) * 0.34F;
        if (Math.abs(chainFovBlend - chainFovTarget) < 0.002F) {
            chainFovBlend = chainFovTarget;
        }

        if (normalFallSoundSuppressionTicks > 0) {
            normalFallSoundSuppressionTicks--;
        }

        ImpactFeedbackPayload feedback;
        // Every queue is drained fully each tick, so several packets arriving together are all
        // applied on the same tick.
        while ((feedback = ClientFeedbackState.take()) != null) {
            applyImpactFeedback(feedback);
        }

        BounceFeedbackPayload bounceFeedback;
        while ((bounceFeedback = ClientFeedbackState.takeBounce()) != null) {
            if (player != null) {
                // The velocity from the server replaces the client's motion outright. Clearing the
                // on-ground flag keeps the same tick from reading the bounce as a landing.
                Vec3 reflected = new Vec3(bounceFeedback.velocityX(), bounceFeedback.velocityY(), bounceFeedback.velocityZ());
                player.setDeltaMovement(reflected);
                player.setOnGround(false);
                clientWallBounceCount++;
                // Each bounce restarts the slime HUD animation from scratch.
                slimeHudFadeTicks = 0;
                boolean persistanceBounce = BelvotorOminousData.isAwakened(player.getMainHandItem());
                // Only the first wall bounce with an awakened shovel shakes the HUD at once, for
                // 18 ticks. Every other bounce waits 4 ticks and then fades.
                if (persistanceBounce && clientWallBounceCount == 1) {
                    slimeHudDelayTicks = 0;
                    slimeHudShakeTicks = 18;
                } else {
                    slimeHudShakeTicks = 0;
                    slimeHudDelayTicks = 4;
                }
                restartClientAirborneSession(reflected.x, reflected.z);
            }
        }

        BounceGooPayload bounceGooPayload;
        while ((bounceGooPayload = ClientFeedbackState.takeBounceGoo()) != null) {
            startBounceGoo(bounceGooPayload);
        }

        StuckShovelPayload stuckShovelPayload;
        while ((stuckShovelPayload = ClientFeedbackState.takeStuckShovel()) != null) {
            handleStuckShovelPayload(stuckShovelPayload);
        }
        RitualMusicPayload ritualMusicPayload;
        while ((ritualMusicPayload = ClientFeedbackState.takeRitualMusic()) != null) {
            BelvotorRitualMusic.handle(ritualMusicPayload);
        }

        PersistanceUltPayload ultPayload;
        while ((ultPayload = ClientFeedbackState.takePersistanceUlt()) != null) {
            // The server's charge is authoritative and cancels any locally predicted consumption.
            applyPersistanceUltChargeFromServer(mc, ultPayload.charge(), true);
            clientPersistanceUltUsedOnce = ultPayload.usedOnce();
            persistanceUltPredictedConsumedTicks = 0;
        }

        CoinPouchPayload coinPayload;
        while ((coinPayload = ClientFeedbackState.takeCoinPouch()) != null) {
            int previousCoins = clientCoinCount;
            // The total is kept within 0..38. Negative incoming is treated as 0, and accepted can
            // never exceed incoming.
            clientCoinCount = Mth.clamp(coinPayload.totalCoins(), 0, 38);
            int incoming = Math.max(0, coinPayload.incomingCoins());
            int accepted = Mth.clamp(coinPayload.acceptedIncomingCoins(), 0, incoming);
            // With no level, the count still updates but no animation or timestamps are set.
            if (mc.level != null && (incoming > 0 || clientCoinCount != previousCoins)) {
                long now = mc.level.getGameTime();
                // The first-visible time resets only when the pouch was hidden, so a fade-in
                // restarts instead of jumping mid-display.
                if (coinPouchFirstVisibleGameTime == Long.MIN_VALUE || currentCoinPouchAlpha(now) <= 0.001F) {
                    coinPouchFirstVisibleGameTime = now;
                }
                coinPouchLastChangeGameTime = now;
                if (incoming > 0) {
                    // The displayed gain is capped at 18, while the drops are queued from the
                    // uncapped count.
                    coinPouchGainAmount = Mth.clamp(incoming, 1, 18);
                    coinPouchGainAnimTicks = 40;
                    queueCoinHudDrops(mc, incoming, accepted);
                }
            }
        }
        RitualFocusPayload ritualFocusPayload;
        while ((ritualFocusPayload = ClientFeedbackState.takeRitualFocus()) != null) {
            ritualFocusTarget = Mth.clamp(ritualFocusPayload.progress(), 0.0F, 1.0F);
            if (mc.level != null) {
                ritualFocusLastUpdateGameTime = mc.level.getGameTime();
            }
            // A strike overrides the reported progress with 0 and shakes for 22 ticks at strength
            // 0.90.
            if (ritualFocusPayload.strike()) {
                ritualFocusTarget = 0.0F;
                startShake(22, 0.90F);
            }
        }
        OminousWordPayload ominousWordPayload;
        while ((ominousWordPayload = ClientFeedbackState.takeOminousWord()) != null) {
            ACTIVE_OMINOUS_WORDS.add(new ClientOminousWord(ominousWordPayload));
        }
        // Unlike the other queues, only one ground shake is taken per tick.
        GroundShakePayload quake = ClientFeedbackState.takeGroundShake();
        if (quake != null) {
            startShake(quake.ticks(), quake.strength());
        }

        GroundRumblePayload rumble;
        while ((rumble = ClientFeedbackState.takeGroundRumble()) != null) {
            startGroundRumble(
                    new BlockPos(rumble.x(), rumble.y(), rumble.z()),
                    rumble.ticks(),
                    rumble.strength(),
                    rumble.innerRadius(),
                    rumble.outerRadius());
        }

        VegetationRumblePayload vegetationRumble;
        while ((vegetationRumble = ClientFeedbackState.takeVegetationRumble()) != null) {
            startVegetationRumble(
                    new BlockPos(vegetationRumble.x(), vegetationRumble.y(), vegetationRumble.z()),
                    vegetationRumble.ticks(),
                    vegetationRumble.strength());
        }

        LooseBlockSlidePayload looseSlide;
        while ((looseSlide = ClientFeedbackState.takeLooseBlockSlide()) != null) {
            startLooseBlockSlide(looseSlide);
        }

        LilyPadDipPayload lilyDip;
        while ((lilyDip = ClientFeedbackState.takeLilyPadDip()) != null) {
            startLilyPadDip(lilyDip);
        }

        // World effects age only while a player and level exist. Otherwise control falls through
        // to the full reset below.
        if (player != null && mc.level != null) {
            tickCursedShovelWorldGlyphs(mc, player);
            if (!ACTIVE_OMINOUS_WORDS.isEmpty()) {
                Iterator<ClientOminousWord> wordIterator = ACTIVE_OMINOUS_WORDS.iterator();
                while (wordIterator.hasNext()) {
                    ClientOminousWord active = wordIterator.next();
                    active.age++;
                    // Words and ground rumbles remain until age passes lifetime. Loose slides get
                    // 2 extra ticks past their duration. Lily pad dips and goo end as soon as age
                    // reaches their total.
                    if (active.age > active.lifetime) {
                        wordIterator.remove();
                    }
                }
            }

            if (!ACTIVE_GROUND_RUMBLES.isEmpty()) {
                Iterator<ClientGroundRumble> rumbleIterator = ACTIVE_GROUND_RUMBLES.iterator();
                while (rumbleIterator.hasNext()) {
                    ClientGroundRumble active = rumbleIterator.next();
                    active.age++;
                    if (active.age > active.lifetime) {
                        rumbleIterator.remove();
                    }
                }
            }

            if (!ACTIVE_VEGETATION_RUMBLES.isEmpty()) {
                Iterator<ClientVegetationRumble> vegetationIterator = ACTIVE_VEGETATION_RUMBLES.iterator();
                while (vegetationIterator.hasNext()) {
                    ClientVegetationRumble active = vegetationIterator.next();
                    active.age++;
                    if (active.age > active.lifetime) {
                        vegetationIterator.remove();
                        // Each expiring vegetation rumble must lift its suppression, or that
                        // vegetation stays hidden.
                        setVegetationSuppressed(active.pos, false);
                    }
                }
            }

            if (!ACTIVE_LOOSE_BLOCK_SLIDES.isEmpty()) {
                Iterator<ClientLooseBlockSlide> slideIterator = ACTIVE_LOOSE_BLOCK_SLIDES.iterator();
                while (slideIterator.hasNext()) {
                    ClientLooseBlockSlide active = slideIterator.next();
                    active.age++;
                    if (active.age > active.durationTicks + 2) {
                        slideIterator.remove();
                    }
                }
            }

            if (!ACTIVE_LILY_PAD_DIPS.isEmpty()) {
                Iterator<ClientLilyPadDip> lilyIterator = ACTIVE_LILY_PAD_DIPS.iterator();
                while (lilyIterator.hasNext()) {
                    ClientLilyPadDip active = lilyIterator.next();
                    active.age++;
                    if (active.age >= active.totalTicks) {
                        lilyIterator.remove();
                    }
                }
            }

            if (!ACTIVE_STUCK_SHOVELS.isEmpty()) {
                Iterator<ClientStuckShovel> stuckIterator = ACTIVE_STUCK_SHOVELS.iterator();
                while (stuckIterator.hasNext()) {
                    ClientStuckShovel active = stuckIterator.next();
                    if (active.shakeTicks > 0) {
                        active.shakeTicks--;
                    }
                    // Skull ticks grow only while the shovel is still stuck and awakened.
                    if (!active.released && BelvotorOminousData.isAwakened(active.shovel)) {
                        active.ritualSkullTicks++;
                    }
                    // A stuck shovel with no drop timer is never removed here. Removal starts only
                    // once dropTicks is set above zero.
                    if (active.dropTicks > 0) {
                        active.dropTicks--;
                        if (active.dropTicks <= 0) {
                            stuckIterator.remove();
                        }
                    }
                }
            }

            if (!ACTIVE_BOUNCE_GOO.isEmpty()) {
                Iterator<ClientBounceGoo> gooIterator = ACTIVE_BOUNCE_GOO.iterator();
                while (gooIterator.hasNext()) {
                    ClientBounceGoo active = gooIterator.next();
                    active.age++;
                    if (active.age >= active.lifetime) {
                        gooIterator.remove();
                    }
                }
            }

            trackClientAirborneSession(player);
            tickConcordanceAirSteering(player);
            handleLeafContacts(player);
            tickSpeedParticles(player);
            tickHighFallWind(player);

            boolean useDown = mc.options.keyUse.isDown();
            // Only the key going down on this tick counts as a fresh press.
            boolean freshUsePress = useDown && !useWasDown;
            tickBraceVisual(player, useDown);
            // Releasing the key clears auto-chain, the suppression flag and the chain FOV. A held
            // brace ends locally without a CANCEL. A CANCEL goes to the server only when already
            // idle with chain jumps recorded.
            if (!useDown) {
                boolean hadChain = clientChainJumpCount > 0;
                suppressUseUntilRelease = false;
                autoChainRequested = false;
                chainFovActive = false;
                if (phase != ClientPhase.IDLE) {
                    resetLocal(true);
                    // The early return skips the later useWasDown update, so it is cleared here to
                    // make the next press register as fresh.
                    useWasDown = false;
                    return;
                }
                if (hadChain) {
                    PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.CANCEL),
                            new CustomPacketPayload[0]);
                }
            }

            // Priming from idle needs a fresh press. A held key can only re-prime through the
            // auto-chain path below.
            if (freshUsePress && phase == ClientPhase.IDLE && canStart(player)) {
                beginPrime(player);
            }

            useWasDown = useDown;

            if (phase == ClientPhase.IDLE) {
                updateClientChainGrounding(player);

                // An auto-chain needs the key still held, the cooldown expired and fewer jumps
                // than the player's maximum. The request is consumed before priming so it fires
                // only once.
                if (autoChainRequested && useDown
                        && clientCooldownTicks <= 0
                        && clientChainJumpCount < clientMaxChainJumps(player)
                        && canStart(player)) {
                    autoChainRequested = false;
                    beginPrime(player);
                }

                return;
            }

            // While braced, vanilla item use is stopped every tick.
            if (player.isUsingItem()) {
                player.stopUsingItem();
            }

            if (player.getInventory().selected != hotbarSlot || !player.getMainHandItem().is(ItemTags.SHOVELS)
                    || player.isPassenger()
                    || player.isFallFlying()
                    || player.level().getBlockState(player.blockPosition()).is(Blocks.COBWEB)) {
                // The brace ends once the braced shovel is no longer held or the player can't brace here.
                chainFovActive = false;
                resetLocal(true);
                return;
            }


            // Once the server confirms a bounce and the player is rising, the primed brace has
            // done its job.
            if (phase == ClientPhase.PRIMED && serverBounceConfirmed && !player.onGround() && player.getDeltaMovement().y > 0.0D) {
                resetLocal(false);
                return;
            }

            // A plunge already in progress continues even after the player leaves the water.
            if (waterPlunging) {
                tickClientWaterPlunge(player);
                applyBracedPitchLock(player);
                return;
            }
            if (player.isInWater()) {
                // If the plunge can't begin, the brace and the chain both end.
                if (!beginClientWaterPlunge(player)) {
                    chainFovActive = false;
                    resetLocal(true);
                    clientChainActive = false;
                    return;
                }
                tickClientWaterPlunge(player);
                applyBracedPitchLock(player);
                return;
            }

            if (!player.onGround()) {
                // Leaving the ground clears the prediction so the next landing is predicted again.
                captureClientAirborne(player);
                predictedImpact = false;
            }

            if (player.onGround()) {
                // The landing is predicted only once per touchdown. A predicted bounce ends the
                // brace immediately.
                if (!predictedImpact) {
                    LandingPrediction result = predictLanding(player);
                    if (result == LandingPrediction.BOUNCE) {
                        resetLocal(false);
                        return;
                    }
                    predictedImpact = true;
                }
                groundedGraceTicks++;
                // Without a bounce, the brace survives 2 grounded ticks and ends on the 3rd. The
                // counter resets only while airborne.
                if (groundedGraceTicks >= 3) {
                    chainFovActive = false;
                    resetLocal(false);
                }
                return;
            }

            groundedGraceTicks = 0;
            // The pitch lock applies only while airborne or plunging, not while grounded.
            applyBracedPitchLock(player);
            return;
        }

        // Without a player or level, all transient HUD and world state is cleared.
        resetLocal(false);
        BelvotorLeafPass.clearAllClientState();
        useWasDown = false;
        suppressUseUntilRelease = false;
        autoChainRequested = false;
        normalFallSoundSuppressionTicks = 0;
        clientChainActive = false;
        clientChainJumpCount = 0;
        clientChainGroundedTicks = 0;
        chainFovActive = false;
        chainFovBlend = 0.0F;
        clientCooldownTicks = 0;
        chainBreakTicks = 0;
        chainBreakSlot = 0;
        chainBreakSoundDelayTicks = 0;
        perfectConfirmTicks = 0;
        perfectPraise = "Nice!";
        perfectPraiseRollGameTime = Long.MIN_VALUE;
        predictedCrouchImpactFeedback = false;
        ACTIVE_GROUND_RUMBLES.clear();
        // Suppressed vegetation is restored before the rumble list is dropped, because expiry is
        // the only other place that lifts it.
        clearSuppressedVegetation();
        ACTIVE_VEGETATION_RUMBLES.clear();
        ACTIVE_LOOSE_BLOCK_SLIDES.clear();
        ACTIVE_LILY_PAD_DIPS.clear();
        ACTIVE_STUCK_SHOVELS.clear();
        ACTIVE_BOUNCE_GOO.clear();
        ACTIVE_OMINOUS_WORDS.clear();
        ClientFeedbackState.clearGroundRumbles();
        ClientFeedbackState.clearVegetationRumbles();
        ClientFeedbackState.clearLooseBlockSlides();
        ClientFeedbackState.clearLilyPadDips();
        ClientFeedbackState.clearBounces();
        ClientFeedbackState.clearBounceGoo();
        ClientFeedbackState.clearStuckShovels();
        ClientFeedbackState.clearRitualMusic();
        BelvotorRitualMusic.clear();
        rocketHudFlyTicks = 0;
        slimeHudDelayTicks = 0;
        slimeHudFadeTicks = 0;
        slimeHudShakeTicks = 0;
        rocketModelRebuildTicks = 0;
        clientRocketUsed = false;
        clientRocketVisualSpent = false;
        clientLavaBouncesUsed = 0;
        lavaHudFlameTicks = 0;
        lavaHudAshTransitionTicks = 0;
        clientWallBounceCount = 0;
        hudMeterLastActiveGameTime = Long.MIN_VALUE;
        hudMeterLastProgress = 0.0F;
        hudMeterLastDangerBlend = 0.0F;
        hudMeterLastPerfect = false;
        clientPersistanceUltCharge = 0;
        persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
        persistanceUltGainAnimTicks = 0;
        persistanceUltPredictedConsumedTicks = 0;
        persistanceUltConsumeFadeTicks = 0;
        persistanceUltConsumeFadeCharge = 0;
        persistanceUltReadyTextTicks = 0;
        persistanceUltFullFlashTicks = 0;
        clientCoinCount = 0;
        coinPouchGainAnimTicks = 0;
        coinPouchGainAmount = 0;
        coinPouchLastChangeGameTime = Long.MIN_VALUE;
        coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
        COIN_HUD_DROPS.clear();
        ominousLoreHoldTicks = 0;
        ominousLoreVisibleTicks = 0;
        ominousLoreVisibleAge = 0;
        ominousLoreCurrent = "";
        ritualFocusTarget = 0.0F;
        ritualFocusBlend = 0.0F;
        ritualFocusLastUpdateGameTime = Long.MIN_VALUE;
        ClientFeedbackState.clearCoinPouch();
        ClientFeedbackState.clearOminousWords();
        ClientFeedbackState.clearRitualFocus();
        windGustCooldownTicks = 0;
        bracePitchEaseStart = 70.0F;
        bracePitchEaseStartGameTime = Long.MIN_VALUE;
        resetClientAirborneSession();
        braceVisualProgress = 0F;
        braceSettleTicks = 0;
        impactRecoilTicks = 0;
        impactRecoilDuration = 0;
    }

}
