// Stand-in for the host's net.minecraft.world.item.component.Unbreakable: holds only what the mod uses.
package net.minecraft.world.item.component;

/** Marks a stack as taking no durability damage. */
public record Unbreakable(boolean showInTooltip) {
}
