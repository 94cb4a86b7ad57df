// Stand-in for the host's net.minecraft.client.model.geom.EntityModelSet: holds only what the mod uses.
package net.minecraft.client.model.geom;

/** The baked entity model layers (the stand-in has none). */
public class EntityModelSet {
}
