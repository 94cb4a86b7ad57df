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

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
