// Stand-in for the host's net.minecraft.world.level.StructureManager: holds only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The structures placed in a level. Nothing is generated: a test or the example adds the starts,
 * and a chunk is referenced by every start whose box reaches into its column.
 */
public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    public void addStart(StructureStart start) {
        starts.add(start);
    }

    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> predicate) {
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : starts) {
            BoundingBox box = start.getBoundingBox();
            boolean touches = start.getChunkPos().equals(chunkPos)
                    || box.intersects(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), chunkPos.getMaxBlockZ());
            if (touches && predicate.test(start.getStructure())) {
                out.add(start);
            }
        }
        return out;
    }
}
