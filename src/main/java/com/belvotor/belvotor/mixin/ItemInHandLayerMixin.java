package com.belvotor.belvotor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.belvotor.belvotor.client.BelvotorClientEvents;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the third-person held-item layer, which draws each arm's item (the player's layer hands
 * everything but a spyglass to it).
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {
    /**
     * HEAD with cancellable skips the vanilla shovel while the braced one is drawn in its place.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void belvotor$hideBracedShovel(
            LivingEntity entity,
            ItemStack item,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            CallbackInfo callbackInfo
    ) {
        if (BelvotorClientEvents.shouldHideThirdPersonHeldShovel(entity, item, arm)) {
            callbackInfo.cancel();
        }
    }
}
