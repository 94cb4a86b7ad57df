// Stand-in for the host's net.minecraft.world.phys.shapes.EntityCollisionContext: holds only what the mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** The collision context of an entity moving through the level (null for the empty context). */
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
