// Stand-in for the host's net.minecraft.world.item.component.DyedItemColor: holds only what the mod uses.
package net.minecraft.world.item.component;

/** The RGB dye colour of a dyeable item. */
public record DyedItemColor(int rgb, boolean showInTooltip) {
}
