package com.belvotor.belvotor.client;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRocketData;
import com.belvotor.belvotor.BelvotorRules;
import com.belvotor.belvotor.BelvotorUpgradeData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-side HUD state and the rendering hooks for the brace meter, coin pouch,
 * upgrade and ultimate displays.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private enum ClientPhase {
        IDLE,
        PRIMING,
        PRIMED;
    }

    private static ClientPhase phase = ClientPhase.IDLE;
    private static int clientChainJumpCount = 0;
    private static int chainBreakTicks = 0;
    private static int perfectConfirmTicks = 0;
    private static long hudMeterLastActiveGameTime = Long.MIN_VALUE;
    private static float hudMeterLastProgress = 0.0F;
    private static float hudMeterLastDangerBlend = 0.0F;
    private static boolean hudMeterLastPerfect = false;
    private static int clientPersistanceUltCharge = 0;
    private static long persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
    private static int persistanceUltGainAnimTicks = 0;
    private static int persistanceUltPredictedConsumedTicks = 0;
    private static int persistanceUltConsumeFadeTicks = 0;
    private static int persistanceUltConsumeFadeCharge = 0;
    private static int clientCoinCount = 0;
    private static int coinPouchGainAnimTicks = 0;
    private static int coinPouchGainAmount = 0;
    private static long coinPouchLastChangeGameTime = Long.MIN_VALUE;
    private static long coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
    private static final List<CoinHudDrop> COIN_HUD_DROPS = new ArrayList<>();
    private static int ominousLoreVisibleTicks = 0;
    private static String ominousLoreCurrent = "";
    private static int windGustCooldownTicks = 0;
    private static int rocketHudFlyTicks = 0;
    private static int slimeHudDelayTicks = 0;
    private static int slimeHudFadeTicks = 0;
    private static boolean clientRocketUsed = false;
    private static int clientWallBounceCount = 0;
    private static int clientLavaBouncesUsed = 0;
    private static int lavaHudFlameTicks = 0;
    private static int lavaHudAshTransitionTicks = 0;
    private static int startupTitleTicksRemaining = 0;
    private static int impactRecoilTicks = 0;
    private static int impactRecoilDuration = 0;


    /**
     * The local player's state comes from the client phase. Other players' brace is inferred from
     * what is visible: airborne, not riding, gliding or swimming, holding a shovel, and pitched at
     * least 67 degrees downward.
     */
    private static boolean shouldRenderObservedBraceShovel(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player) {
            return phase != ClientPhase.IDLE;
        }
        return !player.onGround()
            && !player.isPassenger()
            && !player.isFallFlying()
            && !player.isInWater()
            && player.getMainHandItem().is(ItemTags.SHOVELS)
            && player.getXRot() >= 67.0F;
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player renderedPlayer = event.getEntity();
        ItemStack shovel = renderedPlayer.getMainHandItem();
        if (!shovel.is(ItemTags.SHOVELS) || !shouldRenderObservedBraceShovel(renderedPlayer)) {
            return;
        }

        // The local player only gets this pose in third-person views.
        if (renderedPlayer == mc.player && mc.options.getCameraType().isFirstPerson()) {
            return;
        }

        float recoil = 0f;
        if (renderedPlayer == mc.player && impactRecoilTicks > 0 && impactRecoilDuration > 0) {
            // Recoil runs from 1 down to 0 as the ticks count down. Checking the duration first
            // avoids dividing by zero.
            recoil = impactRecoilTicks / (float)impactRecoilDuration;
        }

        // Core shovel pose.
        PoseStack pose = event.getPoseStack();
        // The attachments below share this transform. The matching pop keeps it from reaching
        // later rendering.
        pose.pushPose();
        pose.translate(0.0D, -0.48D - 0.05D * recoil, 0.06D);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - renderedPlayer.getYRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(135.0F));
        pose.scale(0.78F, 0.78F, 0.78F);

        mc.getItemRenderer().renderStatic(
            renderedPlayer, shovel, ItemDisplayContext.FIXED,
            false, pose, event.getMultiBufferSource(),
            renderedPlayer.level(), event.getPackedLight(),
            OverlayTexture.NO_OVERLAY, renderedPlayer.getId()
        );

        if (BelvotorRocketData.getLoadedRockets(shovel) > 0) {
            BelvotorRocketAttachmentRenderer.renderAttached(
                    renderedPlayer,
                    shovel,
                    ItemDisplayContext.FIXED,
                    false,
                    pose,
                    event.getMultiBufferSource(),
                    event.getPackedLight()
            );
        }

        BelvotorUpgradeOverlayRenderer.renderOverlays(
                renderedPlayer,
                shovel,
                ItemDisplayContext.FIXED,
                false,
                pose,
                event.getMultiBufferSource(),
                event.getPackedLight()
        );

        pose.popPose();
    }

    @SubscribeEvent
    public static void onContainerScreenForeground(ContainerScreenEvent.Render.Foreground event) {
        return;
    }


    @SubscribeEvent
    public static void onRenderGuiLayerPre(RenderGuiLayerEvent.Pre event) {
        // While a brace is in progress, the vanilla crosshair is hidden so it does not sit over
        // the brace overlay.
        if (phase != ClientPhase.IDLE && event.getName().equals(VanillaGuiLayers.CROSSHAIR)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }

        if (mc.options.hideGui) {
            return;
        }

        LocalPlayer player = mc.player;
        double fall = hudFallDistance(player);
        boolean shovelEquipped = player.getMainHandItem().is(ItemTags.SHOVELS);
        // The small threshold ignores tiny vertical jitter, so only a real descent counts.
        boolean descendingWithShovel = shovelEquipped && !player.onGround() && player.getDeltaMovement().y < -0.01;
        boolean activeChargeMeter = descendingWithShovel && phase != ClientPhase.IDLE;
        boolean persistanceMeter = BelvotorOminousData.isAwakened(player.getMainHandItem());
        // An awakened shovel scales the meter to 90 blocks and caps it at 1.12. Otherwise the
        // scale is 64 blocks with a cap of 1.5, so a 32 block fall reads 0.5.
        double meterReference = persistanceMeter ? 90.0D : 64.0D;
        float liveProgress = (float)Mth.clamp(fall / meterReference, 0.0D, persistanceMeter ? 1.12D : 1.5D);
        // The danger tint starts at 0.35 at 66 blocks and reaches 1.0 at 68. At 67 blocks it is
        // 0.35 + 0.5 * 0.65 = 0.675. An awakened shovel never shows danger.
        float liveDangerBlend = persistanceMeter ? 0.0F : fall >= 66.0D ? Mth.clamp(0.35F + (float)((fall - 66.0D) / 2.0D) * 0.65F, 0.35F, 1.0F) : 0.0F;
        // An awakened shovel has two perfect windows of its own instead of the shared rule.
        boolean livePerfectPreview = persistanceMeter
            ? (fall >= 59.75D && fall <= 68.75D) || (fall >= 78.2D && fall <= 87.8D)
            : BelvotorRules.isPerfectJump(fall);
        long gameTime = mc.level.getGameTime();

        // The live values are saved so the meter can linger after the charge ends. The perfect
        // flag is cleared only when no confirmation is showing, so a confirmed perfect survives
        // later snapshots.
        if (activeChargeMeter) {
            hudMeterLastActiveGameTime = gameTime;
            hudMeterLastProgress = liveProgress;
            hudMeterLastDangerBlend = liveDangerBlend;
            if (perfectConfirmTicks <= 0) {
                hudMeterLastPerfect = false;
            }
        }

        float meterAlpha = 0.0F;
        float meter = hudMeterLastProgress;
        float dangerBlend = hudMeterLastDangerBlend;
        boolean perfectMeter = perfectConfirmTicks > 0 && hudMeterLastPerfect;
        boolean perfectPreview = false;
        if (activeChargeMeter) {
            meterAlpha = 1.0F;
            meter = liveProgress;
            dangerBlend = liveDangerBlend;
            perfectPreview = livePerfectPreview;
        } else if (hudMeterLastActiveGameTime != Long.MIN_VALUE) {
            // Clamping at zero keeps alpha valid if game time moves backwards.
            long elapsed = Math.max(0L, gameTime - hudMeterLastActiveGameTime);
            // The meter holds at full opacity for 20 ticks after the charge ends, then fades over
            // 10 ticks. At 25 ticks alpha is 0.5. At 30 ticks the snapshot resets to the sentinel
            // so this branch stops running.
            if (elapsed <= 20L) {
                meterAlpha = 1.0F;
            } else {
                long fadeElapsed = elapsed - 20L;
                meterAlpha = 1.0F - Mth.clamp(fadeElapsed / 10.0F, 0.0F, 1.0F);
                if (meterAlpha <= 0.0F) {
                    hudMeterLastActiveGameTime = Long.MIN_VALUE;
                    hudMeterLastProgress = 0.0F;
                    hudMeterLastDangerBlend = 0.0F;
                    hudMeterLastPerfect = false;
                }
            }
        }

        if (perfectConfirmTicks > 0 && hudMeterLastPerfect) {
            // While a perfect is being confirmed, the meter stays at least at ticks / 40 opacity.
            // With 20 ticks left that is 0.5.
            meterAlpha = Math.max(meterAlpha, perfectConfirmTicks / 40.0F);
        }
        boolean showMeter = meterAlpha > 0.0F;

        boolean showBraceOverlay = phase != ClientPhase.IDLE;

        boolean showChainBreak = chainBreakTicks > 0;
        boolean showWindGauge = hasWindGhustShovel(player) && windGustCooldownTicks > 0;
        ItemStack hudShovel = player.getMainHandItem();
        boolean persistanceHud = BelvotorOminousData.isAwakened(hudShovel);
        boolean hasRocketUpgrade = persistanceHud || BelvotorRocketData.getLoadedRockets(hudShovel) > 0;
        boolean hasBounceUpgrade = persistanceHud || BelvotorUpgradeData.hasBounce(hudShovel);
        boolean hasLavaProofUpgrade = persistanceHud || BelvotorUpgradeData.isLavaProof(hudShovel);
        // Long.MAX_VALUE here means no perfect has been recorded. The checks below test for it
        // before comparing elapsed ticks.
        long ultElapsed = persistanceUltLastPerfectGameTime == Long.MIN_VALUE
            ? Long.MAX_VALUE
            : Math.max(0L, gameTime - persistanceUltLastPerfectGameTime);
        int persistanceUltCharge = persistanceHud ? clientPersistanceUltCharge : 0;
        boolean persistanceUltConsumeFading = persistanceHud && persistanceUltConsumeFadeTicks > 0 && persistanceUltConsumeFadeCharge > 0;
        // While a consume fades out, the consumed charge is shown. While a consume is predicted,
        // the meter shows 0.
        if (persistanceUltConsumeFading) {
            persistanceUltCharge = persistanceUltConsumeFadeCharge;
        } else if (persistanceUltPredictedConsumedTicks > 0) {
            persistanceUltCharge = 0;
        }
        boolean persistanceUltFull = !persistanceUltConsumeFading && persistanceUltCharge >= 5;
        float persistanceUltAlpha = 0.0F;
        if (persistanceUltConsumeFading) {
            // Squaring the remaining life makes the fade drop off faster. With 8 of 16 ticks left,
            // alpha is 0.25.
            float life = Mth.clamp(persistanceUltConsumeFadeTicks / 16.0F, 0.0F, 1.0F);
            persistanceUltAlpha = life * life;
        } else if (persistanceUltFull) {
            persistanceUltAlpha = ultElapsed != Long.MAX_VALUE && ultElapsed < 6L
                ? Mth.clamp(ultElapsed / 6.0F, 0.0F, 1.0F)
                : 1.0F;
        } else if (persistanceHud && persistanceUltCharge > 0 && ultElapsed != Long.MAX_VALUE) {
            // A partial ultimate charge fades in over 6 ticks, holds until tick 106, then fades
            // over 18 ticks. At tick 115 alpha is 0.5. At tick 124 the timestamp clears, so the
            // meter stays hidden until the next perfect.
            if (ultElapsed < 6L) {
                persistanceUltAlpha = Mth.clamp(ultElapsed / 6.0F, 0.0F, 1.0F);
            } else if (ultElapsed <= 106L) {
                persistanceUltAlpha = 1.0F;
            } else {
                long fadeElapsed = ultElapsed - 6L - 100L;
                persistanceUltAlpha = 1.0F - Mth.clamp(fadeElapsed / 18.0F, 0.0F, 1.0F);
                if (persistanceUltAlpha <= 0.0F) {
                    persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
                }
            }
        }
        boolean persistanceSpadeJumpActive = persistanceHud && (showBraceOverlay || clientChainJumpCount > 0);
        if (persistanceSpadeJumpActive) {
            // During an active spade jump the ultimate meter stays at least 0.9 opaque.
            persistanceUltAlpha = Math.max(persistanceUltAlpha, 0.9F);
        }
        boolean showPersistanceUlt = persistanceHud
            && ((persistanceUltCharge > 0 && persistanceUltAlpha > 0.0F) || persistanceSpadeJumpActive);
        int persistanceUltHudShift = 0;
        float coinPouchAlpha = currentCoinPouchAlpha(gameTime);
        boolean showCoinPouch = coinPouchAlpha > 0.0F && (clientCoinCount > 0 || !COIN_HUD_DROPS.isEmpty());
        boolean showOminousLore = ominousLoreVisibleTicks > 0 && !ominousLoreCurrent.isEmpty();
        boolean showStartupTitle = startupTitleTicksRemaining > 0;
        boolean showUpgradeHud = (hasRocketUpgrade || hasBounceUpgrade || hasLavaProofUpgrade) && (showBraceOverlay
            || clientChainJumpCount > 0
            || clientRocketUsed
            || clientWallBounceCount > 0
            || clientLavaBouncesUsed > 0
            || lavaHudAshTransitionTicks > 0
            || lavaHudFlameTicks > 0
            || rocketHudFlyTicks > 0
            || slimeHudDelayTicks > 0
            || slimeHudFadeTicks > 0);
        if (!showMeter && !showBraceOverlay && !showChainBreak && !showWindGauge && !showUpgradeHud && !showPersistanceUlt && !showCoinPouch && !showOminousLore && !showStartupTitle) {
            return;
        }

        GuiGraphics gui = event.getGuiGraphics();
        gui.pose().pushPose();
        // Raising z draws these elements above the vanilla HUD.
        gui.pose().translate(0.0F, 0.0F, 400.0F);
        // The finally block ensures the pose is popped even if a draw call throws.
        try {
            if (showStartupTitle) {
                drawStartupTitle(gui);
            }

            int cx = gui.guiWidth() / 2 + 18;
            int cy = gui.guiHeight() / 2 - 4;

            if (showBraceOverlay) {
                // Crouching during a fall of more than 3 blocks shows the slam hammer in place of
                // the aim line.
                if (player.isShiftKeyDown() && hudFallDistance(player) > 3.0) {
                    drawCrouchSlamHammer(gui, player);
                } else {
                    drawBraceAimLine(gui, player);
                    drawAlmostPerfectText(gui, fall, persistanceMeter);
                }
            }

            if (showBraceOverlay || showChainBreak) {
                drawChainJumpHud(gui, player, cx, cy, showBraceOverlay);
            }

            if (showWindGauge) {
                drawWindGustRechargeIcon(gui);
            }

            if (showUpgradeHud) {
                drawUpgradeHud(gui, player, hasRocketUpgrade, hasBounceUpgrade, hasLavaProofUpgrade, persistanceUltHudShift);
            }

            if (showPersistanceUlt) {
                drawPersistanceUltMeter(gui, player, persistanceUltCharge, persistanceUltAlpha, persistanceUltFull, persistanceUltGainAnimTicks);
            }

            if (showCoinPouch) {
                drawCoinPouch(gui, player, clientCoinCount, coinPouchAlpha, coinPouchGainAnimTicks, coinPouchGainAmount);
            }

            if (showOminousLore) {
                drawOminousLoreWhisper(gui);
            }
            if (showMeter && perfectMeter) {
                drawBracePerfectText(gui, meterAlpha, persistanceMeter);
            }
        } finally {
            gui.pose().popPose();
        }
    }

    /**
     * The pouch fades in over 16 ticks from when it first appears. It holds until 140 ticks after
     * the last count change, then fades over 18 ticks. The lower of the two values wins, so 149
     * ticks after a change gives 0.5.
     */
    private static float currentCoinPouchAlpha(long gameTime) {
        if (coinPouchLastChangeGameTime == Long.MIN_VALUE || coinPouchFirstVisibleGameTime == Long.MIN_VALUE) {
            return 0.0F;
        }
        long visibleElapsed = Math.max(0L, gameTime - coinPouchFirstVisibleGameTime);
        float fadeIn = Mth.clamp(visibleElapsed / 16.0F, 0.0F, 1.0F);
        long sinceChange = Math.max(0L, gameTime - coinPouchLastChangeGameTime);
        float fadeOut = 1.0F;
        if (sinceChange > 140L) {
            long fadeElapsed = sinceChange - 140L;
            fadeOut = 1.0F - Mth.clamp(fadeElapsed / 18.0F, 0.0F, 1.0F);
        }
        return Math.min(fadeIn, fadeOut);
    }

    private static int coinPouchHudX(int guiWidth) {
        // The pouch sits 48 pixels from the right edge, but never closer than 8 pixels to the left
        // edge.
        return Math.max(8, guiWidth - 48);
    }

    private static int coinPouchHudY() {
        return 34;
    }

    /**
     * This deterministic mix gives each slot stable values across frames. Different salts give
     * independent values for each use.
     */
    private static int coinPileHash(int slot, int salt) {
        int h = slot * 0x45D9F3B + salt * 0x27D4EB2D + 0x6C8E9CF5;
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        return h;
    }

    private static int coinHudVariant(int slot, int salt) {
        int roll = Math.floorMod(coinPileHash(slot, salt), 100);
        // Variants 0 to 4 come up about 42, 20, 17, 16 and 5 percent of the time. floorMod keeps
        // the roll non-negative when the hash is negative.
        return roll < 42 ? 0 : roll < 62 ? 1 : roll < 79 ? 2 : roll < 95 ? 3 : 4;
    }

    private static ResourceLocation coinHudTexture(int variant) {
        return VERDANT_COIN_UI_VARIANTS[Mth.clamp(variant, 0, VERDANT_COIN_UI_VARIANTS.length - 1)];
    }

    /**
     * Brightness scales each channel, clamped to 1, and leaves alpha alone. The colour stays in
     * effect for later draws until it is set again.
     */
    private static void setCoinGuiTint(GuiGraphics gui, int rgb, float alpha, float brightness) {
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        gui.setColor(Mth.clamp(r * brightness, 0.0F, 1.0F), Mth.clamp(g * brightness, 0.0F, 1.0F), Mth.clamp(b * brightness, 0.0F, 1.0F), alpha);
    }

    private static float coinSlotX(int pouchX, int slot) {
        // Slots 0 to 37 fill rows of 7, so row 5 holds only three coins. The per-row spans shape
        // the pile. Slot 9 is row 1, column 2, which gives x of about 6.2 + 14.6 / 3 = 11.07.
        int clamped = Mth.clamp(slot, 0, 37);
        int row = clamped / 7;
        int col = clamped % 7;
        float[] rowMin = {8.2F, 6.2F, 5.2F, 6.2F, 8.2F, 10.2F};
        float[] rowMax = {18.8F, 20.8F, 20.8F, 19.8F, 18.8F, 16.8F};
        int r = Mth.clamp(row, 0, rowMin.length - 1);
        float t = col / 6.0F;
        float x = Mth.lerp(t, rowMin[r], rowMax[r]);
        // Jitter is -0.8 to 0.8 in steps of 0.4, then clamped back into the row's span.
        float jitter = (Math.floorMod(coinPileHash(clamped, 3), 5) - 2) * 0.40F;
        return pouchX + Mth.clamp(x + jitter, rowMin[r], rowMax[r]);
    }

    private static float coinSlotY(int pouchY, int slot) {
        int clamped = Mth.clamp(slot, 0, 37);
        int row = clamped / 7;
        float jitter = (Math.floorMod(coinPileHash(clamped, 7), 5) - 2) * 0.30F;
        // Rows stack upward 2.3 pixels apart from 19.3. Coins near the centre sit 0.75 lower, and
        // the result stays within 8 to 20.75.
        float base = 19.3F - row * 2.3F;
        float localX = coinSlotX(0, clamped);
        float centreDrop = localX >= 13.5F && localX <= 17.5F ? 0.75F : 0.0F;
        return pouchY + Mth.clamp(base + jitter + centreDrop, 8.0F, 20.75F);
    }

    private static float coinSlotRotation(int slot) {
        int clamped = Mth.clamp(slot, 0, 37);
        // Tilt ranges from -20.4 to 20.4 degrees in steps of 0.85.
        return (Math.floorMod(coinPileHash(clamped, 11), 49) - 24) * 0.85F;
    }


}
