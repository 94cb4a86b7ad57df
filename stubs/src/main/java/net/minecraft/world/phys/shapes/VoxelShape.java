// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: holds only what the mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/**
 * One box or none, unlike Minecraft's VoxelShape, which can join many boxes.
 */
public final class VoxelShape {
    private final AABB bounds;

    VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    public boolean isEmpty() {
        return bounds == null;
    }

    public AABB bounds() {
        if (bounds == null) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return bounds;
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        return bounds == null ? Double.NEGATIVE_INFINITY : switch (axis) {
            case X -> bounds.maxX;
            case Y -> bounds.maxY;
            case Z -> bounds.maxZ;
        };
    }
}
