// Stand-in for the host's net.minecraft.client.Camera: holds only what the mod uses.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the view is and which way it looks (yaw and pitch in degrees). */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F), -xRot * ((float) Math.PI / 180.0F), 0.0F);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
