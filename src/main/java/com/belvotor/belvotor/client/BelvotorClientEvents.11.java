package com.belvotor.belvotor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private enum ClientPhase {
        IDLE,
        PRIMING,
        PRIMED
    }

    private static ClientPhase phase = ClientPhase.IDLE;

    private static boolean clientPersistanceUltUsedOnce = false;
    private static int persistanceUltPerfectGlowTicks = 0;
    private static int persistanceUltReadyTextTicks = 0;
    private static int persistanceUltFullFlashTicks = 0;

    private static final String[] OMINOUS_HELD_LORE = {
            "Agility grew stronger with every fall.",
            "Pride carried him where clouds could see.",
            "He planted the shovel beneath the storm.",
            "He called to Zeus.",
            "Agility fell.",
            "The shovel awakened."
    };

    private static int ominousLoreHoldTicks = 0;
    private static int ominousLoreIndex = 0;
    private static int ominousLoreVisibleTicks = 0;
    private static int ominousLoreVisibleAge = 0;
    private static String ominousLoreCurrent = "";

    private static float ritualFocusTarget = 0.0F;
    private static float ritualFocusBlend = 0.0F;
    private static long ritualFocusLastUpdateGameTime = Long.MIN_VALUE;
    private static final ResourceLocation PERSISTANCE_ULT_BOTTLE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/persistance_ult_bottle.png");
    private static final ResourceLocation STARTUP_TITLE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/belvotor_startup_title.png");

    private static int startupTitleTicksRemaining = 0;

    private static final ResourceLocation VERDANT_COIN_UI_GREY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_ui_grey.png");

    private static void drawAnimatedHudCoin(GuiGraphics gui, CoinHudDrop drop, float alpha, int tick, int offsetX, boolean greyCoin) {
        float spawnFade = Mth.clamp(drop.age / 4.0F, 0.0F, 1.0F);
        // The coin stays opaque until ejectTicks reaches 14, then fades linearly to nothing at 28.
        // For example, 21 gives 0.5.
        float ejectFade = drop.ejecting ? 1.0F - Mth.clamp((drop.ejectTicks - 14) / 14.0F, 0.0F, 1.0F) : 1.0F;
        float drawAlpha = alpha * spawnFade * ejectFade;
        float drawX = drop.x + offsetX;

        // A sparkle shows for the coin's first 8 ticks, then for 2 of every 17 ticks.
        if (drop.age <= 8 || (tick + drop.age) % 17 < 2) {
            int sx = Math.round(drawX + (float) Math.sin(drop.age * 0.7F) * 2.0F);
            int sy = Math.round(drop.y - 2.0F - Math.min(4, drop.age / 2));
            int sparkle = greyCoin ? 0xffe5e5e5 : 0xffccffe0;
            gui.fill(sx, sy, sx + 1, sy + 1, withAlpha(sparkle, drawAlpha * 0.78F));
        }

        if (drop.ejecting && drop.ejectTicks >= 12 && drop.ejectTicks <= 22) {
            float centre = 17.0F;
            // The flare is a triangle peaking at tick 17 and reaching zero at 12 and 22, matching
            // the gate above.
            float flare = 1.0F - Mth.clamp(Math.abs(drop.ejectTicks - centre) / 5.0F, 0.0F, 1.0F);
            int sx = Math.round(drawX + 3.0F);
            int sy = Math.round(drop.y + 2.0F);
            int glow = withAlpha(0xffffffff, alpha * flare * 0.96F);
            gui.fill(sx - 3, sy, sx + 4, sy + 1, glow);
            gui.fill(sx, sy - 3, sx + 1, sy + 4, glow);
            if (flare > 0.55F) {
                gui.fill(sx - 1, sy - 1, sx + 2, sy + 2, withAlpha(0xffffffff, alpha * flare * 0.52F));
            }

        }

        // Moving to the centre of the 7x5 coin before scaling and rotating makes both pivot about
        // the centre. The order of these calls matters.
        gui.pose().pushPose();
        float cx = drawX + 3.5F;
        float cy = drop.y + 2.5F;
        gui.pose().translate(cx, cy, 0.0F);
        // The coin keeps full size until ejectTicks reaches 10, then loses 1/18 per tick, with a
        // floor of 0.08. For example, tick 19 gives 0.5.
        float ejectScale = drop.ejecting
                ? Mth.clamp(1.0F - Math.max(0, drop.ejectTicks - 10) / 18.0F, 0.08F, 1.0F)
                : 1.0F;
        gui.pose().scale(ejectScale, ejectScale, 1.0F);
        gui.pose().mulPose(Axis.ZP.rotationDegrees(drop.rotation));
        gui.pose().translate(-3.5F, -2.5F, 0.0F);
        float brightness = 0.92F;
        gui.setColor(brightness, brightness, brightness, drawAlpha);
        gui.blit(greyCoin ? VERDANT_COIN_UI_GREY_TEXTURE : coinHudTexture(drop.hudVariant), 0, 0, 0.0F, 0.0F, 7, 5, 7, 5);
        // The colour is reset so later draws are not tinted or faded.
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
    }

    private static void drawEmeraldCoin(GuiGraphics gui, float x, float y, float rotation, float alpha, boolean glint, boolean greyCoin, int hudVariant) {
        gui.pose().pushPose();
        gui.pose().translate(x + 3.5F, y + 2.5F, 0.0F);
        gui.pose().mulPose(Axis.ZP.rotationDegrees(rotation));
        gui.pose().translate(-3.5F, -2.5F, 0.0F);
        float brightness = glint ? 1.0F : 0.92F;
        gui.setColor(brightness, brightness, brightness, alpha);
        gui.blit(greyCoin ? VERDANT_COIN_UI_GREY_TEXTURE : coinHudTexture(hudVariant), 0, 0, 0.0F, 0.0F, 7, 5, 7, 5);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
        if (glint) {
            int glintColor = greyCoin ? 0xfff4f4f4 : 0xffe8fff0;
            int sparkle = withAlpha(glintColor, alpha * 0.9F);
            int ix = Math.round(x);
            int iy = Math.round(y);
            gui.fill(ix + 2, iy - 1, ix + 3, iy + 2, sparkle);
            gui.fill(ix + 1, iy, ix + 4, iy + 1, sparkle);
        }
    }

    private static void tickOminousHeldLore(Minecraft mc, LocalPlayer player) {
        // Without a level, the hold counter resets so progress does not carry over.
        if (mc == null || player == null || mc.level == null) {
            ominousLoreHoldTicks = 0;
            return;
        }

        net.minecraft.world.item.ItemStack main = player.getMainHandItem();
        net.minecraft.world.item.ItemStack off = player.getOffhandItem();
        // Only an ominous shovel that is not yet awakened, held in either hand, counts.
        boolean held = (main.is(com.belvotor.belvotor.BelvotorItems.OMINOUS_SHOVEL.get()) && !com.belvotor.belvotor.BelvotorOminousData.isAwakened(main))
                || (off.is(com.belvotor.belvotor.BelvotorItems.OMINOUS_SHOVEL.get()) && !com.belvotor.belvotor.BelvotorOminousData.isAwakened(off));

        if (!held) {
            ominousLoreHoldTicks = 0;
            return;
        }

        ominousLoreHoldTicks++;

        // Only the very first line, with index 0 and nothing shown yet, waits 100 held ticks.
        // Every later line waits 240.
        int threshold = ominousLoreIndex == 0 && ominousLoreCurrent.isEmpty() ? 100 : 240;
        if (ominousLoreHoldTicks < threshold) {
            return;
        }

        ominousLoreHoldTicks = 0;
        // The post-increment picks the line at the old index and then advances it. floorMod wraps
        // past the six lines and stays in range even if the int goes negative.
        ominousLoreCurrent = OMINOUS_HELD_LORE[Math.floorMod(ominousLoreIndex++, OMINOUS_HELD_LORE.length)];
        // The whisper stays 92 ticks. It fades in over its first 12 ticks and out over its last
        // 18.
        ominousLoreVisibleTicks = 92;
        ominousLoreVisibleAge = 0;

        // The pitch uses the already advanced index, so the first line plays at 1.00. Pitches
        // cycle from 0.92 to 1.24 in steps of 0.08.
        float pitch = 0.92F + Math.floorMod(ominousLoreIndex, 5) * 0.08F;
        mc.level.playLocalSound(
                player.getX(),
                player.getY(),
                player.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.AMBIENT,
                0.52F,
                pitch,
                false
        );
    }

    private static void tickRitualFocusClient(Minecraft mc) {
        if (mc == null || mc.level == null) {
            ritualFocusTarget = 0.0F;
            ritualFocusBlend = 0.0F;
            return;
        }

        long now = mc.level.getGameTime();
        // The Long.MIN_VALUE sentinel means no focus update has arrived yet. Without the guard,
        // now minus MIN_VALUE would overflow. Once updates have started, a gap of more than 5 game
        // ticks drops the target to zero, so the focus fades out instead of sticking on.
        if (ritualFocusLastUpdateGameTime != Long.MIN_VALUE && now - ritualFocusLastUpdateGameTime > 5L) {
            ritualFocusTarget = 0.0F;
        }

        // Smooth fade toward the target so the focus never hard-cuts.
        ritualFocusBlend += (ritualFocusTarget - ritualFocusBlend) * 0.16F;
        // Each call closes 16% of the remaining gap, so going from 0 to 1 gives 0.16, 0.294 and so
        // on, and never lands exactly. Snapping within 0.0015 makes the blend settle on the
        // target.
        if (Math.abs(ritualFocusBlend - ritualFocusTarget) < 0.0015F) {
            ritualFocusBlend = ritualFocusTarget;
        }
    }

    private static void drawOminousLoreWhisper(GuiGraphics gui) {
        if (ominousLoreVisibleTicks <= 0 || ominousLoreCurrent.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        int total = 92;
        int age = ominousLoreVisibleAge;
        float fadeIn = Mth.clamp(age / 12.0F, 0.0F, 1.0F);
        float fadeOut = Mth.clamp(ominousLoreVisibleTicks / 18.0F, 0.0F, 1.0F);
        // Whichever fade is lower wins, capped at 0.82. For example, age 6 gives 0.5 * 0.82 =
        // 0.41.
        float alpha = Math.min(fadeIn, fadeOut) * 0.82F;
        if (alpha < 0.025F) {
            return;
        }

        Component line = Component.literal(ominousLoreCurrent)
                .withStyle(style -> style.withItalic(true).withColor(0xc88943));
        int width = mc.font.width(line);
        int x = (gui.guiWidth() - width) / 2;
        // The line is centred horizontally, 42 pixels below the middle, and bobs by about one
        // pixel.
        int y = gui.guiHeight() / 2 + 42 + Math.round((float) Math.sin(age * 0.09) * 1.0F);

        int color = withAlpha(0xffe0a257, alpha);

        gui.drawString(mc.font, line, x, y, color, true);

        int ember = withAlpha(0xffffc36a, alpha * (0.45F + 0.25F * (float) Math.sin(age * 0.23)));
        gui.fill(x - 5, y + 4, x - 3, y + 5, ember);
        gui.fill(x + width + 3, y + 4, x + width + 5, y + 6 - 1, ember);
    }

    private static double hudFallDistance(LocalPlayer player) {
        double liveFall = Math.max(0.0, player.fallDistance);
        // While idle, only the live fall distance counts. In other phases the larger of the live
        // and effective distances is shown.
        if (phase == ClientPhase.IDLE) {
            return liveFall;
        }

        return Math.max(liveFall, effectiveClientFallDistance(player));
    }

    private static void drawStartupTitle(GuiGraphics gui) {
        // Age runs from 0 to 80. The first 40 ticks fade in with smoothstep and the last 40 fade
        // out. For example, age 20 gives alpha 0.5.
        int remaining = Mth.clamp(startupTitleTicksRemaining, 0, 80);
        int age = 80 - remaining;

        float alpha;
        if (age < 40) {
            float t = Mth.clamp(age / 40.0F, 0.0F, 1.0F);
            alpha = t * t * (3.0F - 2.0F * t);
        } else {
            int outAge = age - 40;
            float t = Mth.clamp(outAge / 40.0F, 0.0F, 1.0F);
            alpha = 1.0F - (t * t * (3.0F - 2.0F * t));
        }

        if (alpha <= 0.001F) {
            return;
        }

        // The target width is 60% of the screen and at least 220, but never more than the width
        // minus 48. For example, a width of 480 gives 288 and a height of about 62.
        int targetWidth = Math.min(gui.guiWidth() - 48, Math.max(220, Math.round(gui.guiWidth() * 0.60F)));
        // This keeps the 2048x443 texture's aspect ratio.
        int targetHeight = Math.max(1, Math.round(targetWidth * (443.0F / 2048.0F)));
        int x = (gui.guiWidth() - targetWidth) / 2;
        int y = Math.max(18, (gui.guiHeight() / 6) - (targetHeight / 2));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Both the shader colour and the gui colour carry the alpha. Both are reset after the
        // blit.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        gui.setColor(1.0F, 1.0F, 1.0F, alpha);

        gui.blit(
                STARTUP_TITLE_TEXTURE,
                x,
                y,
                targetWidth,
                targetHeight,
                0.0F,
                0.0F,
                2048,
                443,
                2048,
                443
        );

        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawPersistanceUltMeter(GuiGraphics gui, LocalPlayer player, int charge, float alpha, boolean full, int gainAnimTicks) {
        int maxCharge = 5;
        int clampedCharge = Mth.clamp(charge, 0, maxCharge);
        // gainLife falls from 1 to 0 over 34 ticks. The bounce decays with it and stays within
        // about 2 pixels.
        float gainLife = gainAnimTicks <= 0 ? 0.0F : Mth.clamp(gainAnimTicks / 34.0F, 0.0F, 1.0F);
        float gainProgress = 1.0F - gainLife;
        int bounceY = gainAnimTicks <= 0 ? 0
                : Math.round((float) Math.sin(gainProgress * Math.PI * 2.5D) * gainLife * 1.5F);
        int potionX = gui.guiWidth() - 24;
        int potionY = gui.guiHeight() / 2 + 8 + 20 + bounceY;

        drawPersistanceUltPotion(gui, player, potionX, potionY, clampedCharge, maxCharge, alpha, full, gainLife);

        // The hint shows only when the meter is full, ready ticks remain and no ult has been used
        // on this client.
        if (full && persistanceUltReadyTextTicks > 0 && !clientPersistanceUltUsedOnce) {
            float readyLife = Mth.clamp(persistanceUltReadyTextTicks / 30.0F, 0.0F, 1.0F);
            int textAlpha = Math.round(255.0F * alpha * readyLife * 0.92F);
            // The alpha byte peaks at 234, which is 255 * 0.92.
            int color = (textAlpha << 24) | 0x00ffffff;
            Component top = Component.literal("ULT READY");
            Component bottom = Component.literal("SNEAK + RMB");
            int blockWidth = Math.max(Minecraft.getInstance().font.width(top), Minecraft.getInstance().font.width(bottom));
            int tx = potionX - blockWidth - 6;
            int ty = potionY + 1;
            gui.drawString(Minecraft.getInstance().font, top, tx, ty, color, true);
            gui.drawString(Minecraft.getInstance().font, bottom, tx, ty + 9, color, true);
        }
    }

    private static void drawPersistanceUltPotion(GuiGraphics gui, LocalPlayer player, int x, int y, int charge, int maxCharge, float alpha, boolean full, float gainLife) {
        // Per-row inclusive pixel bounds of the liquid inside the 16x16 bottle, starting at y 5.
        // Both arrays need exactly `rows` entries.
        int[] left = {7, 7, 6, 5, 4, 4, 4, 4, 5};
        int[] right = {7, 7, 8, 9, 10, 10, 10, 10, 9};
        int firstY = 5;
        int rows = 9;

        float fraction = Mth.clamp((float) charge / (float) Math.max(1, maxCharge), 0.0F, 1.0F);
        // With 9 rows and a maximum of 5, charges 1 to 5 fill 2, 4, 5, 7 and 9 rows.
        int filledRows = Math.round(rows * fraction);
        int fillStart = rows - filledRows;
        int tick = player.tickCount;

        float gainProgress = 1.0F - Mth.clamp(gainLife, 0.0F, 1.0F);
        float impactSlosh = gainLife <= 0.0F ? 0.0F : (float) Math.sin(gainProgress * Math.PI * 3.0D) * gainLife * 0.85F;

        for (int row = 0; row < rows; row++) {
            for (int px = left[row]; px <= right[row]; px++) {
                float side = (px - 7.0F) / 3.5F;
                // Each column's surface wobbles by about one pixel. The slosh tilts the surface,
                // with `side` running from about -0.86 at px 4 to +0.86 at px 10.
                int wave = Math.round((float) Math.sin(tick * 0.105D + px * 0.9D) * 0.72F + impactSlosh * side);
                int localSurface = fillStart + wave;
                // Rows are indexed from the top, so only rows at or below the wavy surface are
                // painted.
                if (row < localSurface) {
                    continue;
                }

                int py = firstY + row;
                // This local int hides the static ClientPhase field of the same name inside the
                // loop. It cycles from 0 to 30, giving light pixels at 0 to 2 and dark ones at 25
                // to 30.
                int phase = Math.floorMod(px * 11 + py * 17 + tick / 4, 31);
                int shade;

                if (phase <= 2) {
                    shade = 0xffd7d9d8;
                } else if (phase >= 25) {
                    shade = 0xff44494c;
                } else if (((px + py + tick / 10) & 1) == 0) {
                    shade = 0xff777d80;
                } else {
                    shade = 0xff686e72;
                }
                gui.fill(x + px, y + py, x + px + 1, y + py + 1, withAlpha(shade, alpha));
            }
        }

        // Bubbles appear only once at least 3 rows are filled. Their rows are clamped to fillStart
        // so they stay inside the liquid.
        if (filledRows >= 3) {
            int range = Math.max(1, filledRows);
            for (int i = 0; i < 3; i++) {
                int row = rows - 1 - Math.floorMod((tick / (5 + i * 2)) + i * 2, range);
                row = Mth.clamp(row, fillStart, rows - 1);
                int width = Math.max(1, right[row] - left[row] + 1);
                int px = left[row] + Math.floorMod((tick / (7 + i)) + i * 3, width);
                gui.fill(x + px, y + firstY + row, x + px + 1, y + firstY + row + 1, withAlpha(0xffe8e9e7, alpha * (i == 2 ? 0.64F : 0.88F)));
            }

            int sinkRow = fillStart + Math.floorMod(tick / 7, range);
            sinkRow = Mth.clamp(sinkRow, fillStart, rows - 1);
            int sinkWidth = Math.max(1, right[sinkRow] - left[sinkRow] + 1);
            int sinkX = left[sinkRow] + Math.floorMod((tick / 11) + 1, sinkWidth);
            gui.fill(x + sinkX, y + firstY + sinkRow, x + sinkX + 1, y + firstY + sinkRow + 1, withAlpha(0xff3d4245, alpha * 0.72F));
        }

        // The orange glow decays over 56 ticks and needs at least one filled row.
        float perfectGlowLife = persistanceUltPerfectGlowTicks <= 0 ? 0.0F : Mth.clamp(persistanceUltPerfectGlowTicks / 56.0F, 0.0F, 1.0F);
        if (perfectGlowLife > 0.0F && filledRows > 0) {
            float orangePulse = perfectGlowLife * (0.48F + 0.22F * (0.5F + 0.5F * (float) Math.sin(tick * 0.42D)));
            for (int row = fillStart; row < rows; row++) {
                int py = firstY + row;
                for (int px = left[row]; px <= right[row]; px++) {
                    int orange = ((px + py + tick) & 2) == 0 ? 0xffff9a32 : 0xffffc05a;
                    gui.fill(x + px, y + py, x + px + 1, y + py + 1, withAlpha(orange, alpha * orangePulse));
                }
            }
        }

        // The bottle outline is drawn after the liquid so it overlaps it.
        gui.setColor(1.0F, 1.0F, 1.0F, alpha);
        gui.blit(PERSISTANCE_ULT_BOTTLE_TEXTURE, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (full) {
            float pulse = 0.36F + 0.22F * (0.5F + 0.5F * (float) Math.sin(tick * 0.24D));
            float flashLife = persistanceUltFullFlashTicks <= 0 ? 0.0F : Mth.clamp(persistanceUltFullFlashTicks / 34.0F, 0.0F, 1.0F);
            // While flashing, the flicker alternates between 1 and 0.34 every 2 ticks and decays
            // over 34 ticks.
            float flicker = persistanceUltFullFlashTicks <= 0 ? 0.0F : (((tick / 2) & 1) == 0 ? 1.0F : 0.34F) * flashLife;
            int shine = withAlpha(0xffe8ecea, alpha * Math.min(1.0F, pulse + flicker * 0.48F));
            gui.fill(x + 3, y + 10, x + 4, y + 12, shine);
            gui.fill(x + 11, y + 8, x + 12, y + 10, shine);
            if (flicker > 0.08F) {
                int glow = withAlpha(0xffffffff, alpha * flicker * 0.72F);
                gui.fill(x + 7, y - 2, x + 9, y - 1, glow);
                gui.fill(x + 7, y + 17, x + 9, y + 18, glow);
                gui.fill(x - 2, y + 7, x - 1, y + 9, glow);
                gui.fill(x + 17, y + 7, x + 18, y + 9, glow);
            }
        }
    }

}
