package com.belvotor.belvotor.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private static int clientCoinCount = 0;
    /**
     * Long.MIN_VALUE marks that the pouch has not yet been seen.
     */
    private static long coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
    private static final List<CoinHudDrop> COIN_HUD_DROPS = new ArrayList<>();
    private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_INTERIOR_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_pouch_state2_interior.png");
    private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_FRAME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_pouch_state2_frame.png");
    private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_INTERIOR_GREY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_pouch_state2_interior_grey.png");
    private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_FRAME_GREY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_pouch_state2_frame_grey.png");

    private static void queueCoinHudDrops(Minecraft mc, int incomingAmount, int acceptedAmount) {
        if (mc == null || mc.getWindow() == null || incomingAmount <= 0) {
            return;
        }

        int pouchX = coinPouchHudX(mc.getWindow().getGuiScaledWidth());
        int pouchY = coinPouchHudY();
        int shown = incomingAmount;
        int acceptedShown = Math.min(shown, Math.max(0, acceptedAmount));
        // Assumes clientCoinCount already includes the accepted coins, so the pile before this
        // gain is the count minus them, floored at 0.
        int settledBefore = Math.max(0, clientCoinCount - acceptedShown);
        // Coins landing beyond this many settled slots bounce on the rim first
        int stableSlots = 20;

        for (int i = 0; i < shown; i++) {
            boolean accepted = i < acceptedShown;
            // Example: 22 coins after accepting 3 of 5 gives settledBefore 19, so only the first
            // coin is not risky; the two rejected ones are risky too.
            boolean risky = settledBefore + i >= stableSlots;
            // Rejected coins aim at the last accepted slot, or slot 0 when none were accepted.
            int acceptedIndex = Math.min(i, Math.max(0, acceptedShown - 1));
            // Capped at 37 to match the 38 pile slots drawn inside the pouch.
            int slot = Math.min(37, settledBefore + acceptedIndex);
            float targetX = coinSlotX(pouchX, slot);
            float targetY = coinSlotY(pouchY, slot);
            float targetRotation = coinSlotRotation(slot);

            // Alternates the side by coin index plus the current count, which sets drift, spin and
            // eject direction.
            float side = ((clientCoinCount + i) & 1) == 0 ? -1.0F : 1.0F;
            float startX = pouchX + 12.0F + Math.floorMod(coinPileHash(i + clientCoinCount, 19), 5);
            float startY = pouchY - 11.0F - i * 3.2F;
            float vx = (pouchX + 14.5F - startX) * 0.024F + side * 0.012F;
            float spin = side * (7.0F + Math.floorMod(coinPileHash(i, 23), 7));
            // Each coin waits 8 + i ticks, so the coins launch one tick apart.
            COIN_HUD_DROPS.add(new CoinHudDrop(startX, startY, vx, -0.02F - i * 0.01F, side * 18.0F, spin,
                    targetX, targetY, targetRotation, Math.max(3, 8 + i), accepted, risky, side, coinHudVariant(slot, 29)));
        }
    }

    private static void tickCoinHudDrops(Minecraft mc) {
        if (COIN_HUD_DROPS.isEmpty() || mc == null || mc.getWindow() == null) {
            return;
        }

        float pouchX = coinPouchHudX(mc.getWindow().getGuiScaledWidth());
        float pouchY = coinPouchHudY();
        float slitCenterX = pouchX + 15.5F;
        float slitLeft = pouchX + 13.0F;
        float slitRight = pouchX + 18.0F;
        float rimY = pouchY + 6.0F;
        float screenBottom = mc.getWindow().getGuiScaledHeight() + 12.0F;

        Iterator<CoinHudDrop> iterator = COIN_HUD_DROPS.iterator();
        while (iterator.hasNext()) {
            CoinHudDrop drop = iterator.next();
            if (drop.delayTicks > 0) {
                drop.delayTicks--;
                continue;
            }

            drop.age++;
            if (drop.ejecting) {
                drop.ejectTicks++;
                drop.vy += 0.255F;
                drop.x += drop.vx;
                drop.y += drop.vy;
                drop.vx *= 0.992F;
                drop.rotation += drop.rotationSpeed;
                drop.rotationSpeed *= 0.986F;

                // Ejected coins go once they pass 12 units below the scaled screen or after 30
                // ticks.
                if (drop.y > screenBottom || drop.ejectTicks > 30) {
                    iterator.remove();
                }
                continue;
            }

            if (drop.settling) {
                float dx = drop.targetX - drop.x;
                float dy = drop.targetY - drop.y;
                float dr = Mth.wrapDegrees(drop.targetRotation - drop.rotation);

                drop.vx = drop.vx * 0.48F + dx * 0.22F;
                drop.vy = drop.vy * 0.48F + dy * 0.22F;
                drop.x += drop.vx;
                drop.y += drop.vy;

                // The coin may overshoot its slot by at most 0.3; it then gets a small upward
                // bounce.
                if (drop.y > drop.targetY + 0.3F) {
                    drop.y = drop.targetY + 0.3F;
                    drop.vy = Math.min(0.0F, drop.vy * -0.18F);
                }

                drop.rotation += dr * 0.26F;
                drop.rotationSpeed *= 0.62F;
                drop.settleTicks++;

                // A coin leaves the list once it is close and slow after 7 ticks, or after 24
                // ticks regardless, which hands it over to the settled pile.
                if (drop.settleTicks >= 7
                        && Math.abs(dx) < 0.18F
                        && Math.abs(dy) < 0.18F
                        && Math.abs(dr) < 1.8F
                        && Math.abs(drop.vx) < 0.09F
                        && Math.abs(drop.vy) < 0.09F) {
                    iterator.remove();
                } else if (drop.settleTicks > 24) {
                    iterator.remove();
                }
                continue;
            }

            // Gravity is lighter once the coin is inside the pouch.
            drop.vy += drop.bounces == 0 ? 0.255F : 0.205F;
            // Treats 3.5 as the coin's half-width; 4.5 below y is its bottom edge.
            float centre = drop.x + 3.5F;
            if (drop.bounces == 0) {
                drop.vx += (slitCenterX - centre) * 0.012F;
            } else {
                drop.vx += (drop.targetX - drop.x) * 0.01F;
            }
            drop.vx += (float) Math.sin((drop.age + drop.rotation * 0.03F) * 0.31F) * 0.0045F;
            drop.x += drop.vx;
            drop.y += drop.vy;
            drop.vx *= 0.99F;
            drop.rotation += drop.rotationSpeed;
            drop.rotationSpeed *= 0.985F;

            float coinCentreX = drop.x + 3.5F;
            float coinBottomY = drop.y + 4.5F;

            if (drop.bounces == 0 && coinBottomY >= rimY) {
                // Accepted coins that are not risky snap to the slit centre so they always pass
                // the slit check.
                if (!drop.risky && drop.accepted) {
                    drop.x = slitCenterX - 3.5F;
                    coinCentreX = slitCenterX;
                }

                // A risky coin bounces off the rim once; the flag makes its next rim contact fall
                // through to the accepted or rejected handling below.
                if (drop.risky && !drop.riskyRimBounceDone) {
                    drop.riskyRimBounceDone = true;
                    drop.y = rimY - 4.5F;
                    drop.x = Mth.clamp(drop.x, slitLeft - 2.0F, slitRight - 1.0F);
                    drop.vx = drop.ejectSide * (0.16F + (drop.age % 3) * 0.025F);
                    drop.vy = -0.62F - (drop.age % 3) * 0.045F;
                    drop.rotationSpeed = drop.ejectSide * (10.0F + (drop.age % 4) * 1.6F);
                    if (mc.level != null && mc.player != null) {
                        LocalPlayer player = mc.player;
                        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                                SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.PLAYERS, 0.20F,
                                1.18F + (drop.age % 3) * 0.05F, false);
                        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                                SoundEvents.GRAVEL_HIT, SoundSource.PLAYERS, 0.13F,
                                1.34F + (drop.age % 2) * 0.07F, false);
                    }
                    continue;
                }

                // Rejected coins are thrown outward on their own side and switch to the ejecting
                // branch from the next tick on.
                if (!drop.accepted) {
                    drop.ejecting = true;
                    drop.ejectTicks = 0;
                    drop.y = rimY - 4.5F;
                    drop.x = drop.ejectSide < 0.0F ? slitLeft - 2.0F : slitRight - 4.0F;
                    drop.vx = drop.ejectSide * (0.58F + (drop.age % 3) * 0.07F);
                    drop.vy = -0.92F - (drop.age % 4) * 0.055F;
                    drop.rotationSpeed = drop.ejectSide * (17.0F + (drop.age % 5) * 2.2F);
                    if (mc.level != null && mc.player != null) {
                        LocalPlayer player = mc.player;
                        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                                SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.PLAYERS, 0.26F,
                                1.56F + (drop.age % 4) * 0.08F, false);
                    }
                    continue;
                }

                // An accepted coin outside the slit is pushed back toward it and turned inward
                // with its speed damped; it keeps zero bounces, so it hits the rim check again
                // next tick.
                if (coinCentreX < slitLeft) {
                    drop.x += (slitLeft - coinCentreX) * 0.55F;
                    drop.vx = Math.abs(drop.vx) * 0.28F;
                    drop.vy *= 0.72F;
                    continue;
                } else if (coinCentreX > slitRight) {
                    drop.x -= (coinCentreX - slitRight) * 0.55F;
                    drop.vx = -Math.abs(drop.vx) * 0.28F;
                    drop.vy *= 0.72F;
                    continue;
                } else {
                    if (mc.level != null && mc.player != null) {
                        LocalPlayer local = mc.player;
                        mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                                drop.risky ? 0.48F : 0.16F,
                                (drop.risky ? 1.82F : 1.62F) + (drop.age % 3) * 0.05F, false);
                        if (drop.risky) {
                            mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.52F, 1.74F, false);
                            mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.14F, 1.90F, false);
                        } else {
                            mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.08F, 1.92F, false);
                        }
                    }
                    // Setting bounces moves the coin into the clipped layer drawn under the frame
                    // and changes gravity and steering to aim at its slot.
                    drop.bounces = 1;
                    drop.y = rimY - 2.5F;
                    // Vertical speed stays at least 0.065, so the coin keeps moving down after
                    // entering.
                    drop.vy = Math.max(0.065F, drop.vy * 0.20F);
                    drop.vx *= 0.46F;
                    drop.rotationSpeed *= 0.68F;
                }
            }

            // After 34 ticks of age an entered coin settles even if it is still above its slot.
            if (drop.accepted && drop.bounces > 0 && (drop.y >= drop.targetY - 2.8F || drop.age > 34)) {
                drop.settling = true;
                drop.vx *= 0.52F;
                drop.vy *= 0.35F;
            }

            // Removes any coin that falls far below the pouch without settling.
            if (drop.y > pouchY + 44.0F) {
                iterator.remove();
            }
        }
    }


    private static float coinPouchIntroAlpha(long elapsed) {
        return 0.0F;
    }

    private static float coinPouchOpenAlpha(long elapsed) {
        return elapsed < 0L ? 0.0F : 1.0F;
    }

    /**
     * Quadratic ease-out over 4 ticks: 2 ticks gives linear 0.5 and progress 0.75.
     */
    private static float coinPouchOpenProgress(long elapsed) {
        if (elapsed < 0L) return 0.0F;
        float linear = Mth.clamp(elapsed / 4.0F, 0.0F, 1.0F);
        return 1.0F - (1.0F - linear) * (1.0F - linear);
    }

    private static void drawCoinPouch(GuiGraphics gui, LocalPlayer player, int totalCoins, float alpha, int gainAnimTicks, int gainedCoins) {
        int coins = Math.max(0, totalCoins);
        int baseX = coinPouchHudX(gui.guiWidth());
        int y = coinPouchHudY();
        // Without a recorded first-visible time the pouch counts as 20 ticks in, so it is fully
        // open; the floor at 0 covers game time going backwards.
        long elapsed = coinPouchFirstVisibleGameTime == Long.MIN_VALUE
                ? 20L
                : Math.max(0L, player.level().getGameTime() - coinPouchFirstVisibleGameTime);
        float introAlpha = coinPouchIntroAlpha(elapsed) * alpha;
        float openAlpha = coinPouchOpenAlpha(elapsed) * alpha;
        float openProgress = coinPouchOpenProgress(elapsed);

        // Squash the pouch around its bottom centre while the tension pulse runs
        float tension = coinPouchGuaranteedTension(coins, gainAnimTicks, gainedCoins);
        // Bottom centre of the 32x28 pouch; at the peak it widens 3.5% and flattens 5%.
        float anchorX = baseX + 16.0F;
        float anchorY = y + 28.0F;
        gui.pose().pushPose();
        gui.pose().translate(anchorX, anchorY, 0.0F);
        gui.pose().scale(1.0F + tension * 0.035F, 1.0F - tension * 0.050F, 1.0F);
        gui.pose().translate(-anchorX, -anchorY, 0.0F);
        drawCoinPouchVariant(gui, player, baseX, y, coins, introAlpha, openAlpha, openProgress, true, false);
        gui.pose().popPose();
    }

    /**
     * Pulses only when a gain crosses 20: 17 + 5 = 22 gives 1 * 1, while 22 + 3 = 25 starts at or
     * above 20 and gives 0.
     */
    private static float coinPouchGuaranteedTension(int coins, int gainAnimTicks, int gainedCoins) {
        float reachedGuaranteed = Mth.clamp(coins - 19, 0, 1);
        float startedBelowGuaranteed = Mth.clamp(20 - (coins - gainedCoins), 0, 1);
        // gainAnimTicks counts down from 40; the half sine runs from tick 28 to 36 and peaks at
        // 32.
        float elapsed = 40 - gainAnimTicks;
        float phase = Mth.clamp((elapsed - 28.0F) / 8.0F, 0.0F, 1.0F);
        return reachedGuaranteed * startedBelowGuaranteed * Mth.sin(phase * Mth.PI);
    }

    private static void drawPouchReleaseSpark(GuiGraphics gui, int x, int y, float progress, float alpha) {
        // Drawn only while the open animation is in progress.
        if (progress <= 0.0F || progress >= 1.0F || alpha <= 0.0F) return;
        float pulse = (float) Math.sin(progress * Math.PI);
        int cx = x + 16;
        int lift = Math.round(pulse * 3.0F);
        int spread = 1 + Math.round(progress * 2.0F);
        int dark = withAlpha(0xFF2D1912, alpha * (0.68F + pulse * 0.20F));
        int shine = withAlpha(0xFFD9D4CE, alpha * pulse * 0.40F);
        gui.fill(cx - spread - 2, y + 5 - lift, cx - spread, y + 6 - lift, dark);
        gui.fill(cx + spread, y + 5 - lift, cx + spread + 2, y + 6 - lift, dark);
        if (pulse > 0.55F) {
            gui.fill(cx - 1, y + 3 - lift, cx, y + 4 - lift, shine);
        }
    }

    private static void blitPouchUnfolded(GuiGraphics gui, ResourceLocation texture, int x, int y, float alpha, float progress) {
        if (alpha <= 0.0F) return;
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        float pulse = (float) Math.sin(progress * Math.PI);
        // Height grows from 70% to 100%, pivoting on the bottom edge, with a slight overshoot.
        float scaleY = 0.70F + 0.30F * eased + pulse * (1.0F - progress) * 0.045F;
        gui.pose().pushPose();
        gui.pose().translate(0.0F, y + 28.0F, 0.0F);
        gui.pose().scale(1.0F, scaleY, 1.0F);
        gui.pose().translate(0.0F, -(y + 28.0F), 0.0F);
        gui.setColor(1.0F, 1.0F, 1.0F, alpha);
        gui.blit(texture, x, y, 0.0F, 0.0F, 32, 28, 32, 28);
        // Resets the tint so later draws are not faded.
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
    }

    /**
     * Draw order sets the layers: interior, clipped pile and entered coins, frame, spark and rim
     * shine, then coins still falling or ejected on top.
     */
    private static void drawCoinPouchVariant(GuiGraphics gui, LocalPlayer player, int x, int y, int coins,
                                             float introAlpha, float openAlpha, float openProgress,
                                             boolean greyPouch, boolean greyCoins) {
        if (openAlpha <= 0.0F) return;

        blitPouchUnfolded(gui, greyPouch
                ? VERDANT_COIN_POUCH_STATE2_INTERIOR_GREY_TEXTURE
                : VERDANT_COIN_POUCH_STATE2_INTERIOR_TEXTURE, x, y, openAlpha, openProgress);

        // Coins still in flight are not yet part of the settled pile
        int acceptedInFlight = 0;
        for (CoinHudDrop drop : COIN_HUD_DROPS) {
            if (drop.accepted) acceptedInFlight++;
        }

        // Accepted coins still in flight are subtracted so they do not show twice; the pile is
        // capped at 38 slots.
        int settledCoins = Math.max(0, coins - acceptedInFlight);
        int insideCoins = Math.min(settledCoins, 38);
        gui.enableScissor(x + 8, y + 6, x + 23, y + 25);
        for (int i = 0; i < insideCoins; i++) {
            float coinX = coinSlotX(x, i);
            float coinY = coinSlotY(y, i);
            // Each coin glints 2 of every 19 steps, offset by index so the glints travel across
            // the pile.
            boolean glint = ((i * 5 + player.tickCount / 3) % 19) < 2;
            drawEmeraldCoin(gui, coinX, coinY, coinSlotRotation(i), openAlpha, glint, greyCoins, coinHudVariant(i, 29));
        }

        int sourceBaseX = coinPouchHudX(gui.guiWidth());
        // Drop positions are computed against the standard pouch x; this shifts them when the
        // pouch is drawn elsewhere.
        int offsetX = x - sourceBaseX;
        for (int i = 0; i < COIN_HUD_DROPS.size(); i++) {
            CoinHudDrop drop = COIN_HUD_DROPS.get(i);
            if (drop.delayTicks <= 0 && !drop.ejecting && drop.bounces > 0) {
                drawAnimatedHudCoin(gui, drop, openAlpha, player.tickCount + i * 5, offsetX, greyCoins);
            }
        }
        gui.disableScissor();

        blitPouchUnfolded(gui, greyPouch
                ? VERDANT_COIN_POUCH_STATE2_FRAME_GREY_TEXTURE
                : VERDANT_COIN_POUCH_STATE2_FRAME_TEXTURE, x, y, openAlpha, openProgress);
        drawPouchReleaseSpark(gui, x, y, openProgress, Math.max(introAlpha, openAlpha));

        // A one-pixel rim shine appears 2 of every 18 ticks, stepping across 13 columns.
        if ((player.tickCount % 18) < 2) {
            int shine = withAlpha(0xFFE8ECEC, openAlpha * 0.48F);
            int sx = x + 9 + ((player.tickCount / 18) % 13);
            gui.fill(sx, y + 5, sx + 1, y + 6, shine);
        }

        // Falling and ejected coins are drawn over the frame
        for (int i = 0; i < COIN_HUD_DROPS.size(); i++) {
            CoinHudDrop drop = COIN_HUD_DROPS.get(i);
            if (drop.delayTicks <= 0 && (drop.ejecting || drop.bounces <= 0)) {
                drawAnimatedHudCoin(gui, drop, openAlpha, player.tickCount + i * 5, offsetX, greyCoins);
            }
        }
    }

}
