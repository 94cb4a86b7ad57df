// Stand-in for the host's net.minecraft.world.level.BlockGetter: holds only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Walks the blocks the ray passes through, in order, and stops at the first whose shape (the
     * collision shape for COLLIDER, the whole block otherwise) or fluid (as the context asks) it
     * meets. A miss carries the ray's end.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 back = from.subtract(to);
        BlockHitResult miss = BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        if (from.equals(to)) {
            return miss;
        }
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tMaxX = stepX > 0 ? (x + 1 - from.x) / dx : stepX < 0 ? (x - from.x) / dx : Double.POSITIVE_INFINITY;
        double tMaxY = stepY > 0 ? (y + 1 - from.y) / dy : stepY < 0 ? (y - from.y) / dy : Double.POSITIVE_INFINITY;
        double tMaxZ = stepZ > 0 ? (z + 1 - from.z) / dz : stepZ < 0 ? (z - from.z) / dz : Double.POSITIVE_INFINITY;
        while (true) {
            BlockHitResult hit = clipBlock(this, context, new BlockPos(x, y, z));
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                return miss;
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1.0) return miss;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1.0) return miss;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) return miss;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
    }

    private static BlockHitResult clipBlock(BlockGetter level, ClipContext context, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // In this stub, OUTLINE and VISUAL stop at a full cube for any block that is not air; the
        // game uses the block's outline or visual shape.
        VoxelShape shape = context.block() == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(level, pos)
                : state.isAir() ? Shapes.empty() : Shapes.block();
        BlockHitResult blockHit = clipShape(shape, context.getFrom(), context.getTo(), pos);
        FluidState fluid = state.getFluidState();
        boolean fluidStops = !fluid.isEmpty() && switch (context.fluid()) {
            case NONE -> false;
            // In this stub, SOURCE_ONLY stops at any fluid, flowing or source; the game stops only
            // at source fluids.
            case SOURCE_ONLY, ANY -> true;
            case WATER -> fluid == FluidState.WATER;
        };
        // The fluid is clipped as a full cube here; the game clips against the fluid's own height
        // shape.
        BlockHitResult fluidHit = fluidStops ? clipShape(Shapes.block(), context.getFrom(), context.getTo(), pos) : null;
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        return context.getFrom().distanceToSqr(fluidHit.getLocation()) < context.getFrom().distanceToSqr(blockHit.getLocation()) ? fluidHit : blockHit;
    }

    /** Where the ray enters the shape placed at pos, and through which face; null when it does not. */
    private static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        if (shape.isEmpty()) {
            return null;
        }
        // Only the shape's overall bounding box is tested, so a ray through a gap in a shape made
        // of several boxes still hits; the game clips each box on its own.
        AABB box = shape.bounds().move(pos.getX(), pos.getY(), pos.getZ());
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) {
            return null;
        }
        Vec3 nudged = from.add(delta.scale(0.001));
        if (box.contains(nudged)) {
            return new BlockHitResult(nudged, Direction.getNearest(-delta.x, -delta.y, -delta.z), pos, true);
        }
        double tEnter = 0.0;
        double tExit = 1.0;
        Direction face = null;
        double[] start = {from.x, from.y, from.z};
        double[] step = {delta.x, delta.y, delta.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        Direction[] minFaces = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        Direction[] maxFaces = {Direction.EAST, Direction.UP, Direction.SOUTH};
        for (int axis = 0; axis < 3; axis++) {
            if (step[axis] == 0.0) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - start[axis]) / step[axis];
            double t2 = (max[axis] - start[axis]) / step[axis];
            Direction entering = step[axis] > 0 ? minFaces[axis] : maxFaces[axis];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > tEnter) {
                tEnter = near;
                face = entering;
            }
            tExit = Math.min(tExit, far);
            if (tEnter > tExit) {
                return null;
            }
        }
        if (face == null) {
            return null;
        }
        return new BlockHitResult(from.add(delta.scale(tEnter)), face, pos, false);
    }
}
