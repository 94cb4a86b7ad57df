// Stand-in for the host's net.minecraft.client.model.geom.ModelPart: holds only what the mod uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

/** A model part's pivot (in model pixels) and rotation (radians); the stand-in's parts have no boxes. */
public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    /** Moves the pose to the part's pivot and turns it as the part is turned. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
