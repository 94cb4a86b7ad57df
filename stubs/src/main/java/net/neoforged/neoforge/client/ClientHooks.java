// Stand-in for the host's net.neoforged.neoforge.client.ClientHooks: holds only what the mod uses.
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Applies the model's display transform for the context to the pose. */
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemDisplayContext context, boolean leftHand) {
        return model.applyTransform(context, poseStack, leftHand);
    }
}
