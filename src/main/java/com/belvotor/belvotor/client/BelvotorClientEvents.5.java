package com.belvotor.belvotor.client;

import com.belvotor.belvotor.BelvotorItems;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/**
 * All state is static and tracks the single local player on the client.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {

    // Client-side prediction state machine
    private enum ClientPhase {
        IDLE,      // not in crouch/brace
        PRIMING,   // crouch held, waiting to see if we become airborne
        PRIMED     // airborne, ready to swing
    }

    private static ClientPhase phase = ClientPhase.IDLE;
    // Input gates for hand-fired buttons.
    // Once consumed by a press/activation, keep it gated until physical button release to prevent repeats.
    private static boolean suppressUseUntilRelease = false;
    private static boolean autoChainRequested = false;

    /**
     * Client-side grace for vanilla fall-damage sounds.
     */
    private static int normalFallSoundSuppressionTicks = 0;

    // Whether server has confirmed a shovel bounce this swing cycle
    private static boolean serverBounceConfirmed = false;

    // Client-side chain jump tracking
    private static boolean clientChainActive = false;
    private static int clientChainJumpCount = 0;
    private static int clientChainGroundedTicks = 0;

    // Screen shake: remaining ticks, total duration, and per-tick strength (degrees)
    private static int shakeTicks = 0;
    private static int shakeDuration = 0;
    private static float shakeStrength = 0f;

    // FOV punch on absorb:
    // a quick snap outward, then a settle inward over the remaining ticks.
    private static int fovKickTicks = 0;
    private static int fovKickDuration = 0;
    private static float fovKickStrength = 0f;

    // Chain acceleration FOV: eased in/out so air chains do not snap the camera.
    private static boolean chainFovActive = false;
    private static float chainFovBlend = 0f;

    // Cooldown countdown (client-side)
    private static int clientCooldownTicks = 0;

    // Persistance-mode ult charge meter (0..5), fed by server packets.
    private static int clientPersistanceUltCharge = 0;
    /**
     * Long.MIN_VALUE means no perfect jump has been recorded.
     */
    private static long persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
    private static int persistanceUltGainAnimTicks = 0;
    private static int persistanceUltPerfectGlowTicks = 0;
    private static int persistanceUltPredictedConsumedTicks = 0;
    private static int persistanceUltReadyTextTicks = 0;
    private static int persistanceUltFullFlashTicks = 0;
    private static float ritualFocusBlend = 0.0F;

    // One-shot rocket tracking per swing cycle.
    private static int rocketHudFlyTicks = 0;
    private static int persistanceRocketTingleTicks = 0;
    private static int rocketModelRebuildTicks = 0;
    private static boolean clientRocketUsed = false;
    private static boolean clientRocketVisualSpent = false;
    private static int clientLavaBouncesUsed = 0;
    private static int lavaHudFlameTicks = 0;
    private static int lavaHudAshTransitionTicks = 0;

    // Smoothly rotate toward the braced pitch floor over a 7-tick beat.
    private static float bracePitchEaseStart = 70.0F;
    /**
     * Long.MIN_VALUE means no ease is running, and the floor reads as 70.
     */
    private static long bracePitchEaseStartGameTime = Long.MIN_VALUE;


    // Smooth brace pullback progress eased toward the brace state.
    // 0 = resting, 1 = fully braced.
    private static float braceVisualProgress = 0f;

    // Viewmodel recoil kick fired on absorb/bounce impact; counts down to 0.
    private static int impactRecoilTicks = 0;

    private static void noteClientLavaBounce(int used) {
        // The HUD only knows two lava bounces, so larger counts are clamped to 2.
        int cappedUsed = Mth.clamp(used, 0, 2);
        // The count only ever rises. Repeated or lower values are ignored, so a duplicate packet
        // cannot replay the flame or ash animation.
        if (cappedUsed <= clientLavaBouncesUsed) return;
        clientLavaBouncesUsed = cappedUsed;
        if (cappedUsed == 1) {
            lavaHudFlameTicks = 24;
            lavaHudAshTransitionTicks = 0;
        } else if (cappedUsed >= 2) {
            // "And then to dust." Swallowed by the flame.
            lavaHudAshTransitionTicks = 20;
            lavaHudFlameTicks = 0;
        }
    }
    private static void applyPersistanceUltChargeFromServer(Minecraft mc, int rawCharge, boolean animateGain) {
        int previous = clientPersistanceUltCharge;
        int clamped = Mth.clamp(rawCharge, 0, 5);
        clientPersistanceUltCharge = clamped;

        // At zero charge the ready and full-flash visuals are cut, and no gain animation is
        // started.
        if (clamped <= 0) {
            persistanceUltReadyTextTicks = 0;
            persistanceUltFullFlashTicks = 0;
            return;
        }

        // The gain animation is stamped with level game time, so it needs a loaded level and a
        // real increase.
        if (animateGain && clamped > previous && mc != null && mc.level != null) {
            persistanceUltLastPerfectGameTime = mc.level.getGameTime();
            persistanceUltGainAnimTicks = 34;
            persistanceUltPerfectGlowTicks = 56;
        }

        // The ready text, flash and chimes fire only on the step from below 5 to 5. Further
        // packets at full charge stay quiet.
        if (clamped >= 5
                && previous < 5) {
            persistanceUltReadyTextTicks = 300;
            persistanceUltFullFlashTicks = 34;
            if (mc != null && mc.player != null && mc.level != null) {
                LocalPlayer player = mc.player;
                mc.level.playLocalSound(
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS,
                        0.52F,
                        1.84F,
                        false
                );
                mc.level.playLocalSound(
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS,
                        0.38F,
                        1.96F,
                        false
                );
            }
        }

    }
    /**
     * Shovel impact feel for non-predicted drops (including high falls): shake + FOV snap + hit/rumble audio.
     */
    private static void predictCrouchImpactFeedback(LocalPlayer player, BlockPos landingPos, double fallDistance) {
        // t ramps from 0 at a fall of 40 to 1 at a fall of 96. For example, a fall of 68 gives t =
        // 0.5, a 39-tick shake and a strength of about 4.53. Falls under 40 use a fixed 22 ticks
        // at strength 2.25.
        float t = (float) Mth.clamp((fallDistance - 40.0) / 56.0, 0.0, 1.0);
        int ticks = fallDistance >= 40.0 ? 34 + Math.round(t * 10.0f) : 22;
        float shakeStrength = fallDistance >= 40.0 ? (3.35f + t * 2.35f) : 2.25f;

        startShake(ticks, shakeStrength);
        startFovKick(8, fallDistance >= 40.0 ? -6.0f : -3.5f);
        startImpactRecoil();

        // Heavy shovel landing cue: strong mace thump + anvil clang.
        player.playSound(SoundEvents.MACE_SMASH_GROUND_HEAVY,
                fallDistance >= 40.0 ? 1.18f : 0.94f,
                fallDistance >= 40.0 ? 0.48f : 0.72f);

        player.playSound(SoundEvents.ANVIL_LAND, 0.34f, 0.86f);

        if (fallDistance >= 36.0 && landingPos != null) {
            // Rumble strength is fallDistance / 64, held between 0.55 and 1.6. A fall of 36 gives
            // 0.5625, and falls of 102.4 or more reach the 1.6 cap. A non-awakened ominous shovel
            // then scales this down to a third.
            float landingStrength = (float) Mth.clamp(fallDistance / 64.0, 0.55, 1.6);
            ItemStack held = player.getMainHandItem();
            if (held.is(BelvotorItems.OMINOUS_SHOVEL.get()) && !BelvotorOminousData.isAwakened(held)) {
                landingStrength *= 0.33f;
            }
            // An immutable copy is stored, so the rumble origin cannot change afterwards.
            startGroundRumble(landingPos.immutable(), 72, landingStrength);
        }
    }

    /**
     * Called when the shovel physically hits the ground (absorb or bounce).
     * Resets client-side input/chain state so the player can cleanly re-enter a brace.
     * Also kicks off the screen shake.
     */
    private static void applyImpactFeedback(ImpactFeedbackPayload feedback) {
        // Negative overload is treated as zero.
        double overload = Math.max(0.0, feedback.overload());
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // A lower server bounce count on the first jump of a chain means a new chain has begun.
        // The HUD is cleared here, before noteClientLavaBounce, because that method ignores any
        // count that does not go up.
        if (feedback.lavaBouncesUsed() < clientLavaBouncesUsed && feedback.chainJumps() <= 1) {
            clientLavaBouncesUsed = 0;
            lavaHudFlameTicks = 0;
            lavaHudAshTransitionTicks = 0;
        }
        noteClientLavaBounce(feedback.lavaBouncesUsed());

        if (feedback.authoritativeVelocity() && player != null) {
            player.setDeltaMovement(feedback.velocityX(), feedback.velocityY(), feedback.velocityZ());
            // A bounced player is forced off the ground and has fall distance cleared. This way
            // the server velocity is not undone by a local landing.
            player.hasImpulse = true;
            if (feedback.bounced()) {
                player.setOnGround(false);
                player.resetFallDistance();
            }
        }

        // A negative charge leaves the meter untouched, so only non-negative values are applied.
        if (feedback.persistanceUltCharge() >= 0) {
            // Gain animation is off here because the perfect-jump branch below sets the animation
            // fields itself. Otherwise an ordinary charge update would animate too.
            applyPersistanceUltChargeFromServer(mc, feedback.persistanceUltCharge(), false);
        }

        if (feedback.perfectJump() && feedback.bounced()) {
            triggerPerfectMeterFeedback(mc);
            if (player != null
                    && BelvotorOminousData.isAwakened(player.getMainHandItem())
                    && mc.level != null) {
                // Keep the fills cinematic even when authoritative server charge lands immediately.
                persistanceUltLastPerfectGameTime = mc.level.getGameTime();
                persistanceUltGainAnimTicks = 34;
                persistanceUltPerfectGlowTicks = 56;
                persistanceUltPredictedConsumedTicks = 0;
            }
        }

        if (feedback.absorbing()) {
            chainFovActive = false;

            startShake(overload > 0.0 ? 32 : 24,
                    (float) (2.55 + Math.min(3.8, overload * 0.1)));
            startFovKick(5, -3.0F);

            clientChainActive = false;
            clientChainJumpCount = 0;
            clientChainGroundedTicks = 0;
        } else if (feedback.bounced()) {
            // Chained jump — keep grace active, arm next jump
            clientChainActive = true;
            int previousChainJumpCount = clientChainJumpCount;
            boolean rocketRoute = player != null && BelvotorOminousData.isAwakened(player.getMainHandItem());
            // The rocket is counted once per swing cycle. On the awakened route its HUD fly-off is
            // held back until the chain reaches its maximum. Other routes spend the visual at
            // once.
            if (feedback.rocketAssisted() && !clientRocketUsed) {
                clientRocketUsed = true;
                rocketModelRebuildTicks = 0;
                if (rocketRoute) {
                    persistanceRocketTingleTicks = 14;
                }
                if (!rocketRoute) {
                    clientRocketVisualSpent = true;
                    rocketHudFlyTicks = 14;
                }
            }
            clientChainJumpCount = feedback.chainJumps();
            if (rocketRoute && clientRocketUsed && !clientRocketVisualSpent && player != null && clientChainJumpCount >= clientMaxChainJumps(player)) {
                clientRocketVisualSpent = true;
                rocketHudFlyTicks = 14;
            }
            triggerChainMilestoneFeedback(player, previousChainJumpCount, clientChainJumpCount);
            chainFovActive = true;
            serverBounceConfirmed = true;

            // Start the impact recoil unless one is already running.
            if (impactRecoilTicks <= 0) {
                startImpactRecoil();
            }

            // Suppress normal fall sounds during chain
            normalFallSoundSuppressionTicks = Math.max(normalFallSoundSuppressionTicks, 16);

            // Chain exhausted: start the cooldown and gate input until release
            if (clientChainJumpCount >= clientMaxChainJumps(player)) {
                // The chain is used up, so a 60-tick cooldown starts and use input stays gated
                // until the button is physically released.
                clientCooldownTicks = 60;
                clientChainActive = false;
                autoChainRequested = false;
                suppressUseUntilRelease = true;
            } else if (mc.options.keyUse.isDown() && clientCooldownTicks <= 0) {
                // Holding use with no cooldown queues the next chained jump without needing a new
                // press.
                autoChainRequested = true;
            } else {
                autoChainRequested = false;
            }

            if (overload > 0.0) {
                // The bounce shake is 1.2 plus a tenth of overload, capped at 5.2 once overload
                // reaches 40.
                startShake(21, (float) (1.2 + Math.min(4.0, overload * 0.1)));
                startFovKick(5, -2.0F);
            }
            // This branch returns early, so resetLocal is never reached and the chain state
            // survives the bounce. The confirmation is cleared only if prediction has already gone
            // back to IDLE.
            if (phase == ClientPhase.IDLE) serverBounceConfirmed = false;
            return;
        } else {
            // No bounce and not absorbing — clean up chain state
            clientChainActive = false;
            clientChainJumpCount = 0;
            clientChainGroundedTicks = 0;
            chainFovActive = false;
        }

        // Absorbs and plain landings fall through to a full local reset. Bounces never reach this
        // point.
        resetLocal(false);
    }

    /**
     * Clamps downward pitch to the visual hold pitch while an active brace/chain state exists.
     */
    @SuppressWarnings("unused")
    private static void applyBracedPitchLock(LocalPlayer player) {
        if (phase == ClientPhase.IDLE) return;

        float targetPitch = currentBracePitchFloor(player, 1.0F);
        if (player.getXRot() < targetPitch) {
            float pitch = player.getXRot();
            // A floor at or near 70 is the full hold, so the pitch snaps straight to it. Smaller
            // floors pull 58% of the gap per call, kept between 0.18 and 4.25 degrees. A 2-degree
            // gap moves 1.16 degrees, and a 10-degree gap moves 4.25.
            if (targetPitch >= 69.99F) {
                player.setXRot(targetPitch);
                return;
            }
            float pullDown = targetPitch - pitch;
            float softPull = Mth.clamp(pullDown * 0.58F, 0.18F, 4.25F);
            player.setXRot(Math.min(targetPitch, pitch + softPull));
        }
    }



    private static float currentBracePitchFloor(LocalPlayer player, float partialTick) {
        // With no brace or no recorded ease start, the floor is the full 70 degrees.
        if (phase == ClientPhase.IDLE || bracePitchEaseStartGameTime == Long.MIN_VALUE) {
            return 70.0F;
        }
        if (bracePitchEaseStart >= 70.0F) {
            return 70.0F;
        }
        // Smoothstep over 7 ticks, with the partial tick kept between 0 and 1. At 3.5 ticks t is
        // 0.5 and the floor sits halfway between the start pitch and 70.
        double rawTicks = player.level().getGameTime() - bracePitchEaseStartGameTime + Mth.clamp(partialTick, 0.0F, 1.0F);
        float t = (float) Mth.clamp(rawTicks / 7.0D, 0.0D, 1.0D);
        float eased = t * t * (3.0F - 2.0F * t);
        return Mth.lerp(eased, bracePitchEaseStart, 70.0F);
    }

    // =========================================================================
    // Fall sound suppression
    // =========================================================================

    /**
     * Suppress vanilla fall-damage sounds at the local player while the shovel is braced
     * (PRIMED) or during the suppression grace window.
     */
    @SubscribeEvent
    public static void onFallSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Only sounds attached to the local player are cancelled.
        if (player == null || event.getEntity() != player) return;
        if (shouldSuppressVanillaFallSound() && isVanillaImpactBodySound(event.getSound())) {
            event.setCanceled(true);
        }
    }

    /**
     * Suppress vanilla fall-damage sounds played at a position within 4 blocks of the local
     * player, under the same conditions as {@link #onFallSoundAtEntity}.
     */
    @SubscribeEvent
    public static void onFallSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Only PLAYERS-source sounds are considered. The value 16 is the squared 4-block radius.
        if (player == null || event.getSource() != SoundSource.PLAYERS) return;
        if (shouldSuppressVanillaFallSound() && isVanillaImpactBodySound(event.getSound())) {
            if (event.getPosition().distanceToSqr(player.position()) <= 16.0D) {
                // Cancel fall-damage body thuds while PRIMED or predicted recently.
                event.setCanceled(true);
            }
        }
    }

    private static boolean shouldSuppressVanillaFallSound() {
        return phase == ClientPhase.PRIMED || normalFallSoundSuppressionTicks > 0;
    }

    private static boolean isVanillaImpactBodySound(Holder<SoundEvent> sound) {
        if (sound == null) return false;
        SoundEvent event = sound.value();
        if (event == SoundEvents.GENERIC_BIG_FALL
                || event == SoundEvents.GENERIC_SMALL_FALL
                || event == SoundEvents.PLAYER_BIG_FALL
                || event == SoundEvents.PLAYER_SMALL_FALL) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.SOUND_EVENT.getKey(event);
        // Beyond the four listed sounds, only minecraft-namespace sounds ending in ".fall" or
        // "_fall" count. Fall sounds from other namespaces are never cancelled.
        if (id == null || !id.getNamespace().equals("minecraft")) return false;
        String path = id.getPath();
        return path.endsWith(".fall") || path.endsWith("_fall");
    }

    // =========================================================================
    // Screen shake — camera angles
    // =========================================================================

    /**
     * Layer a brief screen shake on top of the camera rotation without touching
     * real player state (so normal mouse input still works normally).
     * Three overlapping sine waves at different frequencies give the shake a
     * chaotic, ridiculous quality instead of a dead-simple sine bounce.
     * Amplitude decays naturally as shakeTicks counts down.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // NaN marks "no floor", which is why every later check uses isNaN.
        float braceRenderFloor = Float.NaN;
        if (phase != ClientPhase.IDLE && player != null) {
            // Pin the rendered pitch to the eased brace floor each frame.
            braceRenderFloor = currentBracePitchFloor(player, (float) event.getPartialTick());
            if (event.getPitch() < braceRenderFloor) {
                event.setPitch(braceRenderFloor);
            }
        }

        if (player != null && player.getMainHandItem().is(ItemTags.SHOVELS)) {
            float fallIntensity = highFallFeedbackIntensity(player);
            if (fallIntensity > 0.0F) {
                float gt = (float) (player.level().getGameTime() + event.getPartialTick());
                float fallShake = fallIntensity * (1.15F + 4.05F * fallIntensity);
                float yawWave = Mth.sin(gt * 1.78F) + Mth.sin(gt * 4.65F + 0.80F) * 0.43F;
                event.setYaw(event.getYaw() + yawWave * fallShake);
                event.setPitch(event.getPitch() + Mth.sin(gt * 3.15F + 2.10F) * fallShake * 0.16F);
                event.setRoll(event.getRoll() + Mth.sin(gt * 2.42F + 1.70F) * fallShake * 0.14F);
            }
        }

        if (ritualFocusBlend > 0.001F) {
            float r = ritualFocusBlend * ritualFocusBlend;
            // Without a player, the wave phase comes only from the partial tick.
            float gt = (float) (player == null ? event.getPartialTick() : player.level().getGameTime() + event.getPartialTick());
            float ritualShake = 0.10F + r * 1.55F;
            event.setYaw(event.getYaw() + Mth.sin(gt * (2.2F + r * 4.8F)) * ritualShake);
            event.setPitch(event.getPitch() + Mth.sin(gt * 3.6F + 0.8F) * ritualShake * 0.44F);
            event.setRoll(event.getRoll() + Mth.sin(gt * 4.7F + 1.7F) * ritualShake * 0.26F);
        }

        if (shakeTicks <= 0 || shakeDuration <= 0) {
            // No active shake — still pin downward pitch for brace-on-ground hold if needed.
            if (!Float.isNaN(braceRenderFloor) && event.getPitch() < braceRenderFloor) {
                event.setPitch(braceRenderFloor);
            }
            return;
        }

        // Fade from 1 → 0 as shakeTicks counts down so the shake eases out
        float progress = (float) shakeTicks / shakeDuration;
        // The partial tick keeps the wave phase smooth between ticks.
        float elapsed = (float) (shakeDuration - shakeTicks) + (float) event.getPartialTick();

        // Ease the amplitude off instead of hard-stopping so late frames do not
        // snap back to neutral with a noticeable last-frame jerk.
        float amplitude = shakeStrength * progress * (0.65F + 0.35F * progress);

        // Three overlapping waves at different frequencies
        float shakePitch = Mth.sin(elapsed * 2.85F)              * amplitude;
        float shakeYaw   = Mth.sin(elapsed * 2.10F + 1.20F)      * amplitude * 0.42F;
        float shakeRoll  = Mth.sin(elapsed * 3.65F + 0.40F)      * amplitude * 0.28F;

        event.setPitch(event.getPitch() + shakePitch);
        event.setYaw(event.getYaw() + shakeYaw);
        event.setRoll(event.getRoll() + shakeRoll);

        // Shake offsets are added after the first pin, so the floor is applied once more at the
        // end.
        if (!Float.isNaN(braceRenderFloor) && event.getPitch() < braceRenderFloor) {
            event.setPitch(braceRenderFloor);
        }
    }

    // =========================================================================
    // FOV punch: snap outward for impact, then settle back for a more readable hit
    // =========================================================================

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        double base = event.getFOV();
        if (chainFovBlend > 0.001F) {
            // While chain widening is blending, brace narrowing is skipped entirely. Full blend
            // adds 13 degrees.
            base += 13.0F * chainFovBlend;
        } else if (phase != ClientPhase.IDLE || braceVisualProgress > 0.001F) {
            float braceFovProgress = Mth.clamp(braceVisualProgress, 0.0F, 1.0F);
            base -= 4.5D * braceFovProgress;
        }
        if (fovKickTicks > 0 && fovKickDuration > 0) {
            float progress = (float) fovKickTicks / fovKickDuration;
            // snapIn is 1 − (1 − p)². It is 1 at the kick start and 0.75 at half progress.
            // Negative strengths narrow the view.
            float snapIn = 1.0f - ((1.0f - progress) * (1.0f - progress));
            base += fovKickStrength * snapIn;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer fovPlayer = mc.player;
        if (fovPlayer != null && fovPlayer.getMainHandItem().is(ItemTags.SHOVELS)) {
            base += 10.5D * highFallFeedbackIntensity(fovPlayer);
        }
        if (ritualFocusBlend > 0.001F) {
            // Smoothstep on the ritual blend. At full blend the FOV is 18 degrees narrower.
            float smooth = ritualFocusBlend * ritualFocusBlend * (3.0F - 2.0F * ritualFocusBlend);
            base -= 18.0D * smooth;
        }
        event.setFOV(base);
    }

}
