// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: holds only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity: the stand-in's model draws nothing, then each layer runs in order. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<T, M>> layers() {
        return layers;
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float ageInTicks = entity.tickCount + partialTick;
        for (RenderLayer<T, M> layer : layers) {
            // Layers get zero limb swing and head yaw and an untouched pose, unlike the game,
            // which sets up and scales the pose and draws the model first.
            layer.render(poseStack, buffers, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks,
                    0.0F, entity.getXRot());
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }
}
