// Stand-in for the host's net.minecraft.world.level.block.WaterlilyBlock: holds only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** The lily pad: it floats on water. */
public class WaterlilyBlock extends BushBlock {
    public WaterlilyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean mayPlaceOn(BlockState below, BlockGetter level, BlockPos pos) {
        return below.getFluidState() == FluidState.WATER;
    }
}
