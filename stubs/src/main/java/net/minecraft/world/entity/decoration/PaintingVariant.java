// Stand-in for the host's net.minecraft.world.entity.decoration.PaintingVariant: holds only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.resources.ResourceLocation;

/** A painting's size in blocks and the texture it shows. */
public record PaintingVariant(int width, int height, ResourceLocation assetId) {
}
