package com.belvotor.belvotor.client;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered only for the client distribution, so the static fields below hold per-client HUD
 * state and are never touched on a dedicated server.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private static int clientChainJumpCount = 0;
    private static int fovKickTicks = 0;
    private static int fovKickDuration = 0;
    private static float fovKickStrength = 0.0F;
    private static int chainBreakTicks = 0;
    private static int chainBreakSlot = 0;
    private static int chainBreakSoundDelayTicks = 0;
    private static int perfectConfirmTicks = 0;
    private static String perfectPraise = "PERFECT";
    private static int speedParticleTicks = 0;

    /**
     * Draws the brace meter 66 px above the bottom of the screen. Progress is capped at 1.5: the
     * first 1.0 fills the 182 px bar, and the rest spills to the right as an overload strip of at
     * most 91 px. For example, progress 1.25 gives normalFill 182 and overloadFill floor(182 *
     * 0.25) = 45.
     */
    private static void drawBraceMeter(GuiGraphics gui, float progress, float dangerBlend, float alpha, boolean perfectPreview, boolean perfectConfirmed, boolean persistanceMeter) {
        Minecraft mc = Minecraft.getInstance();
        int width = 182;
        int height = 4;
        int x = gui.guiWidth() / 2 - width / 2;
        int y = gui.guiHeight() - 66;
        float clampedProgress = Mth.clamp(progress, 0.0F, 1.5F);
        int normalFill = Mth.clamp((int)Math.floor((double)((float)width * Math.min(clampedProgress, 1.0F))), 0, width);
        int overloadFill = Mth.clamp((int)Math.floor((double)((float)width * Math.max(0.0F, clampedProgress - 1.0F))), 0, width / 2);
        int border = withAlpha(-803595750, alpha);
        int track = withAlpha(-533054918, alpha);
        int trackTop = withAlpha(-10000537, alpha);
        if (dangerBlend > 0.0F) {
            track = withAlpha(lerpArgb(-533054918, -11921643, dangerBlend), alpha);
            trackTop = withAlpha(lerpArgb(-10000537, -8771806, dangerBlend), alpha);
            border = withAlpha(lerpArgb(-803595750, -2020572, dangerBlend), alpha);
        }

        gui.fill(x - 2, y - 1, x + width + 2, y + height + 1, border);
        gui.fill(x, y, x + width, y + height, track);
        gui.fill(x, y, x + width, y + 1, trackTop);
        // This call comes before the gradient. It is repeated after the gradient with normalFill,
        // so that its output is painted on top of the filled part.
        if (persistanceMeter) {
            drawPersistancePerfectZones(gui, x, y, width, height, 0, alpha);
        }

        int gradientStart = -2829100;
        int gradientEnd = -1;
        int gradientHiStart = -986896;
        int gradientHiEnd = -1;
        if (normalFill > 0) {
            drawMeterGradient(gui, x, y, normalFill, height, width, gradientStart, gradientEnd, dangerBlend, alpha);
            // A second 1 px pass paints the top highlight row. Its height of 1 makes
            // drawMeterGradient pick the lighter danger colour.
            drawMeterGradient(gui, x, y, normalFill, Math.min(1, height), width, gradientHiStart, gradientHiEnd, dangerBlend, alpha);
            if (persistanceMeter) {
                drawPersistancePerfectZones(gui, x, y, width, height, normalFill, alpha);
            }
        }

        if (overloadFill > 0) {
            int overloadShadow = withAlpha(-1340991718, alpha);
            gui.fill(x + width, y - 1, x + width + overloadFill + 2, y + height + 1, overloadShadow);
            gui.fill(x + width, y, x + width + overloadFill, y + height, withAlpha(-2020572, alpha));
            gui.fill(x + width, y, x + width + overloadFill, y + Math.min(1, height), withAlpha(-30098, alpha));
        }

        // The preview pulse follows game time and falls back to 0 without a level, so it still
        // renders on screens with no world.
        if (perfectPreview && !perfectConfirmed && dangerBlend <= 0.0F) {
            float previewPulse = 0.55F + 0.30F * (0.5F + 0.5F * Mth.sin((float)(mc.level == null ? 0.0F : mc.level.getGameTime()) * 0.55F));
            int preview = withAlpha(persistanceMeter ? -13990 : -4209204, alpha * previewPulse);
            gui.fill(x - 2, y - 1, x + width + overloadFill + 2, y, preview);
            gui.fill(x - 2, y + height, x + width + overloadFill + 2, y + height + 1, preview);
        }

        // "ALMOST" appears from 15/16 of the bar (0.9375) as long as no perfect is previewed,
        // confirmed or in danger.
        if (!perfectConfirmed && dangerBlend <= 0.0F && (perfectPreview || clampedProgress >= 0.9375F)) {
            Component qualityLabel = Component.literal(perfectPreview ? "PERFECT" : "ALMOST");
            int textWidth = mc.font.width((FormattedText)qualityLabel);
            int qualityAlpha = withAlpha(perfectPreview ? -10902 : -15263977, alpha * 0.92F);
            gui.drawString(mc.font, qualityLabel, x + width / 2 - textWidth / 2, y - 1, qualityAlpha, false);
        }

        if (perfectConfirmed) {
            // This assumes perfectConfirmTicks counts down from 40. Elapsed then runs 0..40 and
            // life runs 1..0.
            int elapsed = 40 - perfectConfirmTicks;
            float life = (float)perfectConfirmTicks / 40.0F;
            float pulse = 0.7F + 0.3F * Math.abs(Mth.sin((float)elapsed * 0.55F));
            int successBorder = withAlpha(persistanceMeter ? lerpArgb(-3920, -16577, 1.0F - life) : lerpArgb(-1, -6502, 1.0F - life), alpha * pulse);
            gui.fill(x - 2, y - 1, x + width + overloadFill + 2, y, successBorder);
            gui.fill(x - 2, y + height, x + width + overloadFill + 2, y + height + 1, successBorder);
            gui.fill(x - 2, y, x - 1, y + height, successBorder);
            gui.fill(x + width + overloadFill + 1, y, x + width + overloadFill + 2, y + height, successBorder);
            // For the first 16 ticks, a 16 px highlight sweeps from 12 px left of the bar to 12 px
            // past its end, including any overload, clipped to the bar.
            if (elapsed <= 16) {
                float sweep = (float)elapsed / 16.0F;
                int sweepCenter = x - 12 + Math.round((float)(width + overloadFill + 24) * sweep);
                int sweepLeft = Math.max(x, sweepCenter - 8);
                int sweepRight = Math.min(x + width + overloadFill, sweepCenter + 8);
                if (sweepRight > sweepLeft) {
                    float sweepAlpha = (1.0F - Math.abs(sweep - 0.5F) * 0.45F) * alpha;
                    gui.fill(sweepLeft, y, sweepRight, y + height, withAlpha(-1073741825, sweepAlpha));
                }
            }

            Component perfectLabel = Component.literal("PERFECT!");
            int textWidth = mc.font.width((FormattedText)perfectLabel);
            int textX = x + width / 2 - textWidth / 2;
            int textY = y - 1;
            gui.drawString(mc.font, perfectLabel, textX, textY, withAlpha(-15263977, alpha), false);
            // The praise text rises 0.2 px per tick and fades out over 14 ticks; at elapsed 14 it
            // has risen 3 px and its alpha is 0.
            if (elapsed <= 14) {
                Component niceLabel = Component.literal(perfectPraise);
                int niceWidth = mc.font.width((FormattedText)niceLabel);
                int rise = Math.round((float)elapsed * 0.2F);
                float niceAlpha = 1.0F - Mth.clamp((float)elapsed / 14.0F, 0.0F, 1.0F);
                gui.drawString(mc.font, niceLabel, x + width / 2 - niceWidth / 2, y - 12 - rise, withAlpha(-3930, alpha * niceAlpha), true);
            }
        }

        if (dangerBlend > 0.0F) {
            // The right triangle is offset by overloadFill so it stays clear of the overload
            // strip.
            drawWarningTriangle(gui, x - 10, y + 1, dangerBlend, alpha);
            drawWarningTriangle(gui, x + width + overloadFill + 10, y + 1, dangerBlend, alpha);
        }
    }

    /**
     * Colour depends on the column's position within referenceWidth, not within fillWidth, so a
     * partial fill shows the same colours as the matching part of a full bar. The ramp runs from
     * raw 0.18 to 0.92. Example at i = 91 with width 182: raw is about 0.503, t is about 0.436,
     * and after smoothstep t is about 0.404.
     */
    private static void drawMeterGradient(GuiGraphics gui, int x, int y, int fillWidth, int height, int referenceWidth, int fromColor, int toColor, float dangerBlend, float alpha) {
        for(int i = 0; i < fillWidth; ++i) {
            float raw = referenceWidth <= 1 ? 1.0F : Mth.clamp((float)i / (float)(referenceWidth - 1), 0.0F, 1.0F);
            float t = Mth.clamp((raw - 0.18F) / 0.74F, 0.0F, 1.0F);
            // smoothstep easing
            t = t * t * (3.0F - 2.0F * t);
            int color = lerpArgb(fromColor, toColor, t);
            if (dangerBlend > 0.0F) {
                int dangerTarget = height <= 2 ? -30098 : -2020572;
                color = lerpArgb(color, dangerTarget, dangerBlend);
            }
            gui.fill(x + i, y, x + i + 1, y + height, withAlpha(color, alpha));
        }
    }

    /**
     * Scales the colour's existing alpha byte by alpha, which is clamped to 0..1, and keeps RGB
     * unchanged. For example, alpha byte 200 at 0.5 becomes 100.
     */
    private static int withAlpha(int argb, float alpha) {
        int originalAlpha = argb >>> 24 & 255;
        int scaledAlpha = Mth.clamp(Math.round((float)originalAlpha * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
        return argb & 16777215 | scaledAlpha << 24;
    }

    /**
     * Per-channel linear blend with t clamped to 0..1. Results are truncated, so 0 to 255 at t =
     * 0.5 gives 127.
     */
    private static int lerpArgb(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a = (int)((float)(from >>> 24 & 255) + (float)((to >>> 24 & 255) - (from >>> 24 & 255)) * t);
        int r = (int)((float)(from >>> 16 & 255) + (float)((to >>> 16 & 255) - (from >>> 16 & 255)) * t);
        int g = (int)((float)(from >>> 8 & 255) + (float)((to >>> 8 & 255) - (from >>> 8 & 255)) * t);
        int b = (int)((float)(from & 255) + (float)((to & 255) - (from & 255)) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static void drawWarningTriangle(GuiGraphics gui, int cx, int cy, float dangerBlend, float alpha) {
        Minecraft mc = Minecraft.getInstance();
        // Alpha pulses between 205 and 255 before the caller's alpha is applied.
        int pulse = 205 + (int)(50.0F * (0.5F + 0.5F * Mth.sin((float)(mc.level == null ? 0.0F : mc.level.getGameTime()) * 0.55F)));
        int yellowAlpha = Mth.clamp(Math.round((float)pulse * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
        int yellow = yellowAlpha << 24 | 0xFFD21A;
        int dark = withAlpha(-12900864, alpha);

        // Row n is 2n + 1 px wide, which gives a 5-row triangle 1 to 9 px across. The two dark
        // fills after it form a mark inside.
        for(int row = 0; row < 5; ++row) {
            int half = row;
            gui.fill(cx - half, cy - 4 + row, cx + half + 1, cy - 3 + row, yellow);
        }

        gui.fill(cx, cy - 2, cx + 1, cy + 1, dark);
        gui.fill(cx, cy + 2, cx + 1, cy + 3, dark);
    }

    /**
     * Two interlocking 4x4 links inside a 7x7 box.
     */
    private static void drawChainPixels(GuiGraphics gui, int x, int y, int color) {
        gui.fill(x + 1, y, x + 4, y + 1, color);
        gui.fill(x, y + 1, x + 1, y + 4, color);
        gui.fill(x + 3, y + 1, x + 4, y + 3, color);
        gui.fill(x + 1, y + 3, x + 3, y + 4, color);
        gui.fill(x + 4, y + 3, x + 7, y + 4, color);
        gui.fill(x + 3, y + 4, x + 4, y + 7, color);
        gui.fill(x + 6, y + 4, x + 7, y + 7, color);
        gui.fill(x + 4, y + 6, x + 6, y + 7, color);
    }

    /**
     * Bound items show two chains that break at 3 and 5 jumps, matching
     * triggerChainMilestoneFeedback. Intact chains start jittering one jump earlier. braceVisible
     * only gates intact chains, so a break animation still plays while the brace is hidden.
     */
    private static void drawChainJumpHud(GuiGraphics gui, LocalPlayer player, int x, int y, boolean braceVisible) {
        boolean bound = BelvotorOminousData.isAwakened(player.getMainHandItem()) || BelvotorUpgradeData.hasChainBinding(player.getMainHandItem());
        int secondX = x + 12;
        if (bound) {
            boolean breakingFirst = chainBreakTicks > 0 && chainBreakSlot == 0;
            boolean breakingSecond = chainBreakTicks > 0 && chainBreakSlot == 1;
            if (breakingFirst) {
                // chainBreakTicks going from 20 down to 0 maps to progress 0 to 1.
                float progress = 1.0F - (float)chainBreakTicks / 20.0F;
                drawBrokenChainPixels(gui, x, y, progress);
            } else if (braceVisible && clientChainJumpCount < 3) {
                drawIntactChainWithWarning(gui, player, x, y, clientChainJumpCount == 2);
            }

            if (breakingSecond) {
                float progress = 1.0F - (float)chainBreakTicks / 20.0F;
                drawBrokenChainPixels(gui, secondX, y, progress);
            } else if (braceVisible && clientChainJumpCount < 5) {
                drawIntactChainWithWarning(gui, player, secondX, y, clientChainJumpCount == 4);
            }
        } else {
            if (chainBreakTicks > 0) {
                float progress = 1.0F - (float)chainBreakTicks / 20.0F;
                drawBrokenChainPixels(gui, x, y, progress);
            } else if (braceVisible) {
                drawIntactChainWithWarning(gui, player, x, y, clientChainJumpCount == clientMaxChainJumps(player) - 1);
            }
        }
    }

    private static void drawIntactChainWithWarning(GuiGraphics gui, LocalPlayer player, int x, int y, boolean warning) {
        int jitterX = 0;
        int jitterY = 0;
        if (warning) {
            // Four-frame jitter cycle: x steps through -2, 1, 2, -1 while y alternates between -1
            // and 1.
            int frame = player.tickCount & 3;
            int offset;
            switch (frame) {
                case 0:
                    offset = -2;
                    break;
                case 1:
                    offset = 1;
                    break;
                case 2:
                    offset = 2;
                    break;
                default:
                    offset = -1;
            }

            jitterX = offset;
            jitterY = (frame & 1) == 0 ? -1 : 1;
        }

        // The shadow is drawn first, offset by 1 px, so the chain covers it.
        drawChainPixels(gui, x + jitterX + 1, y + jitterY + 1, -1728053248);
        drawChainPixels(gui, x + jitterX, y + jitterY, -1513240);
    }

    private static void drawBrokenChainPixels(GuiGraphics gui, int x, int y, float progress) {
        float t = Mth.clamp(progress, 0.0F, 1.0F);
        // Ease-out curve. At t = 0.5, eased is 0.75, which gives spread 4, lift 2 and alpha 163.
        // The first link drifts up-left and the second drifts down-right.
        float eased = 1.0F - (1.0F - t) * (1.0F - t);
        int spread = Math.round(eased * 5.0F);
        int lift = Math.round(eased * 2.0F);
        int alpha = Mth.clamp(Math.round(255.0F * (1.0F - t * 0.72F)), 55, 255);
        int color = alpha << 24 | 0xE8E8E8;
        int shadow = Math.max(28, alpha / 2) << 24;
        int ax = x - spread;
        int ay = y - lift;
        int bx = x + spread;
        int by = y + lift;
        gui.fill(ax + 2, ay + 1, ax + 5, ay + 2, shadow);
        gui.fill(ax + 1, ay + 2, ax + 2, ay + 5, shadow);
        gui.fill(ax + 1, ay, ax + 4, ay + 1, color);
        gui.fill(ax, ay + 1, ax + 1, ay + 4, color);
        gui.fill(ax + 3, ay + 1, ax + 4, ay + 3, color);
        gui.fill(ax + 1, ay + 3, ax + 3, ay + 4, color);
        gui.fill(bx + 5, by + 4, bx + 8, by + 5, shadow);
        gui.fill(bx + 4, by + 5, bx + 5, by + 8, shadow);
        gui.fill(bx + 4, by + 3, bx + 7, by + 4, color);
        gui.fill(bx + 3, by + 4, bx + 4, by + 7, color);
        gui.fill(bx + 6, by + 4, bx + 7, by + 7, color);
        gui.fill(bx + 4, by + 6, bx + 6, by + 7, color);
        int shard = Math.max(40, alpha - 30) << 24 | 0xFFFFFF;
        gui.fill(x + 3 - spread / 2, y + 3 - lift - 1, x + 4 - spread / 2, y + 4 - lift - 1, shard);
        gui.fill(x + 4 + spread / 2, y + 4 + lift + 1, x + 5 + spread / 2, y + 5 + lift + 1, shard);
    }

    private static void triggerChainBreakFeedback(LocalPlayer player, int slot) {
        if (player == null) {
            return;
        }
        // Slot is clamped to 0..1, so out-of-range values reuse the first or second chain.
        int clampedSlot = Math.max(0, Math.min(1, slot));
        // a running break animation is only replaced by a later slot
        if (chainBreakTicks <= 0 || clampedSlot > chainBreakSlot) {
            chainBreakSlot = clampedSlot;
            chainBreakTicks = 20;
            // The break sound is delayed by 7 of the 20 animation ticks.
            chainBreakSoundDelayTicks = 7;
        }
    }

    private static void triggerChainMilestoneFeedback(LocalPlayer player, int previousCount, int newCount) {
        // Only an increase in the count can trigger a break, so resets and repeated counts are
        // ignored.
        if (player == null || newCount <= previousCount) {
            return;
        }

        if (BelvotorUpgradeData.hasChainBinding(player.getMainHandItem()) ||
            BelvotorOminousData.isAwakened(player.getMainHandItem())) {
            // These are exclusive branches: a single update that crosses both 3 and 5 only
            // triggers slot 0.
            if (previousCount < 3 && newCount >= 3) {
                triggerChainBreakFeedback(player, 0);
            } else if (previousCount < 5 && newCount >= 5) {
                triggerChainBreakFeedback(player, 1);
            }
        } else if (previousCount < clientMaxChainJumps(player) &&
                   newCount >= clientMaxChainJumps(player)) {
            triggerChainBreakFeedback(player, 0);
        }
    }

    private static void startFovKick(int ticks, float strength) {
        fovKickTicks = ticks;
        // The starting length is kept separately so the remaining kick can be expressed as a
        // fraction of it.
        fovKickDuration = ticks;
        fovKickStrength = strength;
    }

    private static void spawnLaunchBurst(LocalPlayer player, int count) {
        Vec3 movement = player.getDeltaMovement();
        // Below a squared speed of 0.001 the movement is not normalized, and the burst points
        // straight up.
        Vec3 direction = movement.lengthSqr() > 1.0E-3 ? movement.normalize() : new Vec3(0.0, 1.0, 0.0);

        for(int i = 0; i < count; ++i) {
            double sideX = (player.getRandom().nextDouble() - 0.5) * 1.4;
            double sideY = (player.getRandom().nextDouble() - 0.5) * 0.9;
            double sideZ = (player.getRandom().nextDouble() - 0.5) * 1.4;
            Vec3 spawn = player.getEyePosition().add(sideX, sideY, sideZ).add(direction.scale(0.7 + player.getRandom().nextDouble() * 0.8));
            // Particles drift against the direction of travel, with the vertical drift damped to
            // 0.08.
            player.level().addParticle(ParticleTypes.SMALL_GUST, spawn.x, spawn.y, spawn.z, -direction.x * 0.18, -direction.y * 0.08, -direction.z * 0.18);
        }

    }

    private static void tickSpeedParticles(LocalPlayer player) {
        if (speedParticleTicks <= 0 || player.onGround()) {
            return;
        }
        // The budget only drains while airborne. Below a speed of 0.2 (squared 0.04) a tick is
        // still consumed even though nothing spawns.
        --speedParticleTicks;
        Vec3 movement = player.getDeltaMovement();
        if (movement.lengthSqr() < 0.04) {
            return;
        }
        Vec3 direction = movement.normalize();
        for (int i = 0; i < 2; ++i) {
            double sideX = (player.getRandom().nextDouble() - 0.5) * 1.8;
            double sideY = (player.getRandom().nextDouble() - 0.5) * 1.1;
            double sideZ = (player.getRandom().nextDouble() - 0.5) * 1.8;
            Vec3 spawn = player.getEyePosition()
                    .add(sideX, sideY, sideZ)
                    .add(direction.scale(1.2));
            player.level().addParticle(ParticleTypes.SMALL_GUST,
                    spawn.x, spawn.y, spawn.z,
                    -direction.x * 0.3, -direction.y * 0.12, -direction.z * 0.3);
        }
    }
}
