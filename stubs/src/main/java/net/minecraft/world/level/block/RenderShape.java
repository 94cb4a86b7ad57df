// Stand-in for the host's net.minecraft.world.level.block.RenderShape: holds only what the mod uses.
package net.minecraft.world.level.block;

/** How a block is drawn: not at all, by its baked model, or by its block entity renderer. */
public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
