// Stand-in for the host's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: holds only what the mod uses.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The third-person layer that draws what an entity holds, each hand's item in its arm (the mod's mixin hooks the arm's item). */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Non-players always count as right-handed here, whereas the game asks any living entity
        // for its main arm.
        HumanoidArm mainArm = entity instanceof Player player ? player.getMainArm() : HumanoidArm.RIGHT;
        renderArmWithItem(entity, entity.getMainHandItem(), mainArm == HumanoidArm.RIGHT
                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, mainArm, poseStack, buffers, packedLight);
        renderArmWithItem(entity, entity.getOffhandItem(), mainArm == HumanoidArm.RIGHT
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, mainArm.getOpposite(), poseStack, buffers, packedLight);
    }

    protected void renderArmWithItem(LivingEntity livingEntity, ItemStack itemStack, ItemDisplayContext displayContext,
                                     HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!itemStack.isEmpty()) {
            // The pose is passed on as is, with no move to the arm and none of the game's hand
            // rotations.
            itemInHandRenderer.renderItem(livingEntity, itemStack, displayContext, arm == HumanoidArm.LEFT, poseStack, buffer, packedLight);
        }
    }
}
