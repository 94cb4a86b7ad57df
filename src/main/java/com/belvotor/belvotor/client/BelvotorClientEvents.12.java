package com.belvotor.belvotor.client;
import com.belvotor.belvotor.BelvotorOminousData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * With Dist.CLIENT, this subscriber is registered only on the client side.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {

    /**
     * All HUD state is static and client-side, so one set of counters is shared by every draw
     * call.
     */
    private static ClientPhase phase = ClientPhase.IDLE;
    private static int chainBreakTicks = 0;
    private static int chainBreakSlot = 0;
    private static boolean clientRocketVisualSpent = false;
    private static int rocketHudFlyTicks = 0;
    private static int persistanceRocketTingleTicks = 0;
    private static int slimeHudDelayTicks = 0;
    private static int slimeHudFadeTicks = 0;
    private static int slimeHudShakeTicks = 0;
    private static int clientChainJumpCount = 0;

    private static int lavaHudFlameTicks = 0;
    private static int lavaHudAshTransitionTicks = 0;
    private static int clientLavaBouncesUsed = 0;

    private static int windGustCooldownTicks = 0;
    private static int clientWallBounceCount = 0;

    private static void drawUpgradeHud(
            GuiGraphics gui,
            LocalPlayer player,
            boolean hasRocketUpgrade,
            boolean hasBounceUpgrade,
            boolean hasLavaProofUpgrade,
            int rightShift
    ) {
        // The three upgrade icons stack at the right edge, 19 px apart around the vertical centre.
        int cy = gui.guiHeight() / 2;
        int ix = gui.guiWidth() - 20;
        int rocketBaseY = cy - 27;
        int slimeBaseY = cy - 8;
        int fireBaseY = cy + 11;

        if (hasRocketUpgrade) {
            if (rocketHudFlyTicks > 0) {
                // Fly ticks count down from 14, and the squared term eases out. With 7 ticks left,
                // progress is 0.5 and eased is 0.75, so the rocket sits round(9) = 9 px left and
                // round(13.5) = 14 px up, at half alpha.
                float progress = 1.0f - (float) rocketHudFlyTicks / 14.0f;
                float eased = 1.0f - (1.0f - progress) * (1.0f - progress);
                int arcX = ix - Math.round(eased * 12f);
                int arcY = rocketBaseY - Math.round(eased * 18f);
                float alpha = Mth.clamp(1.0f - progress, 0.0f, 1.0f);
                drawPixelRocket(gui, arcX, arcY, alpha, true, player.tickCount);
                drawRocketHudSparks(gui, arcX, arcY, progress, alpha, player.tickCount);
            } else if (!clientRocketVisualSpent) {
                boolean persistanceRocket = BelvotorOminousData.isAwakened(player.getMainHandItem());
                if (persistanceRocket && persistanceRocketTingleTicks > 0) {
                    // The low two bits of the tingle counter step through left, up, right and rest
                    // offsets, one per tick.
                    int offset = persistanceRocketTingleTicks & 3;
                    int ox = offset == 0 ? -1 : offset == 2 ? 1 : 0;
                    int oy = offset == 1 ? -1 : 0;
                    drawPixelRocket(gui, ix + ox, rocketBaseY + oy, 0.94f, false, player.tickCount);
                    int spark = withAlpha(0xFFFFFFFF, 0.72f);
                    gui.fill(ix - 2, rocketBaseY + 5, ix - 1, rocketBaseY + 6, spark);
                    if ((persistanceRocketTingleTicks & 1) == 0) {
                        gui.fill(ix + 7, rocketBaseY + 1, ix + 8, rocketBaseY + 2, spark);
                    }
                } else {
                    drawPixelRocket(gui, ix, rocketBaseY, 0.84f, false, player.tickCount);
                }
            }
        }

        if (hasBounceUpgrade) {
            int wallBounceMax = clientWallBounceMax(player);
            // The branch order sets priority: shake, then delay, then fade, then idle. The idle
            // ball is hidden once wall bounces reach clientWallBounceMax.
            if (slimeHudShakeTicks > 0) {
                int frame = player.tickCount & 3;
                int ox = frame == 0 ? -2 : frame == 1 ? 1 : frame == 2 ? 2 : -1;
                int oy = (frame & 1) == 0 ? -1 : 1;
                drawPixelSlimeball(gui, ix + ox, slimeBaseY + oy, 0.76f);
            } else if (slimeHudDelayTicks > 0) {
                // The offset flips between -1 and 1 with the parity of tickCount +
                // slimeHudDelayTicks.
                int shiftDelay = ((player.tickCount + slimeHudDelayTicks) & 1) == 0 ? -1 : 1;
                drawPixelSlimeball(gui, ix + shiftDelay, slimeBaseY, 0.72f);
            } else if (slimeHudFadeTicks > 0) {
                // The fade lasts 14 ticks and alpha falls linearly from 0.74 to 0. With 7 ticks
                // left, alpha is 0.37.
                float progress = 1.0f - (float) slimeHudFadeTicks / 14.0f;
                float alpha = Mth.clamp((1.0f - progress) * 0.74f, 0.0f, 0.74f);
                drawPixelSlimeTransition(gui, ix, slimeBaseY, progress, alpha);
            } else if (clientWallBounceCount < wallBounceMax) {
                drawPixelSlimeball(gui, ix, slimeBaseY, 0.72F);
            }
        }

        if (hasLavaProofUpgrade) {
            // Two or more lava bounces switch the icon to ash. While transition ticks remain, the
            // flame fades underneath. For example, 5 of 20 ticks left gives ashProgress 0.75 and
            // flame alpha 0.78 × 0.25 ≈ 0.2.
            if (clientLavaBouncesUsed >= 2) {
                float ashProgress = lavaHudAshTransitionTicks > 0
                        ? 1.0f - (float) lavaHudAshTransitionTicks / 20f
                        : 1.0f;
                // The clamp keeps progress at or above 0 if the transition counter starts above
                // 20.
                ashProgress = Mth.clamp(ashProgress, 0.0f, 1.0f);
                if (ashProgress < 1.0f) {
                    drawPixelFireResistance(gui, ix, fireBaseY, 0.78f * (1.0f - ashProgress));
                }
                drawPixelLavaAsh(gui, ix, fireBaseY, ashProgress, 0.78f);
            } else if (clientLavaBouncesUsed == 1 && lavaHudFlameTicks > 0) {
                int shake = player.tickCount & 3;
                int ox = shake == 0 ? -1 : shake == 2 ? 1 : 0;
                int oy = (shake & 1) == 0 ? 0 : -1;
                float pulse = 0.72f + 0.10f * Mth.sin(player.tickCount * 1.9f);
                drawPixelFireResistance(gui, ix + ox, fireBaseY + oy, pulse);
                int ember = withAlpha(0xFFFFFFFF, 0.52f);
                if ((player.tickCount & 1) == 0) {
                    gui.fill(ix + 5 + ox, fireBaseY - 3 + oy, ix + 6 + ox, fireBaseY - 2 + oy, ember);
                }
            } else {
                drawPixelFireResistance(gui, ix, fireBaseY, 0.78f);
            }
        }
    }

    /**
     * The motes surround the screen centre. Each one passes its own seed so their shakes stay out
     * of phase.
     */
    private static void drawPersistanceAbilityHud(GuiGraphics gui, LocalPlayer player) {
        int cx = gui.guiWidth() / 2;
        int cy = gui.guiHeight() / 2;
        int tick = player.tickCount;

        int rocketX = cx - 27;
        int rocketY = cy - 20;
        int bounceX = cx + 20;
        int bounceY = cy - 20;
        int chainX0 = cx - 30;
        int chainY0 = cy + 5;
        int chainX1 = cx + 23;
        int chainY1 = cy + 5;
        int fireX = cx - 4;
        int fireY = cy + 23;

        if (!clientRocketVisualSpent) {
            drawPersistanceMote(gui, rocketX, rocketY, 0f, persistanceRocketTingleTicks > 0, tick, 0);
        } else if (rocketHudFlyTicks > 0) {
            float t = 1f - (float) rocketHudFlyTicks / 14.0f;
            drawPersistanceMote(gui, rocketX, rocketY, t, true, tick, 0);
        }

        if (slimeHudShakeTicks > 0) {
            drawPersistanceMote(gui, bounceX, bounceY, 0f, true, tick, 1);
        } else if (slimeHudDelayTicks > 0) {
            drawPersistanceMote(gui, bounceX, bounceY, 0f, true, tick, 1);
        } else if (slimeHudFadeTicks > 0) {
            float t = 1f - (float) slimeHudFadeTicks / 14.0f;
            drawPersistanceMote(gui, bounceX, bounceY, t, true, tick, 1);
        } else if (clientWallBounceCount < 2) {
            drawPersistanceMote(gui, bounceX, bounceY, 0f, false, tick, 1);
        }

        // Only one chain can shatter at a time; chainBreakSlot picks which one the running break
        // ticks belong to.
        boolean shatterChain0 = chainBreakTicks > 0 && chainBreakSlot == 0;
        boolean shatterChain1 = chainBreakTicks > 0 && chainBreakSlot == 1;

        // The first chain holds through two jumps and shakes as a warning at exactly two. From
        // three jumps on, it is drawn only while its shatter is running, then disappears for good.
        if (clientChainJumpCount < 3) {
            boolean warn = clientChainJumpCount == 2;
            drawPersistanceMote(gui, chainX0, chainY0, 0f, warn, tick, 2);
        } else if (shatterChain0) {
            float t = 1f - (float) chainBreakTicks / 20.0f;
            drawPersistanceMote(gui, chainX0, chainY0, t, true, tick, 2);
        }

        // The second chain follows the same rule, warning at four jumps and breaking from five.
        if (clientChainJumpCount < 5) {
            boolean warn = clientChainJumpCount == 4;
            drawPersistanceMote(gui, chainX1, chainY1, 0f, warn, tick, 3);
        } else if (shatterChain1) {
            float t = 1f - (float) chainBreakTicks / 20.0f;
            drawPersistanceMote(gui, chainX1, chainY1, t, true, tick, 3);
        }

        if (clientLavaBouncesUsed < 2) {
            drawPersistanceMote(gui, fireX, fireY, 0f, clientLavaBouncesUsed == 1, tick, 4);
        } else if (lavaHudAshTransitionTicks > 0) {
            float t = 1f - (float) lavaHudAshTransitionTicks / 20f;
            drawPersistanceMote(gui, fireX, fireY, t, true, tick, 4);
        }
    }

    private static void drawPersistanceMote(
            GuiGraphics gui,
            int x,
            int y,
            float dissolve,
            boolean shaking,
            int tick,
            int seed
    ) {
        float d = Mth.clamp(dissolve, 0f, 1f);
        int ox = 0;
        int oy = 0;
        if (shaking) {
            // seed × 3 shifts each mote's shake phase so neighbouring motes do not move in step.
            // Frames 1 and 3 both push right, so a shaking mote leans right half the time.
            int frame = (tick + seed * 3) & 3;
            ox = frame == 0 ? -1 : frame == 1 ? 1 : frame == 2 ? 0 : 1;
            oy = ((tick + seed) & 1) == 0 ? 0 : -1;
        }
        x += ox;
        y += oy;

        float solid = 1f - d;
        int shade = withAlpha(0xFF171A1D, 0.54f * solid);
        int void0 = withAlpha(0xFF6E7479, 0.82f * solid);
        int void1 = withAlpha(0xFFAEB4B8, 0.88f * solid);
        int void2 = withAlpha(0xFFD9DCDD, 0.90f * solid);

        // The body is skipped once it is at most 8% solid, that is dissolve of 0.92 or more,
        // leaving only sparks.
        if (solid > 0.08f) {
            gui.fill(x + 2, y + 0, x + 6, y + 1, shade);
            gui.fill(x + 1, y + 1, x + 7, y + 7, shade);
            gui.fill(x + 2, y + 7, x + 6, y + 8, shade);
            // Fills paint in call order, so the shadow goes down first and the body layers
            // overwrite it on the shared rectangles.
            gui.fill(x + 2, y + 0, x + 6, y + 1, void1);
            gui.fill(x + 1, y + 1, x + 7, y + 7, void0);
            gui.fill(x + 0, y + 2, x + 8, y + 6, void0);
            gui.fill(x + 2, y + 7, x + 6, y + 8, void0);
            gui.fill(x + 2, y + 1, x + 5, y + 3, void1);
            gui.fill(x + 3, y + 1, x + 4, y + 2, void2);
        }

        // Sparks show only mid-dissolve. For example, d = 0.5 gives drift 2 + round(3.5) = 6 px
        // and spark alpha 0.46.
        if (d > 0.02f && d < 0.999f) {
            int drift = 2 + Math.round(d * 7f);
            float fadeAlpha = (1f - d) * 0.92f;
            int spark0 = withAlpha(0xFFB9BEC1, fadeAlpha);
            int spark1 = withAlpha(0xFF777D82, fadeAlpha * 0.70f);
            gui.fill(x + 3 - drift, y + 2, x + 4 - drift, y + 3, spark0);
            gui.fill(x + 5 + drift, y + 5, x + 6 + drift, y + 6, spark1);
            gui.fill(x + 2, y + 4 - drift, x + 3, y + 5 - drift, spark1);
            gui.fill(x + 5, y + 4 + drift, x + 6, y + 5 + drift, spark0);
            if (d > 0.38f) {
                // drift / 2 is integer division, so this fifth spark moves at half the rate of the
                // others.
                gui.fill(x - drift / 2, y + 7 + drift / 2, x + 1 - drift / 2, y + 8 + drift / 2, spark1);
            }
        }
    }

    private static void drawPixelFireResistance(GuiGraphics gui, int ix, int iy, float alpha) {
        int black = withAlpha(0x8A000000, alpha * 0.68f);
        int orange = withAlpha(0xFFF1F2F3, alpha);
        int yellow = withAlpha(0xFFFFFFFF, alpha);
        int dark = withAlpha(0xFFC8CDD1, alpha * 0.92f);

        gui.fill(ix + 4, iy + 0, ix + 5, iy + 2, black);
        gui.fill(ix + 2, iy + 2, ix + 6, iy + 5, black);
        gui.fill(ix + 1, iy + 4, ix + 7, iy + 9, black);
        gui.fill(ix + 2, iy + 8, ix + 6, iy + 10, black);

        gui.fill(ix + 4, iy - 1, ix + 5, iy + 2, yellow);
        gui.fill(ix + 3, iy + 1, ix + 5, iy + 4, orange);
        gui.fill(ix + 2, iy + 3, ix + 6, iy + 7, orange);
        gui.fill(ix + 1, iy + 5, ix + 7, iy + 8, dark);
        gui.fill(ix + 2, iy + 8, ix + 6, iy + 9, dark);
        gui.fill(ix + 4, iy + 4, ix + 5, iy + 7, yellow);
    }

    private static void drawPixelLavaAsh(GuiGraphics gui, int ix, int iy, float transition, float alpha) {
        float t = Mth.clamp(transition, 0f, 1f);
        int smoke = withAlpha(0xFF6F7478, alpha * (0.55f + 0.45f * t));
        int ash = withAlpha(0xFF9AA0A5, alpha * t);
        int charBright = withAlpha(0xFFC1C5C8, alpha * t * 0.78f);
        // settle runs 0..3, but settle / 2 is integer division, so the smoke top rises by at most
        // one pixel.
        int settle = Math.round(t * 3f);
        gui.fill(ix + 1, iy + 8 - settle / 2, ix + 7, iy + 10, smoke);
        gui.fill(ix + 2, iy + 7, ix + 6, iy + 9, ash);
        gui.fill(ix + 0, iy + 9, ix + 3, iy + 10, ash);
        gui.fill(ix + 5, iy + 9, ix + 8, iy + 10, smoke);
        if (t > 0.35f) {
            gui.fill(ix + 3, iy + 6, ix + 5, iy + 7, charBright);
        }
        if (t > 0.7f) {
            gui.fill(ix + 1, iy + 7, ix + 2, iy + 8, charBright);
            gui.fill(ix + 6, iy + 8, ix + 7, iy + 9, charBright);
        }
    }

    private static void drawPixelRocket(
            GuiGraphics gui,
            int ix,
            int iy,
            float alpha,
            boolean blastOff,
            int ageTicks
    ) {
        int black = withAlpha(0x95000000, alpha * 0.72f);
        int red = withAlpha(0xFFF0F1F2, alpha);
        int redBright = withAlpha(0xFFFFFFFF, alpha);
        int gold = withAlpha(0xFFC7CCD1, alpha * 0.92f);

        gui.fill(ix + 3, iy + 0, ix + 4, iy + 1, black);
        gui.fill(ix + 2, iy + 1, ix + 5, iy + 3, black);
        gui.fill(ix + 1, iy + 3, ix + 6, iy + 7, black);
        gui.fill(ix + 0, iy + 6, ix + 2, iy + 9, black);
        gui.fill(ix + 5, iy + 6, ix + 7, iy + 9, black);

        gui.fill(ix + 3, iy - 1, ix + 4, iy + 0, redBright);
        gui.fill(ix + 2, iy + 0, ix + 5, iy + 2, red);
        gui.fill(ix + 2, iy + 2, ix + 5, iy + 7, red);
        gui.fill(ix + 3, iy + 1, ix + 4, iy + 6, redBright);

        gui.fill(ix + 0, iy + 6, ix + 2, iy + 9, gold);
        gui.fill(ix + 5, iy + 6, ix + 7, iy + 9, gold);
        gui.fill(ix + 2, iy + 7, ix + 5, iy + 8, gold);

        if (blastOff) {
            // On odd ticks the exhaust flame is one pixel longer.
            int flicker = ageTicks & 1;
            int orange = withAlpha(0xFFFFFFFF, alpha * 0.95f);
            int yellow = withAlpha(0xFFD6DBE0, alpha * 0.78f);
            gui.fill(ix + 3, iy + 8, ix + 4, iy + 11 + flicker, orange);
            gui.fill(ix + 2, iy + 9, ix + 3, iy + 10, yellow);
            gui.fill(ix + 4, iy + 10, ix + 5, iy + 11, yellow);
        }
    }

    private static void drawRocketHudSparks(
            GuiGraphics gui,
            int ix,
            int iy,
            float progress,
            float alpha,
            int ageTicks
    ) {
        int spark = withAlpha(0xFFFFFFFF, alpha * 0.78f);
        int smoke = withAlpha(0xFFBFC5CA, alpha * 0.56f);
        int flicker = ageTicks & 1;

        gui.fill(ix + 3, iy + 11, ix + 4, iy + 12, spark);
        gui.fill(ix + 5 + flicker, iy + 13, ix + 6 + flicker, iy + 14, smoke);
        // Extra trailing sparks appear as the rocket climbs past 12% and then 28% of its flight.
        if (progress > 0.12f) {
            gui.fill(ix + 7, iy + 15, ix + 8, iy + 16, withAlpha(0xFFFFFFFF, alpha * 0.54f));
        }
        if (progress > 0.28f) {
            gui.fill(ix + 9 - flicker, iy + 17, ix + 10 - flicker, iy + 18, withAlpha(0xFFBFC5CA, alpha * 0.38f));
        }
    }

    private static void drawPixelSlimeball(GuiGraphics gui, int ix, int iy, float alpha) {
        int shade = withAlpha(0x85000000, alpha * 0.70f);
        int green = withAlpha(0xFFDDF2DB, alpha);
        int highlight = withAlpha(0xFFF4FFF2, alpha);

        gui.fill(ix + 2, iy + 1, ix + 7, iy + 2, shade);
        gui.fill(ix + 1, iy + 2, ix + 8, iy + 7, shade);
        gui.fill(ix + 2, iy + 7, ix + 7, iy + 8, shade);

        gui.fill(ix + 2, iy + 0, ix + 6, iy + 1, green);
        gui.fill(ix + 1, iy + 1, ix + 7, iy + 2, green);
        gui.fill(ix + 0, iy + 2, ix + 8, iy + 6, green);
        gui.fill(ix + 1, iy + 6, ix + 7, iy + 7, green);
        gui.fill(ix + 2, iy + 7, ix + 6, iy + 8, green);
        gui.fill(ix + 2, iy + 1, ix + 4, iy + 3, highlight);
    }

    private static void drawPixelSlimeTransition(
            GuiGraphics gui,
            int ix,
            int iy,
            float progress,
            float alpha
    ) {
        progress = Mth.clamp(progress, 0f, 1f);

        // The first 32% of the fade squashes the ball and the remaining 68% splats it. splat
        // rescales that remainder to 0..1: progress 0.66 gives splat 0.5 and spread 1 + round(1.0)
        // = 2.
        if (progress < 0.32f) {
            float p = progress / 0.32f;
            int squash = Math.round(p * 2.0f);
            int flatten = Math.round(p * 2.0f);
            int green = withAlpha(0xFFDDF2DB, alpha);
            int highlight = withAlpha(0xFFF4FFF2, alpha);

            gui.fill(ix - squash, iy + 2 + flatten, ix + 8 + squash, iy + 7, green);
            gui.fill(ix + 1 - squash, iy + 1 + flatten, ix + 7 + squash, iy + 3 + flatten, green);
            gui.fill(ix + 2, iy + 2 + flatten, ix + 4, iy + 3 + flatten, highlight);
            // Return here so a squash frame never also draws the splat shapes.
            return;
        }

        float splat = (progress - 0.32f) / 0.68f;
        int green = withAlpha(0xFFD7F0D4, alpha);
        int bright = withAlpha(0xFFF1FFEF, alpha * 0.88f);
        int spread = 1 + Math.round(splat * 2.0f);

        gui.fill(ix + 1 - spread, iy + 4, ix + 8 + spread, iy + 7, green);
        gui.fill(ix + 3, iy + 2 - spread, ix + 6, iy + 8 + spread, green);
        gui.fill(ix - 2 - spread, iy + 3, ix, iy + 5, green);
        gui.fill(ix + 9, iy + 6, ix + 11 + spread, iy + 8, green);
        gui.fill(ix + 1, iy + 9 + spread, ix + 3, iy + 11 + spread, green);
        gui.fill(ix + 4, iy + 4, ix + 6, iy + 5, bright);
    }

    private static void drawWindGustRechargeIcon(GuiGraphics gui) {
        // Recharge runs over 40 cooldown ticks. For example, 10 ticks left gives gustFill 0.75, so
        // brightTop is round(12.0) = 12 rows lit.
        float gustFill = 1.0f - (float) Mth.clamp(windGustCooldownTicks / 40.0f, 0f, 1f);
        int ix = gui.guiWidth() / 2 - 31;
        int iy = gui.guiHeight() / 2 - 8;
        ItemStack windCharge = new ItemStack(Items.WIND_CHARGE);
        // setColor tints every later renderItem call, so each tinted pass must be followed by a
        // reset to opaque white, or the rest of the HUD inherits the tint.
        gui.setColor(0.0f, 0.0f, 0.0f, 0.10f);
        gui.renderItem(windCharge, ix + 1, iy + 1);
        gui.setColor(0.43f, 0.46f, 0.50f, 0.31f);
        gui.renderItem(windCharge, ix, iy);
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Brighter copy revealed from the bottom up as the cooldown recovers.
        int brightTop = Mth.clamp(Math.round(gustFill * 16f), 0, 16);
        if (brightTop > 0) {
            int cutTop = iy + 16 - brightTop;
            // Only the bottom brightTop rows get the brighter copy. The box reaches one pixel past
            // the 16-pixel item on the sides and bottom. The scissor must be disabled before
            // anything else draws.
            gui.enableScissor(ix - 1, cutTop, ix + 17, iy + 17);
            gui.setColor(0.90f, 0.93f, 0.95f, 0.45f);
            gui.renderItem(windCharge, ix, iy);
            gui.disableScissor();
            gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }
}
