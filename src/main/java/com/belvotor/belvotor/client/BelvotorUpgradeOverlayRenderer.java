/*
 * Draws chainmail and bounce-goo textures as flat quads over a held shovel's item model, when the
 * stack has those upgrades and is not awakened. renderOverlays resolves the shovel's baked model
 * and applies its display transform through ClientHooks. It then moves to the model corner and
 * calls drawTextureSheet once for each upgrade present. Each sheet is a unit-square quad built
 * from four vertex calls.
 */
package com.belvotor.belvotor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorUpgradeData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientHooks;

public final class BelvotorUpgradeOverlayRenderer {
    private BelvotorUpgradeOverlayRenderer() {
    }

    private static final ResourceLocation CHAINMAIL =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/item/chainmail2.png");
    private static final ResourceLocation BOUNCE_GOO =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/item/bouncegoo2.png");

    /**
     * Both sheets sit just past 0.53125, the front face of a standard generated item model. The
     * goo is 0.00075 further out, so when both are drawn it layers over the chain instead of
     * z-fighting.
     */
    private static final float CHAIN_Z = 0.5321F;
    private static final float SLIME_Z = 0.53285F;

    public static void renderOverlays(
            LivingEntity entity,
            ItemStack shovel,
            ItemDisplayContext shovelContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        if (shovel == null || shovel.isEmpty() || BelvotorOminousData.isAwakened(shovel)) {
            return;
        }

        boolean chain = BelvotorUpgradeData.hasChainBinding(shovel);
        boolean slime = BelvotorUpgradeData.hasBounce(shovel);
        if (!chain && !slime) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // With a null entity, the local player stands in; with no player either, the client level
        // and seed 0 are used.
        LivingEntity modelEntity = entity != null ? entity : mc.player;
        Level level = modelEntity != null ? modelEntity.level() : mc.level;
        int seed = modelEntity != null ? modelEntity.getId() : 0;
        BakedModel shovelModel = mc.getItemRenderer().getModel(shovel, level, modelEntity, seed);

        poseStack.pushPose();
        // Applies the model's transform for this display context so the sheets share the item's
        // own coordinate space.
        ClientHooks.handleCameraTransforms(poseStack, shovelModel, shovelContext, leftHand);
        poseStack.translate(-0.5D, -0.5D, -0.5D);

        if (chain) {
            drawTextureSheet(poseStack, buffer, CHAINMAIL, packedLight, CHAIN_Z);
        }
        if (slime) {
            drawTextureSheet(poseStack, buffer, BOUNCE_GOO, packedLight, SLIME_Z);
        }

        poseStack.popPose();
    }

    private static void drawTextureSheet(
            PoseStack poseStack,
            MultiBufferSource buffer,
            ResourceLocation texture,
            int packedLight,
            float z
    ) {
        // The translucent render type lets the texture's alpha show the shovel underneath.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(texture));
        PoseStack.Pose pose = poseStack.last();
        // Corners run counter-clockwise when viewed from +Z. V is flipped so the texture's top row
        // (v = 0) lands at y = 1 and the image stays upright.
        vertex(consumer, pose, 0.0F, 0.0F, z, 0.0F, 1.0F, packedLight);
        vertex(consumer, pose, 1.0F, 0.0F, z, 1.0F, 1.0F, packedLight);
        vertex(consumer, pose, 1.0F, 1.0F, z, 1.0F, 0.0F, packedLight);
        vertex(consumer, pose, 0.0F, 1.0F, z, 0.0F, 0.0F, packedLight);
    }

    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            int packedLight
    ) {
        // White vertex color leaves the texture untinted, and NO_OVERLAY skips the hurt-flash
        // tint; the normal faces +Z.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }
}
