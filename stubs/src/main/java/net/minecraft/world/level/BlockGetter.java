// Stand-in for the host's net.minecraft.world.level.BlockGetter: holds only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);
}
