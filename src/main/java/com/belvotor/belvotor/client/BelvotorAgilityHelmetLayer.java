package com.belvotor.belvotor.client;

import com.belvotor.belvotor.BelvotorItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the Agility helmet model on a player's head while the head slot holds the Agility item.
 */
public final class BelvotorAgilityHelmetLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public BelvotorAgilityHelmetLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (!player.getItemBySlot(EquipmentSlot.HEAD).is(BelvotorItems.AGILITY.get())) return;

        pose.pushPose();
        // Follows the head's pivot and turn. Model space points y down, so the helmet, modelled
        // upright around its origin as it stands beside the stuck shovel, is turned upright first.
        getParentModel().getHead().translateAndRotate(pose);
        pose.scale(1.0F, -1.0F, -1.0F);
        BelvotorAgilityHelmetRenderer.render(pose, buffers, packedLight, 1.0F);
        pose.popPose();
    }
}
