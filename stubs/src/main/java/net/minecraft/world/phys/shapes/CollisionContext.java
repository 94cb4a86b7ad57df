// Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext: holds only what the mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a collision shape is asked for: an entity moving, or no one. */
public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
