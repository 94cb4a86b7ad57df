// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer: holds only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws an item held by an entity (the mod's mixin adds to renderItem). */
public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (stack.isEmpty()) {
            return;
        }
        minecraft.getItemRenderer().renderStatic(entity, stack, displayContext, leftHand, poseStack, buffers,
                entity.level(), packedLight, OverlayTexture.NO_OVERLAY, entity.getId() + displayContext.ordinal());
    }
}
