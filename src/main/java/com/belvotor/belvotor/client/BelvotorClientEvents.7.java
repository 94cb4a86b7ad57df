package com.belvotor.belvotor.client;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.belvotor.belvotor.BelvotorItems;
import com.belvotor.belvotor.BelvotorOminousData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
    private static final ThreadLocal<Boolean> RENDERING_VEGETATION_COPY = ThreadLocal.withInitial(() -> false);

    private static final List<ClientStuckShovel> ACTIVE_STUCK_SHOVELS = new ArrayList<>();

    private static final ResourceLocation ENCHANTMENT_ALT_FONT = ResourceLocation.withDefaultNamespace("alt");

    /**
     * The position is made immutable and the stack is copied at count 1, so later changes by the
     * caller do not move or alter what is drawn.
     */
    private static final class ClientStuckShovel {
        final BlockPos pos;
        ItemStack shovel;
        final BlockState groundState;
        int shakeTicks;
        int dropTicks;
        int ritualSkullTicks;
        boolean released;

        ClientStuckShovel(BlockPos pos, ItemStack shovel, BlockState groundState) {
            this.pos = pos.immutable();
            this.shovel = shovel.copy();
            this.shovel.setCount(1);
            this.groundState = groundState;
        }
    }

    private static void renderRitualSkullAndHelmet(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera,
                                                   ClientStuckShovel stuck, int packedLight) {
        // The skull is drawn only for the ominous shovel. It disappears once the shovel is
        // awakened and agility has been claimed.
        if (!isOminousArtifact(stuck.shovel)) return;
        boolean awakened = BelvotorOminousData.isAwakened(stuck.shovel);
        if (awakened && BelvotorOminousData.isAgilityClaimed(stuck.shovel)) return;
        double surfaceY = stuckSurfaceY(mc, stuck);
        double ritualSkullBaseY = surfaceY + 0.125D;
        double skullX = stuck.pos.getX() + 1.75D;
        double skullZ = stuck.pos.getZ() + 0.05D;

        pose.pushPose();
        pose.translate(skullX - camera.x, ritualSkullBaseY + 0.025D - camera.y, skullZ - camera.z);
        pose.mulPose(Axis.YP.rotationDegrees(48.0F));
        pose.mulPose(Axis.XP.rotationDegrees(-7.0F));
        pose.scale(0.58F, 0.58F, 0.58F);
        mc.getItemRenderer().renderStatic(new ItemStack(Items.SKELETON_SKULL), ItemDisplayContext.FIXED,
                packedLight, OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();

        // The helmet is drawn only once the shovel is awakened.
        if (!awakened) return;

        pose.pushPose();
        pose.translate(skullX - camera.x, surfaceY + 0.030D - camera.y, skullZ - camera.z);
        pose.mulPose(Axis.YP.rotationDegrees(48.0F));
        pose.mulPose(Axis.XP.rotationDegrees(-7.0F));
        pose.scale(0.58F, 0.58F, 0.58F);
        BelvotorAgilityHelmetRenderer.render(pose, buffers, packedLight, 1.0F);
        pose.popPose();
    }

    private static double stuckSurfaceY(Minecraft mc, ClientStuckShovel stuck) {
        // A null entry yields 0. Without a level, the top of a full block is assumed.
        if (mc.level == null || stuck == null) return stuck == null ? 0.0D : stuck.pos.getY() + 1.0D;
        VoxelShape shape = stuck.groundState.getCollisionShape(mc.level, stuck.pos);
        // An empty collision shape counts as a full block, so the surface sits at pos.y + 1.
        return stuck.pos.getY() + (shape.isEmpty() ? 1.0D : shape.max(Direction.Axis.Y));
    }

    private static void renderStuckShovelPebbles(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera,
                                                 ClientStuckShovel stuck, float fade) {
        if (mc.level == null || fade <= 0.01F) return;
        if (stuck.groundState.isAir()) return;

        // Each row holds the x offset and z offset from the block centre, the base size, and the
        // lift at full fade.
        double[][] pieces = new double[][] {
                {-0.34D, -0.08D, 0.150D, 0.025D}, {-0.26D, 0.23D, 0.110D, 0.045D},
                {-0.10D, -0.31D, 0.100D, 0.035D}, { 0.08D, 0.30D, 0.140D, 0.020D},
                { 0.24D, -0.25D, 0.120D, 0.050D}, { 0.34D, 0.07D, 0.090D, 0.030D},
                {-0.43D, 0.30D, 0.080D, 0.022D}, { 0.42D, -0.34D, 0.080D, 0.028D},
                {-0.18D, 0.43D, 0.075D, 0.018D}, { 0.18D, -0.44D, 0.075D, 0.020D},
                { 0.02D, -0.20D, 0.085D, 0.040D}, {-0.04D, 0.19D, 0.080D, 0.034D}
        };

        // Light is sampled once above the block and shared by every pebble.
        int packedLight = bestNearbyPackedLight(mc, stuck.pos.above(), 1);
        for (int i = 0; i < pieces.length; i++) {
            double[] piece = pieces[i];
            // Pieces fade in one after another: each index starts 0.022 later, and the 1.35 factor
            // lets the early ones reach full size before fade reaches 1. For example, at fade 0.5
            // piece 0 gets 0.675 and piece 11 gets 0.433.
            float localFade = Mth.clamp(fade * 1.35F - i * 0.022F, 0.0F, 1.0F);
            if (localFade <= 0.02F) continue;
            // Pebbles grow from 35% to 100% of their base size. They start sunk up to 0.06 below
            // the surface and rise as localFade nears 1.
            float size = (float)piece[2] * (0.35F + localFade * 0.65F);
            float height = size * 0.58F;
            double sink = (1.0F - localFade) * 0.060D;

            pose.pushPose();
            pose.translate(stuck.pos.getX() + 0.5D + piece[0] - camera.x,
                    stuckSurfaceY(mc, stuck) + 0.005D + piece[3] * localFade - sink - camera.y,
                    stuck.pos.getZ() + 0.5D + piece[1] - camera.z);
            pose.scale(size, height, size);
            // After scaling, this centres the unit pebble model on the translated point.
            pose.translate(-0.5D, -0.5D, -0.5D);
            renderTopSurfacePebble(mc, pose, buffers, stuck, packedLight);
            pose.popPose();
        }
    }

    private static void renderWorldLitVegetationModel(Minecraft mc, BlockState state, BlockPos pos, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        if (mc.level == null) return;
        BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();
        BakedModel model = blockRenderer.getBlockModel(state);
        ModelData modelData = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
        // A fixed seed keeps randomised model variants the same on every frame, so the copy does
        // not flicker between variants.
        RandomSource random = RandomSource.create(42L);
        // The flag is raised only while this copy is being batched, and the finally block lowers
        // it even if a render call throws.
        RENDERING_VEGETATION_COPY.set(true);
        try {
            for (RenderType blockRenderType : model.getRenderTypes(state, random, modelData)) {
                RenderType movingRenderType = RenderTypeHelper.getMovingBlockRenderType(blockRenderType);
                blockRenderer.renderBatched(state, pos, mc.level, pose,
                        buffers.getBuffer(movingRenderType), true,
                        random, modelData, blockRenderType);
            }
        } finally {
            RENDERING_VEGETATION_COPY.set(false);
        }
    }

    private static Vec3 vineRenderSeparation(BlockState state) {
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (Property<?> property : state.getProperties()) {
            if (!(property instanceof BooleanProperty booleanProperty)) continue;
            if (!(Boolean)state.getValue(booleanProperty)) continue;
            switch (booleanProperty.getName()) {
                case "north" -> z -= 1.0D;
                case "south" -> z += 1.0D;
                case "west" -> x -= 1.0D;
                case "east" -> x += 1.0D;
                case "up" -> y += 0.55D;
                default -> {}
            }
        }
        Vec3 separation = new Vec3(x, y, z);
        // With no true side faces, such as vines that only cover "up" being false, the copy still
        // lifts by 0.02. Otherwise the offset is scaled to length 0.038, so north plus east gives
        // about (0.027, 0, -0.027).
        if (separation.lengthSqr() < 0.00001D) return new Vec3(0.0D, 0.020D, 0.0D);
        return separation.normalize().scale(0.038D);
    }

    private static boolean isOminousArtifact(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(BelvotorItems.OMINOUS_SHOVEL.get());
    }

    /**
     * Cursed means the ominous shovel not yet awakened. All world and HUD glyph effects key off
     * this.
     */
    private static boolean isCursedRitualShovel(ItemStack stack) {
        return isOminousArtifact(stack) && !BelvotorOminousData.isAwakened(stack);
    }

    private static void spawnEnchantGlyphToward(Minecraft mc, Vec3 target, RandomSource random, double radius) {
        if (mc.level == null) return;

        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Each offset lies on a ring between 72% and 110% of radius. Vertical starts fall between
        // -0.35 and 0.43.
        double offX = Math.cos(angle) * (radius * (0.72D + random.nextDouble() * 0.38D));
        double offZ = Math.sin(angle) * (radius * (0.72D + random.nextDouble() * 0.38D));
        double offY = -0.35D + random.nextDouble() * 0.78D;

        // The vanilla enchant particle starts at target plus the offsets and drifts back toward
        // target, so the offsets decide where each glyph appears, not where it ends.
        mc.level.addParticle(ParticleTypes.ENCHANT, target.x, target.y, target.z, offX, offY, offZ);
    }

    private static void tickCursedShovelWorldGlyphs(Minecraft mc, LocalPlayer viewer) {
        if (mc.level == null || (mc.level.getGameTime() + viewer.getId()) % 1L != 0L) return;
        RandomSource random = viewer.getRandom();
        // Dropped shovels are looked for within 24 blocks of the viewer's box.
        AABB search = viewer.getBoundingBox().inflate(24.0D);

        for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class, search, entity -> isCursedRitualShovel(entity.getItem()))) {
            // The glyph target sits at least 0.18 above the item's origin.
            Vec3 target = item.position().add(0.0D, Math.max(0.18D, item.getBbHeight() * 0.55D), 0.0D);
            spawnEnchantGlyphToward(mc, target, random, 0.85D);
            if (random.nextFloat() < 0.34F) spawnEnchantGlyphToward(mc, target, random, 1.10D);
        }

        for (ClientStuckShovel stuck : ACTIVE_STUCK_SHOVELS) {
            // Released shovels no longer draw glyphs.
            if (stuck.released || !isCursedRitualShovel(stuck.shovel)) continue;
            Vec3 target = new Vec3(stuck.pos.getX() + 0.5D, stuckSurfaceY(mc, stuck) + 0.78D, stuck.pos.getZ() + 0.5D);
            spawnEnchantGlyphToward(mc, target, random, 1.18D);
            if (random.nextBoolean()) spawnEnchantGlyphToward(mc, target, random, 0.88D);
        }

        for (Player carrier : mc.level.players()) {
            ItemStack main = carrier.getMainHandItem();
            ItemStack off = carrier.getOffhandItem();
            if (!isCursedRitualShovel(main) && !isCursedRitualShovel(off)) continue;

            Vec3 motion = carrier.getDeltaMovement();
            // The squared threshold means a horizontal speed above 0.05 blocks per tick.
            boolean walking = motion.x * motion.x + motion.z * motion.z > 0.0025D;
            // Idle carriers get 2 glyphs on every fourth tick, phased by entity id so players do
            // not pulse together.
            int count = walking ? 10 : (((mc.level.getGameTime() + carrier.getId()) % 4L == 0L) ? 2 : 0);
            Vec3 horizontal = new Vec3(motion.x, 0.0D, motion.z);
            // Glyphs trail up to 0.55 blocks behind the carrier. A standing carrier gets Vec3.ZERO
            // so a zero vector is never normalized.
            Vec3 wake = horizontal.lengthSqr() > 0.00001D
                    ? horizontal.normalize().scale(-0.55D)
                    : Vec3.ZERO;

            for (int i = 0; i < count; i++) {
                Vec3 target = carrier.position().add(
                        wake.x * random.nextDouble() + (random.nextDouble() - 0.5D) * 0.55D,
                        0.35D + random.nextDouble() * 1.30D,
                        wake.z * random.nextDouble() + (random.nextDouble() - 0.5D) * 0.55D);
                double radius = walking ? 1.35D + random.nextDouble() * 1.85D : 1.05D + random.nextDouble() * 0.65D;
                spawnEnchantGlyphToward(mc, target, random, radius);
            }
        }
    }

    private static void renderCursedGuiGlyphs(GuiGraphics graphics, int centerX, int centerY, float time, int salt) {
        renderCursedGuiGlyphs(graphics, centerX, centerY, time, salt, 4, 13.0F);
    }

    private static void renderCursedGuiGlyphs(GuiGraphics graphics, int centerX, int centerY, float time, int salt,
                                              int glyphCount, float outerRadius) {
        Minecraft mc = Minecraft.getInstance();
        // Between 3 and 5 glyphs are drawn, whatever count is asked for.
        int visible = Math.max(3, Math.min(5, glyphCount));
        float radiusX = Math.max(11.5F, outerRadius * 0.72F);
        float radiusY = Math.max(10.5F, outerRadius * 0.56F);

        for (int i = 0; i < visible; i++) {
            double angle = salt * 0.19D + i * (Math.PI * 2.0D / visible) + time * 0.028D;
            float breathe = 0.85F + 0.15F * Mth.sin(time * 0.11F + i * 1.7F);
            int x = Math.round(centerX + (float)Math.cos(angle) * radiusX * breathe - 2.0F);
            int y = Math.round(centerY + (float)Math.sin(angle) * radiusY * breathe - 3.0F);
            // time * 0.18 moves each glyph to the next letter about every 5.6 ticks. floorMod
            // keeps the index within the 26 letters.
            int charIndex = Math.floorMod((int)(salt + i * 11 + time * 0.18F), "abcdefghijklmnopqrstuvwxyz".length());
            String letter = "abcdefghijklmnopqrstuvwxyz".substring(charIndex, charIndex + 1);
            // Alpha pulses between 105 and 150.
            int alpha = 105 + (int)(45.0F * (0.5F + 0.5F * Mth.sin(time * 0.09F + i)));
            int rgb = ((i & 1) == 0) ? 0xB67AFF : 0x8D7AAB;
            Component glyph = Component.literal(letter).withStyle(Style.EMPTY.withFont(ENCHANTMENT_ALT_FONT).withColor(rgb));
            graphics.pose().pushPose();
            // Raising z to 310 puts the glyphs in front of items already drawn in the hotbar.
            graphics.pose().translate(0.0F, 0.0F, 310.0F);
            graphics.drawString(mc.font, glyph, x, y, (alpha << 24) | 0xFFFFFF, false);
            graphics.pose().popPose();
        }
    }

    private static void renderCursedHotbarGlyphs(RenderGuiEvent.Post event, LocalPlayer player) {
        int width = event.getGuiGraphics().guiWidth();
        int height = event.getGuiGraphics().guiHeight();
        // The partial tick keeps the animation smooth between game ticks.
        float time = player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);

        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().items.get(slot);
            if (!isCursedRitualShovel(stack)) continue;
            // Hotbar slots are 20 pixels wide starting 90 left of centre, so slot 0 is centred at
            // width / 2 - 80.
            int centerX = width / 2 - 90 + slot * 20 + 10;
            // This is the vertical middle of the 22-pixel hotbar.
            int centerY = height - 11;
            renderCursedGuiGlyphs(event.getGuiGraphics(), centerX, centerY, time, 500 + slot * 31);
        }
    }

    private static void renderOminousCurseHud(GuiGraphics gui, LocalPlayer player) {
        if (!isCursedRitualShovel(player.getMainHandItem()) && !isCursedRitualShovel(player.getOffhandItem())) return;
        int width = gui.guiWidth();
        int height = gui.guiHeight();
        int cx = width / 2;
        int cy = height / 2;
        float time = player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // breathe runs from 0 to 1 with a period of about 114 ticks. The shadow and violet alphas
        // move in opposite directions.
        float breathe = 0.5F + 0.5F * Mth.sin(time * 0.055F);
        int shadowA = 34 + Math.round(22.0F * breathe);
        int violetA = 52 + Math.round(28.0F * (1.0F - breathe));
        int shadow = (shadowA << 24) | 0x09050D;
        int violet = (violetA << 24) | 0x28152F;
        int ember = ((45 + Math.round(35.0F * breathe)) << 24) | 0x7A2431;
        int reach = 17 + Math.round(7.0F * breathe);

        // Each nested corner bracket is 2 pixels thick, 4 pixels further in, and 2 pixels shorter
        // than the last.
        for (int i = 0; i < 4; i++) {
            int step = i * 4;
            gui.fill(0, step, reach - i * 2, step + 2, shadow);
            gui.fill(step, 0, step + 2, reach - i * 2, violet);
            gui.fill(width - (reach - i * 2), height - step - 2, width, height - step, shadow);
            gui.fill(width - step - 2, height - (reach - i * 2), width - step, height, violet);
        }

        // The crosshair marks sit 13 to 15 pixels from centre, widening with breathe.
        int gap = 13 + Math.round(2.0F * breathe);
        gui.fill(cx - 1, cy - gap - 7, cx + 1, cy - gap - 2, violet);
        gui.fill(cx - 1, cy + gap + 2, cx + 1, cy + gap + 7, violet);
        gui.fill(cx - gap - 7, cy - 1, cx - gap - 2, cy + 1, shadow);
        gui.fill(cx + gap + 2, cy - 1, cx + gap + 7, cy + 1, shadow);
        gui.fill(cx - gap - 8, cy - 2, cx - gap - 6, cy, ember);
        gui.fill(cx + gap + 6, cy, cx + gap + 8, cy + 2, ember);

        if (isCursedRitualShovel(player.getMainHandItem())) {
            int slot = player.getInventory().selected;
            // This is the left edge of the selected slot's frame. The fills below draw corner
            // brackets about 24 pixels around it.
            int x0 = width / 2 - 91 + slot * 20;
            int y0 = height - 22;
            gui.fill(x0 - 2, y0 - 2, x0 + 6, y0, violet);
            gui.fill(x0 - 2, y0 - 2, x0, y0 + 7, violet);
            gui.fill(x0 + 16, y0 - 2, x0 + 22, y0, shadow);
            gui.fill(x0 + 20, y0 - 2, x0 + 22, y0 + 8, shadow);
            gui.fill(x0 - 2, y0 + 20, x0 + 7, y0 + 22, shadow);
            gui.fill(x0 - 2, y0 + 15, x0, y0 + 22, shadow);
            gui.fill(x0 + 15, y0 + 20, x0 + 22, y0 + 22, violet);
            gui.fill(x0 + 20, y0 + 14, x0 + 22, y0 + 22, violet);
        }

        // The eyes show for 42 of every 180 ticks, fading in and out on half a sine wave up to
        // alpha 95.
        float eyePhase = time % 180.0F;
        if (eyePhase < 42.0F) {
            float eyeFade = Mth.sin((eyePhase / 42.0F) * (float)Math.PI);
            int eyeA = Math.round(95.0F * eyeFade);
            if (eyeA > 2) {
                int eye = (eyeA << 24) | 0xB7C694;
                // The position is seeded by the player id, so it stays put for a player. Math.max
                // keeps the floorMod divisor at 20 or more on very small screens.
                int ex = 18 + Math.floorMod(player.getId() * 37, Math.max(20, width - 80));
                int ey = 26 + Math.floorMod(player.getId() * 19, Math.max(20, height / 3));
                gui.fill(ex, ey, ex + 3, ey + 1, eye);
                gui.fill(ex + 8, ey + 1, ex + 11, ey + 2, eye);
            }
        }
    }

    private record PebbleSurface(TextureAtlasSprite sprite, int tint) {}
}
