// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation: holds only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Where a mob was told to walk and how fast; no path is worked out and the mob is not moved. */
public class PathNavigation {
    protected final Mob mob;
    private Vec3 destination;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public Vec3 getDestination() {
        return destination;
    }
}
