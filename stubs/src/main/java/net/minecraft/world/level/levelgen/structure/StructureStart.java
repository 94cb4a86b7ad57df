// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureStart: holds only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

/** One placed structure: what it is, the chunk it started in, and its pieces. Valid when it has pieces. */
public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The box around every piece (an empty start's box is its start chunk column at y 0). */
    public BoundingBox getBoundingBox() {
        if (pieces.isEmpty()) {
            return new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), 0, chunkPos.getMaxBlockZ());
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (StructurePiece piece : pieces) {
            BoundingBox box = piece.getBoundingBox();
            minX = Math.min(minX, box.minX());
            minY = Math.min(minY, box.minY());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxY = Math.max(maxY, box.maxY());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
