// Stand-in for the host's net.minecraft.world.item.enchantment.Enchantment: holds only what the mod uses.
package net.minecraft.world.item.enchantment;

/** A data-driven enchantment, read from its data file. */
public record Enchantment(String description, int maxLevel) {
}
