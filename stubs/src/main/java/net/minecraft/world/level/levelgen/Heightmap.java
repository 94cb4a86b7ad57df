// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: holds only what the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private static final TagKey<Block> LEAVES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("leaves"));

    /** Which blocks count as the top of a column. */
    public enum Types {
        /** Blocks that stop movement (they have collision) or hold a fluid, leaves left out. */
        MOTION_BLOCKING_NO_LEAVES(state -> (!state.isAir() && state.getBlock().properties().hasCollision || !state.getFluidState().isEmpty())
                && !state.is(LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
