package com.belvotor.belvotor.client;
import com.belvotor.belvotor.BelvotorEffects;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {

    private static ClientPhase phase = ClientPhase.IDLE;

    private static int clientChainJumpCount = 0;

    private static int perfectConfirmTicks = 0;

    private static String perfectPraise = "PERFECT";
    private static long perfectPraiseRollGameTime = Long.MIN_VALUE;

    private static long hudMeterLastActiveGameTime = Long.MIN_VALUE;
    private static float hudMeterLastProgress = 0.0F;
    private static float hudMeterLastDangerBlend = 0.0F;
    private static boolean hudMeterLastPerfect = false;


    private static void drawCrouchSlamHammer(GuiGraphics gui, LocalPlayer player) {
        int cx = gui.guiWidth() / 2;
        int cy = gui.guiHeight() / 2;

        // Softer shaking that ramps up only by itself. The player does not need to input anything.
        double fall = hudFallDistance(player);
        // Fall distance maps to 0..1 between 3 and 39 blocks, e.g. 21 blocks gives 0.5.
        float ramp = (float) Mth.clamp((fall - 3.0) / 36.0, 0.0, 1.0);
        // Two game ticks per step through 0..3, giving the pattern -1, 0, 1, 0.
        int shake = (int) ((player.level().getGameTime() / 2L) & 3L);
        int shakeX = ramp <= 0.0F ? 0 : switch (shake) {
            case 0 -> -1;
            case 2 -> 1;
            default -> 0;
        };
        // Above ramp 0.72 (about 29 blocks), every fourth client tick doubles the offset.
        if (ramp > 0.72F && (player.tickCount & 3) == 0) shakeX *= 2;
        cx += shakeX;

        int outline = 0x77000000;
        int ironShadow = 0xFFF1F1F1;
        int ironEdge = 0xFFBFC3C7;

        // Tiny hammer, drawn in three quick layers for a pixel-metal look.
        gui.fill(cx, cy - 6, cx + 2, cy + 4, outline);       // handle shadow
        gui.fill(cx - 4, cy + 3, cx + 6, cy + 6, outline);   // head shadow
        gui.fill(cx - 1, cy - 7, cx + 1, cy + 3, ironEdge);  // handle rim
        gui.fill(cx, cy - 7, cx + 1, cy + 3, ironShadow);    // handle highlight
        gui.fill(cx - 5, cy + 2, cx + 6, cy + 5, ironEdge);  // head rim
        gui.fill(cx - 4, cy + 2, cx + 5, cy + 4, ironShadow);// head highlight
    }

    private static void drawBraceAimLine(GuiGraphics gui, LocalPlayer player) {
        int cx = gui.guiWidth() / 2 - 24;
        int cy = gui.guiHeight() / 2;

        // Dynamic aim arc:
        // - Looking straight down raises the tip high above the tail.
        // - Looking further forward flattens the arc and pushes the tip outwards.
        float pitch = Mth.clamp(player.getXRot(), 70.0F, 90.0F);
        // Pitch 70 (flatter look) gives 1 and pitch 90 (straight down) gives 0.
        float horizontal = 1.0F - ((pitch - 70.0F) / 20.0F);
        horizontal = Mth.clamp(horizontal, 0.0F, 1.0F);
        boolean awakenedPersist = BelvotorOminousData.isAwakened(player.getMainHandItem());

        // Shake the arc when the next jump is the last one Concordance allows.
        boolean concordFinalJumpReady = player.hasEffect(BelvotorEffects.CONCORDANCE)
                && clientChainJumpCount == clientMaxChainJumps(player) - 1;

        int shakeX = 0;
        int shakeY = 0;
        if (concordFinalJumpReady) {
            int pattern = player.tickCount % 7;
            shakeX = switch (pattern) {
                case 0, 4 -> -1;
                case 2, 6 -> 1;
                default -> 0;
            };
            shakeY = pattern == 3 ? 1 : pattern == 5 ? -1 : 0;
        }

        double liveFallForRumble = hudFallDistance(player);
        boolean perfectWithinOneVeryNearInterestingLine = isAlmostPerfectFall(liveFallForRumble, awakenedPersist);
        // Awakened items allow a higher fall before the arc turns red: 88 instead of 66.
        double overloadStart = awakenedPersist ? 88.0 : 66.0;
        boolean overloadRisk = liveFallForRumble > overloadStart;

        // Smart feedback: near perfect rumbles warmly; over-height risk surges and turns heated.
        if (perfectWithinOneVeryNearInterestingLine) {
            int near = player.tickCount & 3;
            shakeX += near == 0 ? -1 : near == 2 ? 1 : 0;
            shakeY += near == 1 ? -1 : near == 3 ? 1 : 0;
        }
        if (overloadRisk) {
            int heat = player.tickCount % 6;
            shakeX += switch (heat) {
                case 0, 3 -> -2;
                case 1, 4 -> 2;
                default -> 0;
            };
            shakeY += switch (heat) {
                case 2 -> -1;
                case 5 -> 1;
                default -> 0;
            };
        }

        int white = 0xFFF4F4F4;
        int warmYellow = 0xFFFFA83D;
        int alarmRed = (player.tickCount & 2) == 0 ? 0xFFFF3A20 : 0xFFFF6A22;

        double fall = hudFallDistance(player);
        // Fall at which the arc is fully charged: 64, or 85 when awakened.
        float safe = awakenedPersist ? 85.0F : 64.0F;
        float t = Mth.clamp((float) (fall / safe), 0.0F, 1.0F);

        // A short flat tail of 6 pixels is drawn before the curve. Its right end is p0, so the
        // curve continues from it.
        int zx0 = cx - 9 + shakeX;
        int zx1 = cx - 4 + shakeX;
        int zy = cy + shakeY;

        // Cubic Bezier control points, rasterised as fixed 1px pixels.
        float p0x = zx1;
        float p0y = cy + shakeY;
        float p1x = cx + 2 + shakeX;
        float p1y = cy + shakeY;
        float p3x = cx + Mth.lerp(horizontal, 3.0F, awakenedPersist ? 14.0F : 13.0F) + shakeX;
        float p3y = cy - Mth.lerp(horizontal, awakenedPersist ? 18.0F : 14.0F, awakenedPersist ? 9.0F : 7.0F) + shakeY;
        float p2x = Mth.lerp(horizontal, p3x, p3x - 5.0F);
        float p2y = Mth.lerp(horizontal, p3y + 6.0F, p3y + 3.0F);

        List<int[]> pixels = new ArrayList<>();
        for (int x = zx0; x <= zx1; x++) pixels.add(new int[]{x, zy});

        int samples = 34;
        for (int i = 1; i <= samples; i++) {
            float st = i / (float) samples;
            float inv = 1.0F - st;
            float bx = inv * inv * inv * p0x + 3.0F * inv * inv * st * p1x + 3.0F * inv * st * st * p2x + st * st * st * p3x;
            float by = inv * inv * inv * p0y + 3.0F * inv * inv * st * p1y + 3.0F * inv * st * st * p2y + st * st * st * p3y;
            int rx = Math.round(bx);
            int ry = Math.round(by);

            // Consecutive rounded samples can be several pixels apart, so the gap is filled by
            // stepping along the longer axis. A sample that lands on the last pixel still runs one
            // step, and the duplicate check drops it.
            int[] last = pixels.get(pixels.size() - 1);
            int dx = Math.abs(rx - last[0]);
            int dy = Math.abs(ry - last[1]);
            int steps = Math.max(dx, dy);
            for (int step = 1; step <= Math.max(1, steps); step++) {
                float ls = step / (float) Math.max(1, steps);
                int x = Math.round(Mth.lerp(ls, last[0], rx));
                int y = Math.round(Mth.lerp(ls, last[1], ry));
                int[] prev = pixels.get(pixels.size() - 1);
                if (prev[0] != x || prev[1] != y) pixels.add(new int[]{x, y});
            }
        }

        // Pixel index up to which the arc is filled, from fall / safe. A non-awakened fall of 32
        // gives t = 0.5, so about half the pixels turn yellow. The six tail pixels keep size() - 1
        // at 5 or more.
        int fillLimit = Math.round(t * Math.max(0, pixels.size() - 1));
        for (int i = 0; i < pixels.size(); i++) {
            int[] px = pixels.get(i);
            int color;
            if (overloadRisk) color = alarmRed;
            else if (i <= fillLimit) color = warmYellow;
            else color = white;
            drawAimPixel(gui, px[0], px[1], color);
            // Sparks sit on every 11th pixel, and the offset shifts with tickCount so they travel
            // along the arc.
            if (overloadRisk && ((i + player.tickCount) % 11 == 0)) {
                drawAimPixel(gui, px[0], px[1] - 1, 0xFFFFB02E);
            }
        }

        // The end tangent of a cubic Bezier points along p3 - p2, so the arrowhead follows the
        // arc's final direction. The length guard avoids a divide by zero if the two points
        // coincide.
        float tx = p3x - p2x;
        float ty = p3y - p2y;
        float len = Mth.sqrt(tx * tx + ty * ty);
        if (len < 0.001F) len = 1.0F;
        float ux = tx / len;
        float uy = ty / len;
        float nx = -uy;
        float ny = ux;

        // Arrowhead for the hammer tip; it takes the fill color once the arc is almost fully charged.
        float headLen = 4.5F;
        float headSpread = 2.4F;
        float leftX = p3x - ux * headLen + nx * headSpread;
        float leftY = p3y - uy * headLen + ny * headSpread;
        float rightX = p3x - ux * headLen - nx * headSpread;
        float rightY = p3y - uy * headLen - ny * headSpread;
        // Near the end of the charge, e.g. from about 63 blocks when the safe fall is 64.
        int head = overloadRisk ? alarmRed : (t >= 0.985F ? warmYellow : white);
        drawAimSegment(gui, Math.round(p3x), Math.round(p3y), Math.round(leftX), Math.round(leftY), head);
        drawAimSegment(gui, Math.round(p3x), Math.round(p3y), Math.round(rightX), Math.round(rightY), head);

        if (awakenedPersist) {
            // Tiny perfect-zone hints on the live aim path.
            drawPersistanceArrowMarker(gui, p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, 0.7111111F, fall >= 59.75 && fall <= 68.75, true);
            drawPersistanceArrowMarker(gui, p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, 0.9444444F, fall >= 78.2 && fall <= 87.8, false);
        }
    }

    /**
     * Awakened items have two exact windows, and each near window widens one of them by 4 blocks
     * on both sides (59.75-68.75 becomes 55.75-72.75). A fall inside an exact window counts as
     * perfect, not almost, so it returns false. Zero or negative fall never counts.
     */
    private static boolean isAlmostPerfectFall(double fall, boolean awakenedPersist) {
        if (fall <= 0.0) return false;
        if (awakenedPersist) {
            boolean exact = (fall >= 59.75 && fall <= 68.75) || (fall >= 78.2 && fall <= 87.8);
            if (exact) return false;
            return (fall >= 55.75 && fall <= 72.75) || (fall >= 74.2 && fall <= 91.8);
        }
        if (BelvotorRules.isPerfectJump(fall)) return false;
        return fall >= 58.5 && fall <= 69.0;
    }

    private static void drawAlmostPerfectText(GuiGraphics gui, double fall, boolean awakenedPersist) {
        if (!isAlmostPerfectFall(fall, awakenedPersist)) return;
        // ALMOST is hidden while the perfect confirmation is showing.
        if (perfectConfirmTicks > 0) return;
        Minecraft mc = Minecraft.getInstance();
        String text = "ALMOST";
        Component component = Component.literal(text);
        int x = gui.guiWidth() / 2 - mc.font.width(component) / 2;
        int y = gui.guiHeight() / 2 + 18;
        int color = withAlpha(0xFFFFFFFF, 0.50F);
        gui.drawString(mc.font, component, x, y, color, true);
    }

    private static void drawPersistanceArrowMarker(GuiGraphics gui,
                                                   float p0x, float p0y, float p1x, float p1y,
                                                   float p2x, float p2y, float p3x, float p3y,
                                                   float t, boolean greenWindow, boolean largeMarker) {
        float inv = 1.0F - t;
        int x = Math.round(inv * inv * inv * p0x + 3.0F * inv * inv * t * p1x + 3.0F * inv * t * t * p2x + t * t * t * p3x);
        int y = Math.round(inv * inv * inv * p0y + 3.0F * inv * inv * t * p1y + 3.0F * inv * t * t * p2y + t * t * t * p3y);
        int lit = 0xFFFFC75A;
        int inactive = 0xFFE8E8E8;
        int color = greenWindow ? lit : inactive;
        if (largeMarker) {
            drawAimPixel(gui, x, y - 1, color);
            drawAimPixel(gui, x - 1, y, color);
            drawAimPixel(gui, x + 1, y, color);
            drawAimPixel(gui, x, y + 1, color);
        } else {
            drawAimPixel(gui, x - 1, y, color);
            drawAimPixel(gui, x, y, color);
            drawAimPixel(gui, x + 1, y, color);
        }
    }

    private static void drawAimSegment(GuiGraphics gui, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int steps = Math.max(dx, dy);
        // A zero-length segment still draws its single pixel.
        if (steps <= 0) {
            drawAimPixel(gui, x0, y0, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            int x = Math.round(Mth.lerp(t, x0, x1));
            int y = Math.round(Mth.lerp(t, y0, y1));
            drawAimPixel(gui, x, y, color);
        }
    }

    private static void drawAimPixel(GuiGraphics gui, int x, int y, int color) {
        // A drop shadow one pixel down and to the right.
        gui.fill(x + 1, y + 1, x + 2, y + 2, 0x77000000);
        gui.fill(x, y, x + 1, y + 1, color);
    }

    private static void triggerPerfectMeterFeedback(Minecraft mc) {
        // The confirmation lasts 40 ticks.
        perfectConfirmTicks = 40;

        long time = mc != null && mc.level != null ? mc.level.getGameTime() : Long.MIN_VALUE;
        // With no level, time is Long.MIN_VALUE and a new praise is always rolled. Otherwise the
        // word is kept if the last roll was 5 or fewer game ticks ago.
        if (time == Long.MIN_VALUE || time - perfectPraiseRollGameTime > 5L) {
            int roll = mc != null && mc.player != null ? mc.player.getRandom().nextInt(100) : 0;
            // Odds are 55% PERFECT, 33% AWESOME and 12% LEGENDARY. Without a player the roll is 0,
            // giving PERFECT.
            perfectPraise = roll < 55 ? "PERFECT" : (roll < 88 ? "AWESOME" : "LEGENDARY");
            perfectPraiseRollGameTime = time;
        }

        hudMeterLastPerfect = true;
        // The meter is forced to at least full and shown without danger tint.
        hudMeterLastProgress = Math.max(hudMeterLastProgress, 1.0F);
        hudMeterLastDangerBlend = 0.0F;
        if (mc != null && mc.level != null) hudMeterLastActiveGameTime = mc.level.getGameTime();
    }

    private static void drawBracePerfectText(GuiGraphics gui, float alpha, boolean awakenedPersist) {
        if (perfectConfirmTicks <= 0 || !hudMeterLastPerfect) return;

        gui.fill(0, 0, gui.guiWidth(), gui.guiHeight(), perfectMicroFlashColor(alpha));

        Minecraft mc = Minecraft.getInstance();
        // elapsed runs from 0 to 40. The text fades in over the first 3 ticks and fades out once
        // fewer than 10 ticks remain. It also rises 0.04 px per tick, about 2 px by the end.
        int elapsed = 40 - perfectConfirmTicks;
        float life = perfectConfirmTicks / 40.0F;
        float in = Math.min(1.0F, elapsed / 3.0F);
        float out = Math.min(1.0F, life * 4.0F);
        float fade = Mth.clamp(in * out, 0.0F, 1.0F);
        float textAlpha = Math.min(0.80F, alpha * fade * 0.80F);
        int y = gui.guiHeight() / 2 + 18 - Math.round(elapsed * 0.04F);

        drawPerfectPraise(gui, mc, perfectPraise, y, textAlpha, elapsed);
    }

    private static int perfectMicroFlashColor(float alpha) {
        // Full-screen flash over the first three ticks of the confirmation.
        float t = Mth.clamp((perfectConfirmTicks - 37) / 3.0F, 0.0F, 1.0F);
        int a = Mth.clamp(Math.round(26.0F * t * alpha), 0, 255);
        return (a << 24) | 0x00FFF3D2;
    }

    private static void drawPerfectPraise(GuiGraphics gui, Minecraft mc, String text, int y, float alpha, int elapsed) {
        int width = mc.font.width(text);
        int x = gui.guiWidth() / 2 - width / 2;

        if ("LEGENDARY".equals(text)) {
            // The halo alpha pulses between 0.22 and 0.34.
            float haloAlpha = 0.22F + 0.12F * (0.5F + 0.5F * Mth.sin(elapsed * 0.55F));
            int halo = withAlpha(0xFFFFA52E, alpha * haloAlpha);
            gui.drawString(mc.font, Component.literal(text), x - 1, y, halo, false);
            gui.drawString(mc.font, Component.literal(text), x + 1, y, halo, false);

            int stripX = x;
            for (int i = 0; i < text.length(); i++) {
                String ch = text.substring(i, i + 1);
                // A single character would divide by zero, so it takes the first gradient colour.
                float t = text.length() <= 1 ? 0.0F : i / (float) (text.length() - 1);
                int color = lerpArgb(0xFFFF8B22, 0xFFFFE66A, t);
                gui.drawString(mc.font, Component.literal(ch), stripX, y, withAlpha(color, alpha), true);
                stripX += mc.font.width(ch);
            }
            return;
        }

        int[] palette = new int[] {
                0xFFFF6B6B, 0xFFFFB85C, 0xFFFFE66A, 0xFF78E08F,
                0xFF62C8FF, 0xFF9A7DFF, 0xFFFF7EDB
        };
        int stripX = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            // The rainbow shifts one slot every 3 ticks. floorMod keeps the index in range.
            int color = palette[Math.floorMod(i + elapsed / 3, palette.length)];
            gui.drawString(mc.font, Component.literal(ch), stripX, y, withAlpha(color, alpha), true);
            stripX += mc.font.width(ch);
        }
    }

    private static void drawPersistancePerfectZones(GuiGraphics gui, int barX, int barY, int width, int height, int fillWidth, float alpha) {
        double[][] zones = {{59.75, 68.75}, {78.20, 87.80}};
        for (double[] zone : zones) {
            // The bar spans falls of 0 to 90 blocks. Floor and ceil widen each zone outward, so on
            // a 90 px bar the first zone covers x 59 to 69.
            int x0 = barX + Mth.clamp((int) Math.floor(width * (zone[0] / 90.0)), 0, width);
            int x1 = barX + Mth.clamp((int) Math.ceil(width * (zone[1] / 90.0)), 0, width);
            if (x1 <= x0) continue;

            // With nothing filled yet, zones show as dim markers.
            if (fillWidth <= 0) {
                gui.fill(x0, barY, x1, barY + height, withAlpha(0xFF73551F, alpha * 0.58F));
                gui.fill(x0, barY, x1, barY + 1, withAlpha(0xFFB88B35, alpha * 0.62F));
                continue;
            }

            // Once filling starts, only the part of a zone already under the fill is drawn, in a
            // brighter gold.
            int strandEnd = Math.min(x1, barX + fillWidth);
            if (strandEnd <= x0) continue;

            gui.fill(x0, barY, strandEnd, barY + height, withAlpha(0xFFFFC84F, alpha * 0.78F));
            gui.fill(x0, barY, strandEnd, barY + 1, withAlpha(0xFFFFE8A0, alpha * 0.92F));
        }
    }

}
