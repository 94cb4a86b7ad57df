// Stand-in for the host's net.minecraft.client.model.EntityModel: holds only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's model; the stand-in's models have no parts to draw. */
public abstract class EntityModel<T extends Entity> {
}
