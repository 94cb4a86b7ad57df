// Stand-in for the host's net.minecraft.world.level.levelgen.structure.Structure: holds only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (a village, a temple…); its id and tags come from Registries.STRUCTURE. */
public class Structure {
}
