// Stand-in for the host's net.minecraft.world.level.Explosion: holds only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion about to happen: where, how big, what caused it, and the blocks it will break. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }
}
