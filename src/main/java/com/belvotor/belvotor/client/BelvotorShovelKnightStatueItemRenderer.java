/*
 * Supplies the item renderer for the statue item. Every call is handed to
 * ShovelKnightStatueRenderer.renderItemPreview with the incoming pose, buffers, light and overlay.
 * A single instance is created on first use and then shared.
 */
package com.belvotor.belvotor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BelvotorShovelKnightStatueItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static BelvotorShovelKnightStatueItemRenderer INSTANCE;

    private BelvotorShovelKnightStatueItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * The instance is created lazily because the constructor reads the client's block-entity
     * dispatcher and entity models, which must already exist.
     */
    public static BelvotorShovelKnightStatueItemRenderer instance() {
        if (INSTANCE == null) {
            INSTANCE = new BelvotorShovelKnightStatueItemRenderer();
        }
        return INSTANCE;
    }

    @Override
    public void renderByItem(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        // The stack and display context are ignored, so every context draws the same preview.
        ShovelKnightStatueRenderer.renderItemPreview(pose, buffers, packedLight, packedOverlay);
    }
}
