/*
 * Draws a rocket canister, and optionally a chain binding around it, as filled boxes placed in the
 * model space of a held shovel. renderAttached checks the stack and reads the build progress from
 * BelvotorClientEvents. It stores a darkening factor in a thread-local, applies the shovel model's
 * display transform and a tilted anchor, then calls drawCanister, drawRebuildSparks and
 * drawRocketChainBinding. All of these emit geometry through box, which scales colors by that
 * thread-local factor. The factor therefore has to be set before any drawing, and renderAttached
 * clears it when it finishes.
 */
package com.belvotor.belvotor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRocketData;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BelvotorRocketAttachmentRenderer {
    private BelvotorRocketAttachmentRenderer() {
    }

    /**
     * Per-thread color multiplier read by box; when box runs with nothing set, the initial value
     * 1.0 leaves colors unchanged.
     */
    private static final ThreadLocal<Float> ATTACHMENT_LIGHT = ThreadLocal.withInitial(() -> 1.0F);
    /**
     * The canister grows from this bottom Y to the top Y in 20 equal layers of 0.415 / 20 =
     * 0.02075 each.
     */
    private static final float ROCKET_BUILD_BOTTOM_Y = -0.205F;
    private static final float ROCKET_BUILD_TOP_Y = 0.210F;
    private static final int ROCKET_BUILD_STEPS = 20;

    /**
     * Takes the larger of the block light (bits 4-7) and sky light (bits 20-23) levels. Level 6 or
     * above gives full color; below that it interpolates linearly up from 0.30 at level 0.
     * Example: brightest 3 gives lerp(0.5, 0.30, 1.0) = 0.65.
     */
    private static float attachmentLightFactor(int packedLight) {
        int block = (packedLight >> 4) & 15;
        int sky = (packedLight >> 20) & 15;
        int brightest = Math.max(block, sky);
        if (brightest >= 6) {
            return 1.0F;
        }

        return Mth.lerp(brightest / 6.0F, 0.30F, 1.0F);
    }

    public static void renderAttached(
            LivingEntity entity,
            ItemStack shovel,
            ItemDisplayContext shovelContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        if (entity == null || shovel.isEmpty()) {
            return;
        }

        // An awakened shovel never shows the rocket, even with rockets loaded.
        boolean hasRocketUpgrade = !BelvotorOminousData.isAwakened(shovel)
                && BelvotorRocketData.getLoadedRockets(shovel) > 0;
        boolean hasChain = BelvotorUpgradeData.hasChainBinding(shovel);
        // The chain binding is drawn only together with a rocket; without one the method returns
        // before hasChain is used.
        if (!hasRocketUpgrade) {
            return;
        }

        float rocketBuild = BelvotorClientEvents.rocketAttachmentBuildProgress(entity);
        // Must be set before the first box call below, or the boxes would use a stale or default
        // multiplier.
        ATTACHMENT_LIGHT.set(attachmentLightFactor(packedLight));

        Minecraft mc = Minecraft.getInstance();
        // The model is fetched only for its display transform, so the attachment follows the
        // shovel in every display context.
        BakedModel shovelModel = mc.getItemRenderer().getModel(shovel, entity.level(), entity, entity.getId());

        poseStack.pushPose();
        shovelModel.applyTransform(shovelContext, poseStack, leftHand);
        // Moves the origin to the model's corner so the anchor coordinates below are in the item
        // model's 0..1 space.
        poseStack.translate(-0.5D, -0.5D, -0.5D);

        // The inner push isolates the anchor offset and rotations; the two pops at the end must
        // match these two pushes.
        poseStack.pushPose();
        // The anchor is mirrored on X for the left hand, and the roll below flips sign with it.
        double anchorX = leftHand ? 0.475D : 0.525D;
        double anchorY = 0.385D;
        double anchorZ = 0.620D;
        poseStack.translate(anchorX, anchorY, anchorZ);
        poseStack.mulPose(Axis.ZP.rotationDegrees(leftHand ? 45.0F : -45.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(-4.0F));

        // Progress 0 draws nothing; sparks appear only while progress is below 0.995, so a
        // finished rocket has none.
        if (rocketBuild > 0.0F) {
            drawCanister(poseStack, buffer, hasChain, rocketBuild);
            if (rocketBuild < 0.995F) {
                drawRebuildSparks(poseStack, buffer, rocketBuild);
            }
        }

        if (hasChain) {
            drawRocketChainBinding(poseStack, buffer);
        }

        poseStack.popPose();
        poseStack.popPose();
        // Resets this thread's value to the initial 1.0 for later box calls outside this method.
        ATTACHMENT_LIGHT.remove();
    }

    /**
     * Stacks one box per completed layer and picks its shape and color by the layer midpoint.
     * Layers 0-1 form a dark base, and only layer 1 gets the red fins. Layers 9-11 form a wider
     * white band, and layers 17-19 form a tapering red nose. Each middle layer's midpoint is about
     * -0.205 + 0.02075i + 0.0093.
     */
    private static void drawCanister(PoseStack poseStack, MultiBufferSource buffer, boolean chainSecured, float buildProgress) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.debugFilledBox());
        float progress = Mth.clamp(buildProgress, 0.0F, 1.0F);
        // Example: progress 0.5 gives floor(10.0001) = 10 layers; the epsilon keeps a product
        // landing just under an integer from losing a layer.
        int steps = Mth.clamp((int)Math.floor(progress * ROCKET_BUILD_STEPS + 0.0001F), 0, ROCKET_BUILD_STEPS);
        if (steps <= 0) {
            return;
        }

        float fullHeight = ROCKET_BUILD_TOP_Y - ROCKET_BUILD_BOTTOM_Y;
        float layerH = fullHeight / ROCKET_BUILD_STEPS;

        for (int i = 0; i < steps; i++) {
            float y0 = ROCKET_BUILD_BOTTOM_Y + i * layerH;
            // A 0.0022 gap separates the slices, and min keeps the top layer at or below TOP_Y.
            float y1 = Math.min(ROCKET_BUILD_TOP_Y, y0 + layerH - 0.0022F);
            float mid = (y0 + y1) * 0.5F;

            if (mid < -0.158F) {
                box(poseStack, consumer, -0.028F, y0, -0.026F, 0.028F, y1, 0.026F, 0.20F, 0.18F, 0.17F, 1.0F);
                if (mid > -0.184F) {
                    box(poseStack, consumer, -0.070F, y0, -0.020F, -0.030F, y1, 0.020F, 0.72F, 0.06F, 0.05F, 1.0F);
                    box(poseStack, consumer, 0.030F, y0, -0.020F, 0.070F, y1, 0.020F, 0.72F, 0.06F, 0.05F, 1.0F);
                }
            } else if (mid > 0.145F) {
                // The nose half-width shrinks from 0.034 to 0.012 as the midpoint rises from 0.145
                // to 0.210. For layer 19 (mid about 0.1955), noseT is about 0.777 and half is
                // about 0.0169.
                float noseT = Mth.clamp((mid - 0.145F) / 0.065F, 0.0F, 1.0F);
                float half = Mth.lerp(noseT, 0.034F, 0.012F);
                box(poseStack, consumer, -half, y0, -0.026F, half, y1, 0.026F, 0.92F, 0.14F, 0.08F, 1.0F);
            } else {
                boolean whiteBand = mid >= -0.015F && mid <= 0.050F;
                float halfX = whiteBand ? 0.048F : 0.045F;
                float halfZ = whiteBand ? 0.033F : 0.030F;
                box(poseStack, consumer, -halfX, y0, -halfZ, halfX, y1, halfZ,
                        whiteBand ? 0.94F : 0.82F,
                        whiteBand ? 0.94F : 0.08F,
                        whiteBand ? 0.92F : 0.06F,
                        1.0F);
            }
        }

        // Top of the built layers, ignoring the gap; for example, 10 steps gives -0.205 + 0.2075 =
        // 0.0025.
        float cutoffY = ROCKET_BUILD_BOTTOM_Y + steps * layerH;
        // Two dark straps at fixed heights are drawn only when there is no chain binding, and they
        // are clipped so they never rise above the built part.
        if (!chainSecured) {
            if (cutoffY > -0.118F) {
                clippedBox(poseStack, consumer,
                        -0.058F, -0.118F, -0.038F, 0.058F, -0.082F, 0.038F,
                        0.16F, 0.13F, 0.10F, 1.0F, cutoffY);
            }
            if (cutoffY > 0.070F) {
                clippedBox(poseStack, consumer,
                        -0.058F, 0.070F, -0.038F, 0.058F, 0.106F, 0.038F,
                        0.16F, 0.13F, 0.10F, 1.0F, cutoffY);
            }
        }

        if (progress < 0.995F) {
            // A translucent line marks the building front and is capped at 0.206 so it stays
            // within the canister's top.
            float edgeY = Math.min(0.206F, cutoffY - 0.004F);
            box(poseStack, consumer, -0.050F, edgeY, 0.031F, 0.050F, edgeY + 0.006F, 0.038F,
                    0.88F, 0.90F, 0.84F, 0.72F);
        }
    }

    /**
     * Draws a pale spark at the height interpolated from progress, jittered sideways by a sine of
     * progress so it moves as the build advances.
     */
    private static void drawRebuildSparks(PoseStack poseStack, MultiBufferSource buffer, float buildProgress) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.debugFilledBox());
        float phase = Mth.clamp(buildProgress, 0.0F, 1.0F);
        float buildY = Mth.lerp(phase, ROCKET_BUILD_BOTTOM_Y, ROCKET_BUILD_TOP_Y);
        float flick = Mth.sin(phase * 53.0F) * 0.012F;

        box(poseStack, consumer, -0.018F + flick, buildY + 0.010F, 0.040F,
                -0.005F + flick, buildY + 0.024F, 0.054F,
                0.92F, 0.90F, 0.80F, 0.90F);

        // The red spark is skipped when the layer index is divisible by 3; for example, progress
        // 0.5 gives index 10, so it is drawn.
        if (((int)(phase * ROCKET_BUILD_STEPS)) % 3 != 0) {
            float side = Mth.cos(phase * 41.0F) * 0.018F;
            box(poseStack, consumer, 0.012F + side, buildY + 0.020F, 0.034F,
                    0.023F + side, buildY + 0.031F, 0.045F,
                    0.78F, 0.18F, 0.10F, 0.86F);
        }
    }

    /**
     * Draws two loops at Y -0.100 and 0.086, the upper one slightly darker. A vertical bar on the
     * +X side spans between them, with a lighter strip in front of it.
     */
    private static void drawRocketChainBinding(PoseStack poseStack, MultiBufferSource buffer) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.debugFilledBox());
        drawChainLoop(poseStack, consumer, -0.100F, 0.30F, 0.32F, 0.34F);
        drawChainLoop(poseStack, consumer, 0.086F, 0.25F, 0.27F, 0.29F);
        box(poseStack, consumer, 0.054F, -0.074F, 0.036F, 0.070F, 0.061F, 0.050F, 0.20F, 0.22F, 0.24F, 1.0F);
        box(poseStack, consumer, 0.057F, -0.060F, 0.049F, 0.067F, 0.047F, 0.056F, 0.46F, 0.48F, 0.50F, 1.0F);
    }

    /**
     * Builds a rectangular ring, 0.052 tall and centered on centerY, from four boxes in the Z slab
     * 0.036..0.052. Two darker side pieces reach back to Z -0.046 to wrap the canister, and a
     * highlight sits on the front of the lower bar.
     */
    private static void drawChainLoop(PoseStack poseStack, VertexConsumer consumer, float centerY, float red, float green, float blue) {
        float y0 = centerY - 0.026F;
        float y1 = centerY + 0.026F;
        box(poseStack, consumer, -0.064F, y0, 0.036F, 0.064F, y0 + 0.014F, 0.052F, red, green, blue, 1.0F);
        box(poseStack, consumer, -0.064F, y1 - 0.014F, 0.036F, 0.064F, y1, 0.052F, red, green, blue, 1.0F);
        box(poseStack, consumer, -0.064F, y0, 0.036F, -0.050F, y1, 0.052F, red, green, blue, 1.0F);
        box(poseStack, consumer, 0.050F, y0, 0.036F, 0.064F, y1, 0.052F, red, green, blue, 1.0F);
        box(poseStack, consumer, -0.064F, centerY - 0.010F, -0.046F, -0.050F, centerY + 0.010F, 0.040F, 0.17F, 0.18F, 0.20F, 1.0F);
        box(poseStack, consumer, 0.050F, centerY - 0.010F, -0.046F, 0.064F, centerY + 0.010F, 0.040F, 0.17F, 0.18F, 0.20F, 1.0F);
        box(poseStack, consumer, -0.048F, y0 + 0.002F, 0.052F, 0.006F, y0 + 0.008F, 0.057F, 0.50F, 0.52F, 0.54F, 1.0F);
    }

    private static void clippedBox(
            PoseStack poseStack,
            VertexConsumer consumer,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float red,
            float green,
            float blue,
            float alpha,
            float cutoffY
    ) {
        // A box that starts at or above the cutoff is skipped entirely; otherwise its top is
        // lowered to the cutoff.
        if (minY >= cutoffY) {
            return;
        }
        box(poseStack, consumer, minX, minY, minZ, maxX, Math.min(maxY, cutoffY), maxZ, red, green, blue, alpha);
    }

    private static void box(
            PoseStack poseStack,
            VertexConsumer consumer,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Only RGB is scaled, so darkened boxes keep their opacity.
        float light = ATTACHMENT_LIGHT.get();
        LevelRenderer.addChainedFilledBoxVertices(
                poseStack,
                consumer,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                red * light,
                green * light,
                blue * light,
                alpha
        );
    }
}
