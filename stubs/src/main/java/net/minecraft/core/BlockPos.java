// Stand-in for the host's net.minecraft.core.BlockPos: holds only what the mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 pos) {
        return containing(pos.x, pos.y, pos.z);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    /** Every position in the box, each its own immutable BlockPos. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        return out;
    }

    public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return betweenClosed(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos east() {
        return offset(1, 0, 0);
    }

    public BlockPos immutable() {
        return this instanceof MutableBlockPos ? new BlockPos(getX(), getY(), getZ()) : this;
    }

    /**
     * This MutableBlockPos has no setters, so it never changes, unlike the game's one.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }
    }
}
