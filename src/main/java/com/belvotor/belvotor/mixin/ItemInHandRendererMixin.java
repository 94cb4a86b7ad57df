/*
 * Adds shovel attachments to the vanilla held-item draw. After renderItem finishes for a shovel in
 * one of the four hand contexts, it may draw loaded rockets, then draws upgrade overlays. Both use
 * the same entity, pose stack, buffers and light that the vanilla call received.
 */
package com.belvotor.belvotor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorRocketData;
import com.belvotor.belvotor.client.BelvotorRocketAttachmentRenderer;
import com.belvotor.belvotor.client.BelvotorUpgradeOverlayRenderer;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    /**
     * Injecting at TAIL runs this after the shovel model itself has been drawn, so the attachments
     * land in the same buffers on top of it.
     */
    @Inject(method = "renderItem", at = @At("TAIL"))
    private void belvotor$renderLoadedRocketAfterShovel(
            LivingEntity entity,
            ItemStack item,
            ItemDisplayContext displayContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            CallbackInfo callbackInfo
    ) {
        // Any other item, and any other display context such as GUI, ground or head, leaves early
        // with nothing extra drawn.
        if (!item.is(ItemTags.SHOVELS)
                || (displayContext != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        && displayContext != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        && displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
            return;
        }

        // Rockets appear only while the shovel is not awakened and holds at least one loaded
        // rocket; a count of 0 draws none.
        if (!BelvotorOminousData.isAwakened(item) && BelvotorRocketData.getLoadedRockets(item) > 0) {
            BelvotorRocketAttachmentRenderer.renderAttached(entity, item, displayContext, leftHand, poseStack, bufferSource, packedLight);
        }
        // Overlays do not depend on the awakened state or the rocket count, and they are drawn
        // after any rockets.
        BelvotorUpgradeOverlayRenderer.renderOverlays(entity, item, displayContext, leftHand, poseStack, bufferSource, packedLight);
    }
}
