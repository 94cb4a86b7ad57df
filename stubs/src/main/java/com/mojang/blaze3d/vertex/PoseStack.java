// Stand-in for the host's com.mojang.blaze3d.vertex.PoseStack: holds only what the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A stack of poses (position matrix and normal matrix), with the maths done by joml. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = poses.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                pose.normal.scale(-1.0F);
            }
            return;
        }
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        pose.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = poses.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void pushPose() {
        poses.addLast(poses.getLast().copy());
    }

    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
