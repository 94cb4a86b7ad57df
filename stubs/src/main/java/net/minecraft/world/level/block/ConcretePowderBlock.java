// Stand-in for the host's net.minecraft.world.level.block.ConcretePowderBlock: holds only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ConcretePowderBlock extends Block {
    public ConcretePowderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
