// Stand-in for the host's net.minecraft.core.Direction: holds only what the mod uses.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** The horizontal direction a yaw (degrees, 0 = south) looks toward. */
    public static Direction fromYRot(double yaw) {
        int index = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[index];
    }

    /** The direction closest to the vector (x, y, z); NORTH for a zero vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return bestDot <= 0.0 ? NORTH : best;
    }

    /**
     * DOWN and UP give 0 here; the game masks the vertical directions' 2D index of -1 to 3, which
     * gives 270.
     */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    public enum Axis {
        X,
        Y,
        Z;

        public boolean isHorizontal() {
            return this != Y;
        }

        public boolean isVertical() {
            return this == Y;
        }
    }
}
