// Stand-in for the host's net.minecraft.client.color.block.BlockColors: holds only what the mod uses.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint colours by block; -1 (no tint) for a block that has none. */
public class BlockColors {
    /** A block's tint for a tint index. */
    @FunctionalInterface
    public interface Tint {
        int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex);
    }

    private final Map<Block, Tint> tints = new HashMap<>();

    public void register(Tint tint, Block... blocks) {
        for (Block block : blocks) {
            tints.put(block, tint);
        }
    }

    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        Tint tint = tints.get(state.getBlock());
        return tint == null ? -1 : tint.getColor(state, level, pos, tintIndex);
    }
}
