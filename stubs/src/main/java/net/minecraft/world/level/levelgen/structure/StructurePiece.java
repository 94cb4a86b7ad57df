// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructurePiece: holds only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

/**
 * One part of a generated structure: its box, and its text form, which names the template it was
 * built from (e.g. "minecraft:village/plains/houses/plains_small_house_1").
 */
public class StructurePiece {
    private final String description;
    protected BoundingBox boundingBox;

    public StructurePiece(String description, BoundingBox boundingBox) {
        this.description = description;
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    @Override
    public String toString() {
        return description;
    }
}
