// Stand-in for the host's net.minecraft.world.level.BlockAndTintGetter: holds only what the mod uses.
package net.minecraft.world.level;

/** A block getter that renderers read blocks (and, in the host, their tints) from. */
public interface BlockAndTintGetter extends BlockGetter {
}
