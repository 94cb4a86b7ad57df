package com.belvotor.belvotor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {

    private enum ClientPhase {
        IDLE,
        PRIMING,
        PRIMED
    }

    private static ClientPhase phase = ClientPhase.IDLE;
    private static int shakeTicks = 0;
    private static int shakeDuration = 0;
    private static float shakeStrength = 0.0F;

    private static final class ClientStuckShovel {
        final BlockPos pos;
        ItemStack shovel;
        final BlockState groundState;
        int shakeTicks;
        int dropTicks;
        int ritualSkullTicks;
        boolean released;

        ClientStuckShovel(BlockPos pos, ItemStack shovel, BlockState groundState) {
            // Holds its own immutable position and a one-item copy of the stack, so later changes
            // to the caller's objects do not affect it.
            this.pos = pos.immutable();
            this.shovel = shovel.copy();
            this.shovel.setCount(1);
            this.groundState = groundState;
        }
    }

    private static final class ClientBounceGoo {
        final BlockPos pos;
        final int stepX;
        final int stepZ;
        final int lifetime;
        int age;

        ClientBounceGoo(BlockPos pos, int stepX, int stepZ, int lifetime) {
            this.pos = pos.immutable();
            // Steps are cut to -1, 0 or 1.
            this.stepX = Integer.signum(stepX);
            this.stepZ = Integer.signum(stepZ);
            // Lifetime is at least 20 ticks.
            this.lifetime = Math.max(20, lifetime);
        }
    }

    private static float braceVisualProgress = 0.0F;
    private static int impactRecoilTicks = 0;

    private record PebbleSurface(TextureAtlasSprite sprite, int tint) {
    }

    /**
     * Draws a unit cube from 0 to 1 in the current pose. The caller must already have translated
     * and scaled it. Every face uses the same full sprite UVs.
     */
    private static void renderTopSurfacePebble(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                               ClientStuckShovel stuck, int packedLight) {
        PebbleSurface surface = topPebbleSurface(mc, stuck);
        if (surface == null || surface.sprite() == null) {
            return;
        }

        VertexConsumer c = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite sprite = surface.sprite();
        int tint = surface.tint();
        int r = (tint >> 16) & 0xFF;
        int g = (tint >> 8) & 0xFF;
        int b = tint & 0xFF;
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        pebbleQuad(c, p, packedLight, r, g, b,
            0, 1, 0,
            0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            0, -1, 0,
            0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            0, 0, -1,
            1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            0, 0, 1,
            0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            -1, 0, 0,
            0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            1, 0, 0,
            1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1,
            u0, v1, u1, v1, u1, v0, u0, v0);
    }

    private static PebbleSurface topPebbleSurface(Minecraft mc, ClientStuckShovel stuck) {
        BakedModel model = mc.getBlockRenderer().getBlockModel(stuck.groundState);
        // Seeding from the position picks the same model quad every frame, so the pebble texture
        // does not flicker between variants.
        RandomSource random = RandomSource.create(stuck.pos.asLong());
        List<BakedQuad> top = model.getQuads(stuck.groundState, Direction.UP, random);
        BakedQuad quad = top.isEmpty() ? null : top.get(0);
        // Blocks with no up-facing quads fall back to the model's particle sprite.
        TextureAtlasSprite sprite = quad != null ? quad.getSprite() : model.getParticleIcon();

        int tint = 0xFFFFFF;
        if (quad != null && quad.isTinted()) {
            tint = mc.getBlockColors().getColor(stuck.groundState, mc.level, stuck.pos, quad.getTintIndex());
        } else {
            int sampled = mc.getBlockColors().getColor(stuck.groundState, mc.level, stuck.pos, 0);
            if (sampled != -1) {
                tint = sampled;
            }
        }
        // -1 from the colour lookup means no tint. It becomes white, and the alpha byte is masked
        // off so only RGB is unpacked.
        if (tint == -1) {
            tint = 0xFFFFFF;
        }

        return new PebbleSurface(sprite, tint & 0xFFFFFF);
    }

    private static void pebbleQuad(VertexConsumer c, PoseStack.Pose p,
                                   int packedLight,
                                   int r, int g, int b,
                                   float nx, float ny, float nz,
                                   float ax, float ay, float az,
                                   float bx, float by, float bz,
                                   float cx, float cy, float cz,
                                   float dx, float dy, float dz,
                                   float au, float av,
                                   float bu, float bv,
                                   float cu, float cv,
                                   float du, float dv) {
        pebbleVertex(c, p, ax, ay, az, au, av, packedLight, r, g, b, nx, ny, nz);
        pebbleVertex(c, p, bx, by, bz, bu, bv, packedLight, r, g, b, nx, ny, nz);
        pebbleVertex(c, p, cx, cy, cz, cu, cv, packedLight, r, g, b, nx, ny, nz);
        pebbleVertex(c, p, dx, dy, dz, du, dv, packedLight, r, g, b, nx, ny, nz);
    }

    private static void pebbleVertex(VertexConsumer c, PoseStack.Pose p,
                                     float x, float y, float z, float u, float v,
                                     int packedLight,
                                     int r, int g, int b,
                                     float nx, float ny, float nz) {
        c.addVertex(p, x, y, z)
            .setColor(r, g, b, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(p, nx, ny, nz);
    }

    private static void renderBounceGoo(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                        Vec3 camera, ClientBounceGoo goo, float fade) {
        // Skips diagonal or zero steps: goo is drawn only when exactly one of stepX and stepZ is
        // nonzero, so one horizontal axis is the wall normal and the other is lateral.
        if (mc.level == null || fade <= 0.01F || (goo.stepX != 0) == (goo.stepZ != 0)) {
            return;
        }

        double outX = -goo.stepX;
        double outZ = -goo.stepZ;
        // The face sits 0.518 from the block centre on the side opposite the step, just past the
        // 0.5 block face. For stepX = 1, faceX = x + 0.5 - 0.518 = x - 0.018.
        double faceX = goo.pos.getX() + 0.5D + outX * 0.518D;
        double faceY = goo.pos.getY() + 0.5D;
        double faceZ = goo.pos.getZ() + 0.5D + outZ * 0.518D;

        // Cluster of irregular slime chunks, each rendered with the slime
        // block model. The check above guarantees exactly one axis is
        // active, so lateral is along Z when stepX != 0 and along X when
        // stepZ != 0.
        double[][] blobs = {
            {0.00D,  0.00D, 0.82D, 0.72D},
            {-0.58D, 0.16D, 0.46D, 0.50D},
            {0.61D, -0.09D, 0.42D, 0.46D},
            {-0.28D,-0.61D, 0.34D, 0.52D},
            {0.30D,  0.62D, 0.36D, 0.38D},
            {-1.06D, 0.58D, 0.40D, 0.44D},
            {0.98D,  0.72D, 0.36D, 0.40D},
            {-1.12D,-0.58D, 0.34D, 0.42D},
            {1.10D, -0.63D, 0.40D, 0.48D},
            {-0.10D, 1.08D, 0.30D, 0.36D},
            {0.16D, -1.12D, 0.28D, 0.52D},
            {-1.30D, 0.02D, 0.24D, 0.30D},
            {1.28D,  0.15D, 0.26D, 0.32D},
            {-0.70D, 1.14D, 0.22D, 0.28D},
            {0.76D, -1.20D, 0.20D, 0.36D},
            {0.72D,  1.16D, 0.18D, 0.24D},
            {-0.82D,-1.18D, 0.18D, 0.30D}
        };

        // Light is read from the open block in front of the face, with a boost of 1 so goo on a
        // dark wall stays visible.
        BlockPos lightPos = goo.pos.offset(-goo.stepX, 0, -goo.stepZ);
        int packedLight = bestNearbyPackedLight(mc, lightPos, 1);
        for (int i = 0; i < blobs.length; i++) {
            // Each later blob needs more fade to show, so the cluster grows outward from the first
            // chunk. At fade 0.5, blob 0 gets 0.625 and blob 16 clamps to 0 and is skipped. At
            // fade 1, blob 16 still gets 0.61.
            float localFade = Mth.clamp(fade * 1.25F - i * 0.04F, 0.0F, 1.0F);
            if (localFade <= 0.02F) {
                continue;
            }

            double[] blob = blobs[i];
            double lateral = blob[0];
            double vertical = blob[1];
            // Blob size scales from 30% of its listed size at localFade 0 to 100% at localFade 1.
            float width = (float) blob[2] * (0.30F + localFade * 0.70F);
            float height = (float) blob[3] * (0.30F + localFade * 0.70F);
            float thickness = 0.025F * (0.35F + localFade * 0.65F);

            double cx = faceX + (goo.stepX != 0 ? 0.0D : lateral);
            double cz = faceZ + (goo.stepX != 0 ? lateral : 0.0D);
            double cy = faceY + vertical;

            pose.pushPose();
            pose.translate(cx - camera.x, cy - camera.y, cz - camera.z);
            // The thin dimension always lies along the wall normal, so each chunk is a flat plate
            // on the face.
            if (goo.stepX != 0) {
                pose.scale(thickness, height, width);
            } else {
                pose.scale(width, height, thickness);
            }
            // Center the unit block model on the blob position.
            pose.translate(-0.5D, -0.5D, -0.5D);
            mc.getBlockRenderer().renderSingleBlock(
                Blocks.SLIME_BLOCK.defaultBlockState(), pose, buffers,
                packedLight, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private static int bestNearbyPackedLight(Minecraft mc, BlockPos pos) {
        return bestNearbyPackedLight(mc, pos, 0);
    }

    /**
     * Takes the brightest block light and the brightest sky light, each on its own, from the 27
     * blocks around pos. The boost is added to both and capped at 15. With no level loaded, the
     * result is full brightness (block 15, sky 15).
     */
    private static int bestNearbyPackedLight(Minecraft mc, BlockPos pos, int boost) {
        if (mc.level == null) {
            return 0xF000F0;
        }
        int bestBlock = mc.level.getBrightness(LightLayer.BLOCK, pos);
        int bestSky = mc.level.getBrightness(LightLayer.SKY, pos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos sample = pos.offset(dx, dy, dz);
                    bestBlock = Math.max(bestBlock, mc.level.getBrightness(LightLayer.BLOCK, sample));
                    bestSky = Math.max(bestSky, mc.level.getBrightness(LightLayer.SKY, sample));
                }
            }
        }
        bestBlock = Math.min(15, bestBlock + Math.max(0, boost));
        bestSky = Math.min(15, bestSky + Math.max(0, boost));
        return LightTexture.pack(bestBlock, bestSky);
    }

    /**
     * Scans from one block above down to two below and returns the first block that is not air,
     * water or lava. Returns null if all four are skipped or no level is loaded.
     */
    private static BlockPos findRumbleSurface(Minecraft mc, BlockPos around) {
        if (mc.level == null) {
            return null;
        }
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos sample = around.offset(0, dy, 0);
            BlockState state = mc.level.getBlockState(sample);
            if (!state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)) {
                return sample;
            }
        }
        return null;
    }

    // =================================================================
    // First-person held-shovel transform
    //
    // While bracing, the off hand is hidden and drawn instead as a support
    // hand on the shaft, and the main-hand shovel is moved into the brace
    // pose, with an extra kick during impact recoil.
    // =================================================================

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !player.getMainHandItem().is(ItemTags.SHOVELS)) {
            return;
        }
        // The shakes run before the brace checks, so they act on each hand event that reaches
        // here, including the off-hand event that is then cancelled.
        applyHighFallHandShake(event, player);
        applyImpactHandShake(event);
        // The brace pose outlasts the IDLE phase while braceVisualProgress eases back down or
        // recoil is still running. This keeps the return animation from snapping.
        boolean bracePose = phase != ClientPhase.IDLE || braceVisualProgress > 0.001F || impactRecoilTicks > 0;
        // The real off hand is hidden while bracing, because a support hand is drawn on the shaft
        // instead.
        if (bracePose && event.getHand() == InteractionHand.OFF_HAND) {
            event.setCanceled(true);
            return;
        }
        // Only the main-hand shovel gets the brace transform.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().is(ItemTags.SHOVELS)) {
            return;
        }
        if (!bracePose) {
            return;
        }
        float progress = Mth.clamp(braceVisualProgress, 0.0F, 1.0F);
        // Smoothstep easing.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        float kick = impactRecoilCurve(event.getPartialTick());
        renderBraceSupportHand(event, player, eased, kick);
        PoseStack pose = event.getPoseStack();
        // At full ease the shovel sits 0.62 left, 0.045 up and 0.27 forward, tilted 62 degrees.
        // Recoil nudges it down, back and up by a few degrees.
        pose.translate(-0.62D * eased, 0.045D * eased - 0.012D * kick, -0.27D * eased + 0.01D * kick);
        pose.mulPose(Axis.XP.rotationDegrees(-62.0F * eased + 2.5F * kick));
        pose.mulPose(Axis.YP.rotationDegrees(-8.0F * eased));
        pose.mulPose(Axis.ZP.rotationDegrees(46.0F * eased));
    }

    private static void applyHighFallHandShake(RenderHandEvent event, LocalPlayer player) {
        if (!player.getMainHandItem().is(ItemTags.SHOVELS)) {
            return;
        }
        float danger = highFallFeedbackIntensity(player);
        if (danger <= 0.0F) {
            return;
        }
        float time = player.level().getGameTime() + event.getPartialTick();
        // Two sines at unrelated rates keep the wobble from looking periodic. The sum stays within
        // about ±1.43.
        float wave = Mth.sin(time * 1.78F) + Mth.sin(time * 4.65F + 0.8F) * 0.43F;
        // The off hand moves opposite the main hand and slightly less.
        float side = event.getHand() == InteractionHand.MAIN_HAND ? 1.0F : -0.86F;
        // The shake grows faster than linearly. At danger 1 it is 0.05 * wave, and at danger 0.5
        // it is 0.016 * wave.
        float amount = danger * (0.014F + danger * 0.036F) * wave;
        PoseStack pose = event.getPoseStack();
        pose.translate(side * amount, Math.abs(amount) * 0.24F, -Math.abs(amount) * 0.16F);
        pose.mulPose(Axis.ZP.rotationDegrees(side * amount * 235.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * amount * 145.0F));
        pose.mulPose(Axis.XP.rotationDegrees(Math.abs(amount) * 72.0F));
    }

    private static void applyImpactHandShake(RenderHandEvent event) {
        if (shakeTicks <= 0 || shakeDuration <= 0) {
            return;
        }
        // life runs from 1 down to 0 as shakeTicks counts down, while time counts up from the
        // start of the shake.
        float life = (float) shakeTicks / shakeDuration;
        float time = shakeDuration - shakeTicks + event.getPartialTick();
        // Quadratic falloff over the remaining shake life.
        float strength = shakeStrength * life * life;
        float side = event.getHand() == InteractionHand.MAIN_HAND ? 1.0F : -0.78F;
        float wave = Mth.sin(time * 3.45F) + Mth.sin(time * 6.7F + 0.7F) * 0.35F;
        PoseStack pose = event.getPoseStack();
        pose.translate(side * wave * strength * 0.0075F, Math.abs(wave) * strength * 0.0025F, 0.0D);
        pose.mulPose(Axis.ZP.rotationDegrees(side * wave * strength * 1.65F));
        pose.mulPose(Axis.YP.rotationDegrees(side * wave * strength * 0.95F));
        pose.mulPose(Axis.XP.rotationDegrees(Math.abs(wave) * strength * 0.42F));
    }

    private static float highFallFeedbackIntensity(LocalPlayer player) {
        // Only applies while actually falling. Standing, rising or hovering gives zero.
        if (player.onGround() || player.getDeltaMovement().y >= -0.01D) {
            return 0.0F;
        }
        double fall = effectiveClientFallDistance(player);
        // Feedback starts past 18 blocks of fall and reaches 1 at 64. raw is capped at 1.35,
        // reached near 80 blocks. There the result is 1 + 0.35 * 0.45 = 1.1575.
        double raw = Mth.clamp((fall - 18.0D) / 46.0D, 0.0D, 1.35D);
        if (raw <= 0.0D) {
            return 0.0F;
        }
        float base = (float) Math.min(1.0D, raw);
        float smooth = base * base * (3.0F - 2.0F * base);
        // Past full intensity the feedback keeps growing, more slowly.
        return smooth + (float) Math.max(0.0D, raw - 1.0D) * 0.45F;
    }

    private static void renderBraceSupportHand(RenderHandEvent event, LocalPlayer player, float eased, float kick) {
        // Any renderer that is not a PlayerRenderer cannot draw a left hand, so no support hand is
        // shown.
        EntityRenderer<? super LocalPlayer> rendererBase = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player);
        if (!(rendererBase instanceof PlayerRenderer renderer)) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        // The push and pop keep the support-hand transform out of the main-hand pose applied
        // afterward.
        pose.pushPose();
        pose.translate(0.46D * eased, 0.1D * eased - 0.008D * kick, -0.24D * eased);
        pose.mulPose(Axis.ZP.rotationDegrees(14.0F * eased));
        pose.mulPose(Axis.XP.rotationDegrees(-8.0F * eased));
        // Left-arm transform, mirrored with side = -1.
        float side = -1.0F;
        pose.translate(side * 0.64000005F, -0.6F, -0.72F);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        pose.translate(side * -1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        pose.translate(side * 5.6F, 0.0F, 0.0F);
        renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        pose.popPose();
    }

    // =================================================================
    // Client-side state of the rocket attachment on the local player.
    // =================================================================

    private static int rocketHudFlyTicks = 0;
    private static int persistanceRocketTingleTicks = 0;
    private static int rocketModelRebuildTicks = 0;
    private static boolean clientRocketUsed = false;
    private static boolean clientRocketVisualSpent = false;

    /**
     * Only the local player animates. Any other entity always reports a fully built attachment. A
     * used rocket reports 0, which hides it.
     */
    public static float rocketAttachmentBuildProgress(LivingEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (entity == null || entity != mc.player) {
            return 1.0F;
        }
        if (clientRocketUsed) {
            return 0.0F;
        }
        if (rocketModelRebuildTicks <= 0) {
            return 1.0F;
        }
        // Rebuild takes 28 ticks. With 14 ticks left the progress is 0.5.
        return Mth.clamp(1.0F - rocketModelRebuildTicks / 28.0F, 0.0F, 1.0F);
    }

    public static boolean shouldRenderRocketAttachment(LivingEntity entity) {
        return rocketAttachmentBuildProgress(entity) > 0.0F;
    }

    /**
     * The rebuild animation restarts only if the rocket had been used. Otherwise an attachment
     * that is already visible stays fully built.
     */
    private static void replenishClientRocketVisual() {
        if (clientRocketUsed) {
            rocketModelRebuildTicks = 28;
        }
        clientRocketUsed = false;
        clientRocketVisualSpent = false;
        rocketHudFlyTicks = 0;
        persistanceRocketTingleTicks = 0;
    }

    /**
     * Applies only to a player's shovel held in that player's main arm.
     */
    public static boolean shouldHideThirdPersonHeldShovel(LivingEntity entity, ItemStack stack, HumanoidArm arm) {
        if (entity instanceof Player player
                && stack.is(ItemTags.SHOVELS)
                && arm == player.getMainArm()) {
            return shouldRenderObservedBraceShovel(player);
        }
        return false;
    }
}
