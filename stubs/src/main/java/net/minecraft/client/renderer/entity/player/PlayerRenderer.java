// Stand-in for the host's net.minecraft.client.renderer.entity.player.PlayerRenderer: holds only what the mod uses.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** Draws players; a first-person arm is a plain 4x12x4-pixel box in the skin's buffer. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
        // Ignores the light and draws a plain box instead of the model's arm with its skin UVs,
        // unlike the game.
        renderHand(poseStack, buffers, player, -1.0F);
    }

    private void renderHand(PoseStack poseStack, MultiBufferSource buffers, AbstractClientPlayer player, float side) {
        float width = getModel().slim() ? 3.0F / 16.0F : 4.0F / 16.0F;
        LevelRenderer.addChainedFilledBoxVertices(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(player))),
                side * 5.0F / 16.0F - width / 2.0F, -2.0F / 16.0F, -2.0F / 16.0F,
                side * 5.0F / 16.0F + width / 2.0F, 10.0F / 16.0F, 2.0F / 16.0F,
                1.0F, 1.0F, 1.0F, 1.0F);
    }
}
